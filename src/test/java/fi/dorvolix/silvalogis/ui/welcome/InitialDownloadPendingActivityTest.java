/*
 * Drives the first start after sign-in through the waiting screen. With migration marked completed
 * and the map layer list cleared, the map screen hands off to InitialDownloadPendingActivity. That
 * screen stays open until the queued services fetch the settings, then starts the map screen again
 * and finishes. Each test starts a seeded backend first; afterwards it stops the backend, resets
 * the app and clears MainActivityTest's statics, so runs share no sign-in or sync state.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start waits for the settings download, then opens the map screen. */
@RunWith(RobolectricTestRunner.class)
public class InitialDownloadPendingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        AppTestSupport.startBackend(MainActivityTest.SEED);
        // Clearing the layer list makes its absence the condition under test; the null check
        // before the services run relies on it.
        CorePreferences.clearMapLayerList(app);
    }

    @After
    public void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MainActivityTest.forgetStatics();
    }

    @Test
    public void settingsDownloadBringsTheLayerListAndTheMapScreenOpens() throws Exception {
        MainActivityTest.logIn();
        // Set before MainActivity is created, so its start-up sees a finished migration.
        AppPreferences.setMigrationStatus(app, "completed");
        Intent pending = shadowOf(Robolectric.buildActivity(MainActivity.class).create().get()).getNextStartedActivity();
        assertEquals(InitialDownloadPendingActivity.class.getName(), pending.getComponent().getClassName());

        InitialDownloadPendingActivity activity = Robolectric.buildActivity(InitialDownloadPendingActivity.class, pending).setup().get();
        assertFalse(activity.isFinishing());
        assertNull(CorePreferences.getMapLayerList(app));
        // Nothing is fetched until the queued services run here, which is why the activity must
        // still be open and the list absent just before this call.
        AppTestSupport.runServices();

        assertNotNull(CorePreferences.getMapLayerList(app));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
