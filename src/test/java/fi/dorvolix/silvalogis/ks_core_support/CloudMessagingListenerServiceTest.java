/*
 * Checks that a push message of type kscore.journal_update, addressed to the signed-in user, makes
 * the listener service start SyncIntentService for a full sync. setUp clears both preference
 * stores and drains the services started when the application started. That way the only started
 * service seen afterwards is the one the push caused. tearDown clears the core preferences again
 * and resets the app.
 */
package fi.dorvolix.silvalogis.ks_core_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.melletor.karttaselaincore.sync.SyncIntentService;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message delivered through the messaging stand-in starts a sync. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingListenerServiceTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        GlobalPreferences.getPreferences(app).edit().clear().commit();
        // Each call removes one queued start and returns null once none are left, so the empty
        // loop empties the queue.
        while (shadowOf(app).getNextStartedService() != null) {
            // forget what the application's start asked for
        }
    }

    @After
    public void tearDown() throws Exception {
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.resetApp();
    }

    @Test
    public void journalUpdateForThisUserStartsAFullSync() throws Exception {
        CorePreferences.setAuthToken(app, "token");
        // The signed-in user is u-7, the same user_id the push carries, and full sync is enabled.
        CorePreferences.setUserId(app, "u-7");
        CorePreferences.setFullSyncEnabled(app, true);
        Intent push = new Intent(app, CloudMessagingListenerService.class)
                .putExtra("from", "123456789").putExtra("user_id", "u-7").putExtra("type", "kscore.journal_update");

        Robolectric.buildService(CloudMessagingListenerService.class, push).create().startCommand(0, 1);

        // The message is handled on the service's own thread.
        Intent started = null;
        // Polls up to 400 times with 50 ms sleeps, about 20 seconds in all. Peeking leaves the
        // intent queued.
        for (int i = 0; i < 400 && started == null; i++) {
            Thread.sleep(50);
            started = shadowOf(app).peekNextStartedService();
        }
        assertNotNull(started);
        assertEquals(SyncIntentService.class.getName(), started.getComponent().getClassName());
        // The default is true, so this fails unless the extra is present and false.
        assertFalse(started.getBooleanExtra("extra_download_settings_only", true));
        // Unlike the peek above, this call removes the intent, which confirms it was really
        // queued.
        assertTrue(shadowOf(app).getNextStartedService() != null);
    }
}
