/*
 * Robolectric test that starts the map screen with the create-annotation form open and records a
 * route from that form. Setup signs in with the layer list, sets the map centre and the creating
 * flag, then builds MainActivity so the "bottom" fragment is the form; teardown stops the backend
 * and resets the app. The test readies location permission, GPS and storage, presses record, feeds
 * three GPS fixes while running the app's services after each step, and stops through the drawer.
 * It then reads the route back from the Routes tab of the annotations list and checks its id,
 * name, point count and last point time.
 */
package com.melletor.karttaselaincore.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.RoutePoint;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.token.KeywordToken;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The same form records a route. */
@RunWith(RobolectricTestRunner.class)
public class CreateAnnotationFragmentRouteTest {

    /**
     * Built once per test in setup; the test reads preferences and system services through it.
     */
    private MainActivity main;
    /**
     * Found by the "bottom" tag; the test reads its views by id.
     */
    private Fragment form;

    @Before
    public void openTheForm() throws Exception {
        Context context = MapScreen.signIn();
        // Set before the activity starts, so the map opens at this centre.
        CorePreferences.setMapCenter(context, new LatLng(62.1234567, 25.7654321));
        // as a deep link and a navigation target set it
        CorePreferences.setCreatingAnnotation(context, true);
        // start pauses the choreographer, builds MainActivity and settles, so frames run only when
        // the test moves the clock.
        main = MapScreen.start();
        form = main.getSupportFragmentManager().findFragmentByTag("bottom");
        // Fails setup early if the creating flag did not bring up the form.
        assertTrue(form instanceof CreateAnnotationFragment);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the backend and resets the app after every test, so no sign-in or preference
        // carries over to the next.
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    @Test
    public void recordRouteSavesTheRouteWithItsPointsAndListsItUnderRoutes() throws Exception {
        // All three preparations come before the click, because the click is where recording
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((EditText) form.getView().findViewById(R.id.editTextAnnotationName)).setText("Polku");
        // The name typed above becomes the route's notes, which the list check reads back as
        // "Polku".
        form.getView().findViewById(R.id.buttonRecordRoute).performClick();

        // The click stores the new route's local id in preferences; the rest of the test follows
        // that id.
        String id = CorePreferences.getRecordedRouteLocalId(main);
        assertTrue(SyncDatabase2.getInstance(main).getAnnotation(id, false).isRoute());
        // Recording turns location tracking on and closes the form, so the creating flag goes off.
        assertTrue(CorePreferences.isTrackLocationEnabled(main));
        assertFalse(CorePreferences.isCreatingAnnotation(main));
        // the recording service the form started
        AppTestSupport.runServices();

        // three fixes through the location stand-in, the first of which saves the recording
        long now = System.currentTimeMillis();
        // Each pass moves the main looper 3 s, then sends a fix with latitude 62.000, 62.001 and
        // 62.002 and time now, now+10000 and now+20000.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(62.0 + i * 0.001);
            fix.setLongitude(25.0);
            fix.setAccuracy(5);
            fix.setTime(now + i * 10000);
            // Stamps each fix with the current elapsed clock, which the looper moves each pass.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            // Runs the services after each fix so the recording service takes it in before the
            // next one.
            AppTestSupport.runServices();
        }

        // the drawer's "Record route" row, on while recording, stops it
        MapScreenStart.clickDrawerRow(main, fi.dorvolix.silvalogis.R.string.menu_record_route);
        // Lets the services process the stop before the list reads the route.
        AppTestSupport.runServices();

        // the annotations list's Routes tab shows it, with its three points and their times
        MapManager.openAnnotations(main, false);
        // openAnnotations only starts an intent; the test builds the list activity from that
        // started intent.
        AnnotationsListActivity list = Robolectric.buildActivity(AnnotationsListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(3);
        // Lets the pager switch pages before the visible fragment is looked up.
        MapScreen.settle();
        // Only the page the pager shows has its user-visible hint set; if none matches, routes
        // stays null and the assertion below throws.
        ListView routes = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnnotationListFragment && f.getUserVisibleHint()) {
                routes = f.getView().findViewById(android.R.id.list);
            }
        }
        // Exactly one route, the one just recorded.
        assertEquals(1, routes.getAdapter().getCount());
        SyncItem route = ((AnnotationAdapter) routes.getAdapter()).getAnnotation(0);
        assertEquals(id, route.id);
        assertEquals("Polku", route.notes);
        // Rebuilds the route from the saved item in order to count its stored points.
        List<RoutePoint> points = RouteRecorder.getInstance().toRoute(list, route).getPoints(list);
        assertEquals(3, points.size());
        // The third fix was stamped now + 2 × 10000, so the last point's time is now + 20000.
        assertEquals(now + 20000, points.get(2).getTime());
    }
}
