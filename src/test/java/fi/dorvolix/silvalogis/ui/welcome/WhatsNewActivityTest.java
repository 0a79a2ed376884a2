/*
 * Runs the what's-new screen shown on first use after an update from the legacy app. The test
 * writes legacy map preferences and creates a legacy tile folder, then clicks continue on two
 * pages. After the services run it expects the map type, centre and zoom and a depth overlay
 * carried into CorePreferences. It also expects the tile folder deleted, first use cleared and the
 * map screen started.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.melletor.karttaselaincore.annotations.MapScreen;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.migration.LegacyData;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What's new after an update from the legacy app. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        LegacyData.forgetCaches();
    }

    @Test
    public void twoPagesThenTheLegacyMapSettingsAreTakenAndTheOldCacheCleared() throws Exception {
        Context context = MapScreen.signIn();
        // First use is forced on so the flow runs, and the test later expects it cleared.
        AppPreferences.setFirstUse(context, true);
        // The legacy centre is stored as integers: 61500000 must come back as latitude 61.5, i.e.
        // divided by one million. A legacy zoom of 22 must come back as 16.
        LegacyData.writePreferences(context, "<string name=\"mapType\">DefaultMap</string>\n"
                + "<int name=\"mapCenterLat\" value=\"61500000\" />\n"
                + "<int name=\"mapCenterLon\" value=\"23750000\" />\n"
                + "<int name=\"zoomLevel\" value=\"22\" />\n");
        // The folder only needs to exist; its removal proves the old cache was cleared.
        File tiles = new File(StorageFolders.getAppExternalFilesDir(context), "/maps/tiles");
        tiles.mkdirs();

        WhatsNewActivity activity = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        activity.findViewById(R.id.whatsNewContinueButton).performClick();
        // The looper is idled so the first click's page change completes; the screen must still be
        // open on the second page.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.whatsNewContinueButton).performClick();
        // The second click ends the flow, and taking the settings and clearing the cache happen
        // with the services.
        AppTestSupport.runServices();

        assertEquals("maastokartta", CorePreferences.getMapType(activity).mapId);
        assertEquals(61.5, CorePreferences.getMapCenter(activity).getLatitude(), 1e-6);
        assertEquals(16f, CorePreferences.getZoomLevel(activity), 0f);
        // The overlays are scanned for the depth-contour layer id without assuming any order.
        boolean depths = false;
        for (MapLayer overlay : CorePreferences.getMapOverlays(activity)) {
            depths |= "syvyyskayrat".equals(overlay.mapId);
        }
        assertTrue(depths);
        assertFalse(tiles.exists());
        assertFalse(AppPreferences.isFirstUse(activity));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
