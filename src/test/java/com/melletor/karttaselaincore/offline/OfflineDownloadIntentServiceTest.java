/*
 * One end-to-end test, from area selection on the map screen to the download service, with no
 * subscription granted. Preferences are put in the state OfflineActivity's add leaves behind. The
 * map screen then shows the guide, the start button and two confirmation dialogs, and the chosen
 * area is stored in MapStore as "downloading". MainActivity opens OfflineActivity, and building
 * that activity starts the download service. The service works out the tile range and stops at the
 * quota check without fetching a tile.
 */
package com.melletor.karttaselaincore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Select an area on the map, download its tiles. No subscription is granted: the selection
 * is begun past OfflineActivity's lock, and the download stops at the quota check.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadIntentServiceTest {

    /**
     * Stops the backend and resets app state and MapScreenStart statics after the test.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
    }

    /**
     * Only the support AlertDialog is handled here. The looper is idled so the next dialog has
     * appeared before it is looked up.
     */
    private static void clickButton(Dialog dialog, int which) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with the missing tag in the message rather than a NullPointerException.
     */
    private static Dialog dialogOf(FragmentManager fm, String tag) {
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull("dialog " + tag, fragment);
        return fragment.getDialog();
    }

    @Test
    public void selectedAreaIsStoredAndItsDownloadStopsAtTheQuotaCheck() throws Exception {
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        Context context = MapScreenStart.signIn();
        // what OfflineActivity's "add" does past its lock
        CorePreferences.setTrackLocationEnabled(context, false);
        // Creation mode is on and the guide not yet shown, so opening the map screen shows the
        // guide dialog first.
        CorePreferences.setCreatingOfflineMap(context, true);
        CorePreferences.setCreatingOfflineMapGuideShown(context, false);

        MainActivity main = MapScreenStart.open(new Intent());
        FragmentManager fm = main.getSupportFragmentManager();
        // Confirming the guide marks it shown in CorePreferences.
        clickButton(dialogOf(fm, "dialog_offline_download_guide"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(CorePreferences.isCreatingOfflineMapGuideShown(main));

        View start = fm.findFragmentByTag("map").getView().findViewById(R.id.startOfflineDownloadButton);
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the start dialog stores the area.
        clickButton(dialogOf(fm, "dialog_start_offline_download"), DialogInterface.BUTTON_POSITIVE);
        // the host has no Wi-Fi: the download is confirmed to run over mobile data
        clickButton(dialogOf(fm, "dialog_start_offline_download_confirm_no_wifi"), DialogInterface.BUTTON_POSITIVE);

        List<OfflineMapEntry> maps = MapStore.getInstance(main).getOfflineMaps(null, null);
        assertEquals(1, maps.size());
        OfflineMapEntry entry = maps.get(0);
        assertEquals("downloading", entry.status);
        assertEquals("maastokartta", entry.mapId);
        assertTrue(entry.allowDownloadWithoutWifi);
        // The stored box is not empty: its north-east corner lies strictly north and east of the
        // south-west one.
        assertTrue(entry.latNorthEast > entry.latSouthWest && entry.lonNorthEast > entry.lonSouthWest);
        assertTrue(entry.name, entry.name.startsWith(main.getString(R.string.offline_area_name_prefix) + " ("));
        // Creation mode ends once the area is stored.
        assertFalse(CorePreferences.isCreatingOfflineMap(main));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());

        // The list starts the download service; without a valid subscription no tile is fetched
        Robolectric.buildActivity(OfflineActivity.class, next).setup();
        AppTestSupport.runServices();
        entry = MapStore.getInstance(main).getOfflineMap(entry.id);
        assertEquals("no_valid_quota", entry.status);
        // The tile count and the north-east tile were worked out before the quota check, and no
        // tile was downloaded.
        assertTrue(entry.tilesCount > 0);
        assertNotNull(entry.latNorthEastTile);
        assertEquals(0, entry.tilesDownloaded);
    }

}
