package com.melletor.karttaselaincore.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.utils.GeoUtils;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** D8 search an address or coordinates; the coordinate forms AddressSearchProvider reads. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private Context context;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        context = MapScreenStart.signIn();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    private static Address address(String street, String number, String postalCode, String locality, double lat, double lng) {
        Address a = new Address(new Locale("fi", "FI"));
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setPostalCode(postalCode);
        a.setLocality(locality);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /** Waits for the search task's background thread, then runs its result on the main thread. */
    private static void awaitResults(SearchActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (activity.findViewById(R.id.search_progress).getVisibility() == android.view.View.VISIBLE
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void drawerSearchFindsCoordinatesWithTheirAddressAndMovesTheMapThere() throws Exception {
        shadowOf(new Geocoder(context)).setFromLocation(Collections.singletonList(
                address("Hämeenkatu", "1", "33100", "Tampere", 61.4981, 23.7610)));
        MainActivity main = MapScreenStart.open(new Intent());
        MapScreenStart.clickDrawerRow(main, fi.dorvolix.silvalogis.R.string.menu_search);
        Intent started = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();

        search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "61.4981, 23.761"));
        awaitResults(search);

        ViewGroup results = search.findViewById(R.id.search_results_layout);
        assertEquals(1, results.getChildCount());
        // rows follow dividers: the coordinate hit, then the reverse-geocoded address
        ViewGroup rows = results.getChildAt(0).findViewById(R.id.search_results_card_content);
        assertEquals(4, rows.getChildCount());
        TextView title = rows.getChildAt(1).findViewById(R.id.search_result_title_text);
        assertEquals(search.getString(R.string.wgs84_coordinates), title.getText().toString());
        title = rows.getChildAt(3).findViewById(R.id.search_result_title_text);
        TextView subtitle = rows.getChildAt(3).findViewById(R.id.search_result_subtitle_text);
        assertEquals("Hämeenkatu 1", title.getText().toString());
        assertEquals("33100, Tampere", subtitle.getText().toString());

        rows.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
        LatLng centre = MapManager.getConfig().getCenter();
        assertEquals(61.4981, centre.getLatitude(), 1e-3);
        assertEquals(23.7610, centre.getLongitude(), 1e-3);
    }

    @Test
    public void coordinateFormsAreReadInTheirOwnSystems() {
        AddressSearchProvider provider = new AddressSearchProvider();
        LatLng origin = new LatLng(61.0, 24.0);

        provider.search(context, "61.4981, 23.761", origin);
        List<SearchResult> results = provider.getResults(context);
        assertEquals(context.getString(R.string.wgs84_coordinates), results.get(0).title);
        assertEquals(61.4981, results.get(0).getLocation().getLatitude(), 1e-9);

        // ETRS-TM35FIN: northing, easting
        GeoUtils.GridPoint grid = GeoUtils.toTm35Grid(61.4981, 23.761);
        provider.search(context, grid.x + "," + grid.y, origin);
        results = provider.getResults(context);
        assertEquals(context.getString(R.string.etrs_coordinates), results.get(0).title);
        assertEquals(61.4981, results.get(0).getLocation().getLatitude(), 1e-4);
        assertEquals(23.761, results.get(0).getLocation().getLongitude(), 1e-4);

        // World Mercator (EPSG:3395) prefixed with M: northing, easting
        provider.search(context, "M8716000,2645000", origin);
        results = provider.getResults(context);
        assertEquals(context.getString(R.string.mercator_coordinates), results.get(0).title);
        assertEquals(23.7603, results.get(0).getLocation().getLongitude(), 1e-3);
        assertTrue(results.get(0).getLocation().getLatitude() > 61 && results.get(0).getLocation().getLatitude() < 62);
    }

    @Test
    public void addressesOutsideThePositiveQuadrantAreLeftOut() {
        shadowOf(new Geocoder(context)).setFromLocation(java.util.Arrays.asList(
                address("Kauppakatu", null, "40100", "Jyväskylä", 62.24, 25.75),
                address("Main Street", "5", null, "Nowhere", -33.9, 18.4)));
        AddressSearchProvider provider = new AddressSearchProvider();
        provider.search(context, "62.24,25.75", new LatLng(61.0, 24.0));
        List<SearchResult> results = provider.getResults(context);
        assertEquals(2, results.size());
        assertEquals("Kauppakatu", results.get(1).title);
        assertEquals("40100, Jyväskylä", results.get(1).subtitle);
    }

    @Test
    public void textAroundCoordinatesIsGeocodedAndAFailingGeocoderGivesNoResults() {
        // the host's geocoder does not answer searches bounded to a box: the IOException means no results
        AddressSearchProvider provider = new AddressSearchProvider();
        provider.search(context, "61.4981, 23.761 Tampere", new LatLng(61.0, 24.0));
        assertNull(provider.location);
        assertTrue(provider.getResults(context).isEmpty());
    }
}
