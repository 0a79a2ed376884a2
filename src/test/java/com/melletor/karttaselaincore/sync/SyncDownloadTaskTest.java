/*
 * Runs SyncDownloadTask synchronously through execute against a backend seeded with SEED, whose
 * activation_codes map two codes to refusal statuses. The tests check the token status the task
 * reads from the response and the attached-to-another-account flag it keeps in CorePreferences.
 * They also check a 401 when no pid is stored, which leaves the task without data and the stored
 * auth token unchanged. Preferences are cleared before and after each test.
 */
package com.melletor.karttaselaincore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync start's answers: subscription token status header, refused activation codes and 401s. */
@RunWith(RobolectricTestRunner.class)
public class SyncDownloadTaskTest {

    /**
     * No users, one setting, and two activation codes that the backend answers with the named
     * statuses; any other code is answered as not found.
     */
    static final String SEED = "{\"users\":[],\"settings\":[{\"key\":\"subscription_type\",\"stringValue\":\"free\"}],"
            + "\"activation_codes\":{\"TAKEN123\":\"subscription_attached_to_another_account\","
            + "\"FULL1234\":\"device_count_exceeded\"}}";

    Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.startBackend(SEED);
    }

    @After
    public void tearDown() throws Exception {
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /**
     * Asserts the RequestResult and returns the task, so the caller can inspect the state it kept
     * afterwards.
     */
    static SyncDownloadTask run(Context app, SyncDownloadTask task, RequestResult expected) {
        assertEquals(expected, task.execute(app));
        return task;
    }

    @Test
    public void tokenStatusHeaderSetsAndClearsTheAttachedToAnotherAccountFlag() {
        // The String constructor sends an activation code, and the task reports its sync type as
        // "settings".
        SyncDownloadTask taken = run(app, new SyncDownloadTask("TAKEN123"), RequestResult.Success);
        assertEquals(SubscriptionTokenStatus.subscription_attached_to_another_account, taken.getTokenStatus());
        assertEquals("settings", taken.getSyncType());
        assertTrue(CorePreferences.isSubscriptionTokenAttachedToAnotherAccount(app));

        // Without a code there is no status header: the flag stays as it was.
        assertNull(run(app, new SyncDownloadTask(true), RequestResult.Success).getTokenStatus());
        assertTrue(CorePreferences.isSubscriptionTokenAttachedToAnotherAccount(app));

        // Any other status clears it; an unknown code is not found.
        assertEquals(SubscriptionTokenStatus.device_count_exceeded,
                run(app, new SyncDownloadTask("FULL1234"), RequestResult.Success).getTokenStatus());
        assertFalse(CorePreferences.isSubscriptionTokenAttachedToAnotherAccount(app));
        assertEquals(SubscriptionTokenStatus.not_found,
                run(app, new SyncDownloadTask("NOSUCH99"), RequestResult.Success).getTokenStatus());
        // A refused code is never stored by the task itself.
        assertEquals("", CorePreferences.getEnteredSubscriptionToken(app));
    }

    @Test
    public void unauthorizedWithoutAStoredPidCannotRefresh() {
        // The backend does not know this token, and the preferences were cleared in setUp, so
        // there is no stored pid to refresh with: the run fails, holds no data and leaves the
        // token as it was.
        CorePreferences.setAuthToken(app, "unknown-token");
        SyncDownloadTask task = run(app, new SyncDownloadTask(true), RequestResult.Failed);
        assertNull(task.getData());
        assertEquals("unknown-token", CorePreferences.getAuthToken(app));
    }
}
