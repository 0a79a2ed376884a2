/*
 * Tests AddressSearchProvider in two parts. search reads coordinate queries in WGS84, in
 * ETRS-TM35FIN and in World Mercator with an "M" prefix, and falls back to the Geocoder when text
 * follows the coordinates. getResults turns the provider's addresses list into result rows. The
 * row tests fill that list directly, so no geocoding runs: they check how the parts are joined and
 * that a point south of the equator is dropped. In the geocoder test the host's Geocoder throws,
 * and the provider gives no location and no results.
 */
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

/** The query forms AddressSearchProvider reads, and the address rows it makes. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchProviderTest {

    private Context context;

    /**
     * Application context for every test.
     */
    @Before
    public void setUp() {
        context = org.robolectric.RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
    }

    /**
     * Builds an Address with a Finnish locale. Null parts stay unset, so the tests can see how
     * missing pieces are joined.
     */
    static Address address(String street, String number, String postalCode, String locality, double lat, double lng) {
        Address a = new Address(new Locale("fi", "FI"));
        a.setThoroughfare(street);
        a.setSubThoroughfare(number);
        a.setPostalCode(postalCode);
        a.setLocality(locality);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    @Test
    public void coordinateFormsAreReadInTheirOwnSystems() throws Exception {
        // the sync database, which does the projections, comes with the first sync
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        MapScreenStart.signIn();
        AddressSearchProvider provider = new AddressSearchProvider();
        LatLng origin = new LatLng(61.0, 24.0);

        // A decimal latitude and longitude split by a comma is read as WGS84 and titled as such.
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
    public void addressRowsJoinTheirPartsAndLeaveOutThoseBelowTheEquator() {
        AddressSearchProvider provider = new AddressSearchProvider();
        Address line = address(null, null, null, "Tampere", 61.5, 23.76);
        line.setFeatureName("Tammerkoski");
        line.setAddressLine(0, "Tammerkoski");
        line.setAddressLine(1, "33210 Tampere");
        line.setAddressLine(2, "Suomi");
        provider.addresses = java.util.Arrays.asList(
                address("Kauppakatu", null, "40100", "Jyväskylä", 62.24, 25.75),
                address("Hämeenkatu", "1", "33100", null, 61.4981, 23.761),
                line,
                address("Main Street", "5", null, "Nowhere", -33.9, 18.4));
        List<SearchResult> results = provider.getResults(context);
        assertEquals(3, results.size());
        assertEquals("Kauppakatu", results.get(0).title);
        assertEquals("40100, Jyväskylä", results.get(0).subtitle);
        assertEquals("Hämeenkatu 1", results.get(1).title);
        assertEquals("33100", results.get(1).subtitle);
        assertEquals("Tammerkoski", results.get(2).title);
        assertEquals("33210 Tampere", results.get(2).subtitle);
    }

    @Test
    public void anAddressWithoutAStreetIsTitledByItsPostalCodeAndPlace() {
        AddressSearchProvider provider = new AddressSearchProvider();
        // With neither street nor number, the title joins postal code and locality with a comma.
        provider.addresses = java.util.Arrays.asList(address(null, null, "33100", "Tampere", 61.5, 23.76));
        List<SearchResult> results = provider.getResults(context);
        assertEquals(1, results.size());
        assertEquals("33100, Tampere", results.get(0).title);
    }

    @Test
    public void textAroundCoordinatesIsGeocodedAndAFailingGeocoderGivesNoResults() {
        // the host's geocoder does not answer searches bounded to a box: the IOException means no results
        AddressSearchProvider provider = new AddressSearchProvider();
        // Text after the coordinates sends the query to the Geocoder. That call fails, so the
        // location stays null and the results are empty.
        provider.search(context, "61.4981, 23.761 Tampere", new LatLng(61.0, 24.0));
        assertNull(provider.location);
        assertTrue(provider.getResults(context).isEmpty());
    }
}
