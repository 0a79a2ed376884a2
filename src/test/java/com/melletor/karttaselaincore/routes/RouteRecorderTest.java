package com.melletor.karttaselaincore.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.location.LocationManager;
import android.widget.ListView;
import com.melletor.karttaselaincore.database.sync.Feature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.machine_routes.MachineRoutesListActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** G1 record my work track through the location stand-in, saved as a machine route; G2 the machine routes list shows it. */
@RunWith(RobolectricTestRunner.class)
public class RouteRecorderTest {

    static final String TABLES = "{\"worksites\":[{\"id\":\"1001\",\"Hankenum\":\"1001\"}],"
            + "\"machines\":[{\"id\":\"m-77\",\"MachineId\":\"m-77\",\"ResourceId\":\"77\",\"MachineType\":\"1\"}]}";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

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
        AppTestSupport.startBackend(SignedIn.seed(1, TABLES));
        Context context = SignedIn.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppSettings.setActiveWorksiteId(context, "1001");
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // the drawer's "Record route" switch, past its worksite and permission checks
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RouteRecorder.getInstance().startNewRecording(activity);
        String id = CorePreferences.getRecordedRouteLocalId(context);
        AppTestSupport.runServices();

        long now = System.currentTimeMillis();
        fix(manager, 62.0, 25.0, now);
        AppTestSupport.runServices();
        fix(manager, 62.001, 25.0, now + 10000);
        AppTestSupport.runServices();
        fix(manager, 62.002, 25.001, now + 20000);
        AppTestSupport.runServices();

        assertEquals(3, RouteRecorder.getInstance().getCurrentRoute(context).getPoints(context).size());
        RouteRecorder.getInstance().stopRecording(context);
        AppTestSupport.runServices();

        assertNull(CorePreferences.getRecordedRouteLocalId(context));
        // saved as a machine route of the worksite, closed, with the track as its line
        Feature route = SyncDatabase.getInstance(context).getMachineRoute(id);
        assertEquals("1001", route.pvt);
        assertTrue(route.updatedAt > 0);
        assertEquals(3, route.getGeometry().getNumPoints());

        // G2: the drawer's "Machine routes" row
        MachineRoutesListActivity.start(activity);
        MachineRoutesListActivity list = Robolectric.buildActivity(MachineRoutesListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(1, ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
