/*
 * Checks WfsFeatureCache against a backend seeded with one WFS area layer and two features given
 * in EPSG:3067 metres. getFeatures returns what the cache holds at the time of the call, so the
 * test polls it with the main looper idled until it is non-empty or 20 s pass. The single expected
 * result shows that only the feature inside the requested area comes back. Its position is checked
 * in degrees.
 */
package com.melletor.karttaselaincore.wfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.melletor.karttaselaincore.settings.MapLayer;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WFS features: the map area goes to the WFS server as an EPSG:3067 bbox, the answer is kept in WGS84. */
@RunWith(RobolectricTestRunner.class)
public class WfsFeatureCacheTest {

    /**
     * Begins with a comma, as WFS does, so each is a fragment joined into the seed rather than a
     * JSON document on its own. The layer declares EPSG:3067 and zoom levels 10 to 16.
     */
    static final String LAYER = ",{\"id\":\"overlay\",\"name\":\"Tasot\",\"maps\":[{\"id\":\"trimbleforestry_wfs_natura\","
            + "\"z-order\":10,\"category\":\"overlay\",\"type\":\"wfs_area\",\"kind\":\"natura\",\"background_color\":\"#00000000\","
            + "\"name\":\"Natura 2000\",\"version\":1,\"provider\":\"syke\",\"provider_text\":\"SYKE\",\"projection\":\"EPSG:3067\","
            + "\"min_zoom_level\":10,\"max_zoom_level\":16,\"free_use_allowed\":true,"
            + "\"wfs_url\":\"https://api.geoview.example/v1/wfs?layer=trimbleforestry_wfs_natura\"}]}";
    /**
     * Coordinates are easting and northing in metres. The first polygon falls inside the test's
     * area; the second lies about 330 km further north and must not be returned.
     */
    static final String WFS = ",\"wfs\":{\"trimbleforestry_wfs_natura\":{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[384900,6671900],[385300,6671900],"
            + "[385300,6672300],[384900,6671900]]]},\"properties\":{\"id\":1,\"nimi\":\"Esimerkkisuo\",\"naturatunn\":\"FI0100001\","
            + "\"muutospvm\":\"2020-01-01\"}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[420000,7000000],[420400,7000000],"
            + "[420400,7000400],[420000,7000000]]]},\"properties\":{\"id\":2,\"nimi\":\"Kaukosuo\",\"naturatunn\":\"FI0200002\","
            + "\"muutospvm\":\"2020-01-01\"}}]}}";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
    }

    @Test
    public void featuresOfTheShownAreaComeFromTheServerAndStayInWgs84() throws Exception {
        AppTestSupport.startBackend(MapScreenStart.seed(LAYER, WFS));
        Context context = MapScreenStart.signIn();
        MapLayer natura = MapLayer.findById(context, "trimbleforestry_wfs_natura");
        // around Helsinki: north, east, south, west
        BoundingBox area = new BoundingBox(60.25, 25.1, 60.1, 24.7);
        WfsFeatureCache cache = WfsFeatureCache.getInstance(context);

        List<WfsFeature> features = cache.getFeatures(natura, area);
        // Deadline for the poll: empty results before it are expected while the fetch runs.
        long end = System.currentTimeMillis() + 20000;
        while (features.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            features = cache.getFeatures(natura, area);
        }

        assertEquals(1, features.size());
        WfsFeature suo = features.get(0);
        assertEquals(1, suo.getFeatureId());
        // The name is searched in title, subtitle and properties together, since the test does not
        // fix where it appears. All three are printed if the check fails.
        assertTrue(suo.getTitle(context) + " " + suo.getSubtitle(context) + " " + suo.getProperties(context),
                (suo.getTitle(context) + suo.getSubtitle(context) + suo.getProperties(context)).contains("Esimerkkisuo"));
        // The position is compared in degrees with a 0.05 tolerance, so a position left in metres
        // fails.
        assertEquals(60.17, suo.getPosition().getLatitude(), 0.05);
        assertEquals(24.93, suo.getPosition().getLongitude(), 0.05);
    }
}
