/*
 * Drives the search screen under Robolectric. Each test signs in against a backend seeded through
 * MapScreenStart, opens the map screen, taps the drawer's search row and builds SearchActivity
 * from the intent that tap started. Queries arrive through onNewIntent with an ACTION_SEARCH
 * intent, and awaitResults pumps the main looper until the progress view hides, so the result card
 * can be read afterwards. The first test then taps the coordinate row and checks that the map
 * centre, the zoom and the marker held in MapOverlayManager's static field all follow it. tearDown
 * resets the backend, the app state and static fields between tests.
 */
package com.melletor.karttaselaincore.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search an address or coordinates, from the drawer to the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private Context context;

    @Before
    public void signIn() throws Exception {
        // The backend has to be running before signIn, because signIn logs in against it.
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        context = MapScreenStart.signIn();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        // Stops the backend first, then resets app state, the map screen helper and
        // MainActivityTest's static fields, so the next test starts from nothing.
        AppTestSupport.resetApp();
        MapScreenStart.reset();
        fi.dorvolix.silvalogis.ui.main.MainActivityTest.forgetStatics();
    }

    /** Waits for the search task's background thread, then runs its result on the main thread. */
    private static void awaitResults(SearchActivity activity) throws Exception {
        // Twenty-second deadline: if the progress view never hides, the loop gives up and the
        // assertions that follow fail instead of hanging the run.
        long end = System.currentTimeMillis() + 20000;
        // If the progress view is already hidden at the first check, the loop body never runs and
        // results are read as they stand.
        while (activity.findViewById(R.id.search_progress).getVisibility() == android.view.View.VISIBLE
                && System.currentTimeMillis() < end) {
            // The sleep gives the search's background thread time to work. Idling the main looper
            // then runs whatever it posted back, such as hiding the progress view and adding
            // result rows.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void drawerSearchFindsCoordinatesAndMovesTheMapThere() throws Exception {
        MainActivity main = MapScreenStart.open(new Intent());
        MapScreenStart.clickDrawerRow(main, fi.dorvolix.silvalogis.R.string.menu_search);
        // Tapping the drawer row only records the started intent under Robolectric, so the test
        // builds SearchActivity from that intent itself; setup() takes it through create, start
        // and resume.
        Intent started = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();

        // Calling onNewIntent directly hands the query to the running activity, the same way a
        // search delivered to an already open activity arrives.
        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "61.4981, 23.761"));
        awaitResults(search);

        ViewGroup results = search.findViewById(R.id.search_results_layout);
        // Exactly one result card is expected for a coordinate query.
        assertEquals(1, results.getChildCount());
        // a divider, then the coordinate hit (the host's geocoder knows no addresses near it)
        ViewGroup rows = results.getChildAt(0).findViewById(R.id.search_results_card_content);
        assertEquals(2, rows.getChildCount());
        // Index 1 skips the divider at index 0; the etrs and mercator test relies on the same
        // layout.
        TextView title = rows.getChildAt(1).findViewById(R.id.search_result_title_text);
        TextView subtitle = rows.getChildAt(1).findViewById(R.id.search_result_subtitle_text);
        assertEquals(search.getString(R.string.wgs84_coordinates), title.getText().toString());
        assertEquals("61.4981, 23.761", subtitle.getText().toString());

        // Clicking the hit and idling the looper runs its click handling, which must finish the
        // search screen.
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
        // the map is centred on the spot at zoom 10 and marks it with the result's title
        com.mapbox.mapboxsdk.views.MapView mapView = ((fi.dorvolix.silvalogis.ui.map.MapFragment) main
                .getSupportFragmentManager().findFragmentByTag("map")).getMapView();
        // Centre and zoom are read from the map fragment tagged "map" on the map screen that
        // opened the search, so the result has to reach that screen.
        assertEquals(61.4981, mapView.getCenter().getLatitude(), 1e-5);
        assertEquals(23.761, mapView.getCenter().getLongitude(), 1e-5);
        assertEquals(10f, mapView.getZoomLevel(), 0f);
        // selectedLocation is a private static field, so it is read by reflection and get(null)
        // needs no instance. It holds a Pair of the marker title and its LatLng.
        java.lang.reflect.Field selected = com.melletor.karttaselaincore.map.overlays.MapOverlayManager.class
                .getDeclaredField("selectedLocation");
        selected.setAccessible(true);
        android.support.v4.util.Pair<?, ?> marker = (android.support.v4.util.Pair<?, ?>) selected.get(null);
        assertEquals(search.getString(R.string.wgs84_coordinates), marker.first);
        // The marker coordinates are checked to 1e-9, much tighter than the map centre's 1e-5.
        assertEquals(61.4981, ((LatLng) marker.second).getLatitude(), 1e-9);
        assertEquals(23.761, ((LatLng) marker.second).getLongitude(), 1e-9);
    }

    @Test
    public void etrsAndMercatorCoordinatesWithASpaceAfterTheCommaAreFound() throws Exception {
        MainActivity main = MapScreenStart.open(new Intent());
        MapScreenStart.clickDrawerRow(main, fi.dorvolix.silvalogis.R.string.menu_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // Each pair is a query and the title its single hit must carry; both queries have a space
        // after the comma, and the Mercator query starts with "M".
        String[][] queries = {{"6822000, 327000", search.getString(R.string.etrs_coordinates)},
                {"M8716000, 2645000", search.getString(R.string.mercator_coordinates)}};
        for (String[] query : queries) {
            search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query[0]));
            awaitResults(search);
            ViewGroup results = search.findViewById(R.id.search_results_layout);
            // Passing the query as the assertion message shows which of the two queries failed.
            assertEquals(query[0], 1, results.getChildCount());
            ViewGroup rows = results.getChildAt(0).findViewById(R.id.search_results_card_content);
            TextView title = rows.getChildAt(1).findViewById(R.id.search_result_title_text);
            assertEquals(query[1], title.getText().toString());
        }
    }

}
