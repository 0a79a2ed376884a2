/*
 * Exercises SyncManager's push routing and its sync gating by reading the service starts the app
 * queued on the Robolectric shadow application. setUp resets three static flags of
 * SyncIntentService through reflection, clears the core preferences, and signs in user u-7 with
 * full sync enabled. It then empties the started-service queue, so each test sees only the starts
 * it causes itself. startedSync takes one queued start per call and checks that it targets
 * SyncIntentService, and tests expect null wherever nothing should start. tearDown clears the
 * preferences again and resets the app.
 */
package com.melletor.karttaselaincore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How SyncManager routes push messages and decides whether a sync may start. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        // A start requested by an earlier test of this class was never run: forget it.
        for (String flag : new String[] {"syncRunning", "syncPending", "settingsOnlyPending"}) {
            // getDeclaredField throws NoSuchFieldException if any of the three names is gone,
            // which setUp passes on through its throws clause. setAccessible lets the write go
            // through whatever the field's access modifier, and set(null, false) works only
            // because the fields are static.
            java.lang.reflect.Field field = SyncIntentService.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        app = RuntimeEnvironment.getApplication();
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        CorePreferences.setAuthToken(app, "token");
        CorePreferences.setUserId(app, "u-7");
        CorePreferences.setFullSyncEnabled(app, true);
        // Each call removes one queued start, so the loop ends at the first null with the queue
        // empty.
        while (shadowOf(app).getNextStartedService() != null) {
            // forget what the application's start asked for
        }
    }

    @After
    public void tearDown() throws Exception {
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.resetApp();
    }

    /**
     * Pairs alternating arguments into a map, e.g. push("type", "x", "user_id", "u-7") gives
     * {type=x, user_id=u-7}. A repeated key keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, String> push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /** The sync the app started, or null; each call takes one. */
    Intent startedSync() {
        Intent started = shadowOf(app).getNextStartedService();
        // Only a real start has its target checked; null goes straight back for the caller's
        // assertNull.
        if (started != null) {
            assertEquals(SyncIntentService.class.getName(), started.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void userPushesAreRoutedByTypeAndUser() {
        // Three pushes in order: one for another user, then the signed-in user's tracker location
        // update while trackers are off (setUp cleared that preference), then the signed-in user's
        // settings update. Only the last queues a start, and that start is flagged settings-only.
        SyncManager.onPushNotificationReceived(app, "sender", push("user_id", "u-8", "type", "kscore.journal_update"));
        assertNull("another user's message", startedSync());

        SyncManager.onPushNotificationReceived(app, "sender", push("user_id", "u-7", "type", "kscore.tracking_location_update"));
        assertNull("trackers are off", startedSync());

        SyncManager.onPushNotificationReceived(app, "sender", push("user_id", "u-7", "type", "kscore.settings_update"));
        assertTrue(startedSync().getBooleanExtra("extra_download_settings_only", false));
    }

    @Test
    public void aUserPushWithoutAUserIdIsIgnored() {
        SyncManager.onPushNotificationReceived(app, "sender", push("type", "kscore.settings_update"));
        assertNull(startedSync());
    }

    @Test
    public void downloadAndUploadNoticesWaitForTheSyncService() {
        // Neither notice queues a start. Both are held for the sync service to collect later with
        // popDownload and popUpload, keyed by the notice's id.
        SyncManager.onPushNotificationReceived(app, "sender", push("user_id", "u-7", "type", "kscore.sync_download_ready",
                "sync_download_id", "d-1", "sync_download_type", "journal", "sync_download_url", "https://x/d-1"));
        SyncManager.onPushNotificationReceived(app, "sender", push("user_id", "u-7", "type", "kscore.sync_upload_processed",
                "sync_upload_id", "u-1", "result", "Success"));
        assertNull(startedSync());

        // The held download carries its URL in token and the held upload its result in key.
        // Popping removes the entry, so a second pop of d-1 returns null.
        assertEquals("https://x/d-1", SyncManager.popDownload("d-1").token);
        assertNull("taken once", SyncManager.popDownload("d-1"));
        assertEquals("Success", SyncManager.popUpload("u-1").key);
    }

    @Test
    public void fullSyncStartsOnlyWhenEnabledOnlineAndLoggedIn() {
        // The two switches are changed one at a time so that each null result pins down a single
        // reason for refusing the full sync.
        CorePreferences.setOfflineMode(app, true);
        SyncManager.runSync(app);
        assertNull("offline mode", startedSync());

        CorePreferences.setOfflineMode(app, false);
        CorePreferences.setFullSyncEnabled(app, false);
        SyncManager.runSync(app);
        assertNull("full sync not enabled by the server", startedSync());
        // The settings sync ignores both.
        SyncManager.runSettingsSync(app);
        assertTrue(startedSync().getBooleanExtra("extra_download_settings_only", false));
    }

    @Test
    public void syncUrlFollowsTheLastJournal() {
        // Expectations are built from the flavour's base URL string, so the test holds whatever
        // that resource says. With no last journal the URL is the base alone; storing "1700" gives
        // base + "/since/1700". A settings-only request, or a null auth token, gives base +
        // "/settings" even though a last journal is stored.
        String base = app.getString(fi.dorvolix.silvalogis.R.string.flavor_sync_download_url);
        assertEquals(base, SyncManager.buildSyncUrl(app, false));
        CorePreferences.setLastJournalId(app, "1700");
        assertEquals(base + "/since/1700", SyncManager.buildSyncUrl(app, false));
        assertEquals(base + "/settings", SyncManager.buildSyncUrl(app, true));
        CorePreferences.setAuthToken(app, null);
        assertEquals(base + "/settings", SyncManager.buildSyncUrl(app, false));
    }
}
