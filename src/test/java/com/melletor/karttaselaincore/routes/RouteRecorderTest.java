/*
 * One end-to-end test of recording a work track. The backend is seeded with the worksite and
 * machine in TABLES, and the drawer's record switch starts a recording whose local id is kept in
 * CorePreferences. Three location fixes are then fed through the shadow LocationManager. The
 * status bar's stop button opens a dialog listing ongoing recordings, and the row's own stop
 * button ends the recording. The track is saved as a machine route of the worksite in
 * SyncDatabase, and MachineRoutesListActivity lists it.
 */
package com.melletor.karttaselaincore.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.melletor.karttaselaincore.database.sync.Feature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.machine_routes.MachineRoutesListActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Record my work track through the location stand-in, saved as a machine route; stop it from
 * the ongoing recordings; the machine routes list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteRecorderTest {

    /**
     * Added to the seed as its "tables" member: worksite "1001" and machine "m-77". The worksite
     * id is the one set active below and the one expected as the route's pvt.
     */
    static final String TABLES = "{\"worksites\":[{\"id\":\"1001\",\"Hankenum\":\"1001\"}],"
            + "\"machines\":[{\"id\":\"m-77\",\"MachineId\":\"m-77\",\"ResourceId\":\"77\",\"MachineType\":\"1\"}]}";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
    }

    /**
     * Builds a GPS fix with 5 m accuracy. The looper advances 3 s first so each fix arrives after
     * the update interval. The elapsed realtime is set after that advance, so the fix carries the
     * clock value at delivery.
     */
    private static void fix(LocationManager manager, double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(time);
        // the updates were asked every 2 s
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void aRecordedWorkTrackIsSavedSyncedAndListed() throws Exception {
        AppTestSupport.startBackend(MapScreenStart.seed("", ",\"tables\":" + TABLES));
        Context context = MapScreenStart.signIn();
        // Location and storage permissions are granted, GPS is enabled and external storage is
        // mounted so the recorder can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.setActiveWorksiteId(context, "1001");
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // the drawer's "Record route" switch on the map screen
        MainActivity activity = MapScreenStart.open(new Intent());
        MapScreenStart.clickDrawerRow(activity, fi.dorvolix.silvalogis.R.string.menu_record_route);
        // The local id is read right after the switch and later used to look up the saved route.
        String id = CorePreferences.getRecordedRouteLocalId(context);
        AppTestSupport.runServices();

        long now = System.currentTimeMillis();
        // Three fixes 10 s apart, each followed by a service run. Each latitude step of 0.001° is
        // about 111 m.
        fix(manager, 62.0, 25.0, now);
        AppTestSupport.runServices();
        fix(manager, 62.001, 25.0, now + 10000);
        AppTestSupport.runServices();
        fix(manager, 62.002, 25.001, now + 20000);
        AppTestSupport.runServices();

        // All three fixes are kept as points of the current route.
        assertEquals(3, RouteRecorder.getInstance().getCurrentRoute(context).getPoints(context).size());

        // The status bar's stop button lists the ongoing recording, whose own stop button ends it
        // (the code keeps that button hidden even while recording; it is pressed as its listener is wired)
        activity.findViewById(fi.dorvolix.silvalogis.R.id.stopRecordingButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The stop button's dialog is the latest one shown; its ListView is found by walking the
        // view tree.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = listIn(dialog.getWindow().getDecorView());
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(context.getString(fi.dorvolix.silvalogis.R.string.own_route),
                ((TextView) row.findViewById(fi.dorvolix.silvalogis.R.id.stop_recording_title_text)).getText().toString());
        row.findViewById(fi.dorvolix.silvalogis.R.id.stop_recording_button).performClick();
        AppTestSupport.runServices();

        // Ending the recording closes the dialog and clears the stored local id.
        assertFalse(dialog.isShowing());
        assertNull(CorePreferences.getRecordedRouteLocalId(context));
        // saved as a machine route of the worksite, closed, with the track as its line
        Feature route = SyncDatabase.getInstance(context).getMachineRoute(id);
        // The saved route belongs to worksite "1001", has an update time and keeps all three
        // points in its line.
        assertEquals("1001", route.pvt);
        assertTrue(route.updatedAt > 0);
        assertEquals(3, route.getGeometry().getNumPoints());

        // The drawer's "Machine routes" row
        MachineRoutesListActivity.start(activity);
        MachineRoutesListActivity list = Robolectric.buildActivity(MachineRoutesListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * Depth-first search returning the first ListView in child order, or null when there is none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
