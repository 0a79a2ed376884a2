/*
 * Checks how the app handles view intents that carry coordinates. A geo link and a map share link
 * centre the map and start a new marker, and the flag button then sets a navigation target at the
 * map centre. Links without usable coordinates show an error dialog and leave the marker state
 * unchanged, while geo links with altitude or an uncertainty parameter still centre the map. The
 * first two tests sign in and open the map screen through MapScreenStart, and the last two call
 * DeepLinkHandler.handleViewIntent on a plain activity. tearDown resets the static state each test
 * touches.
 */
package fi.dorvolix.silvalogis.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Open coordinates from another app, drop a navigation target; the link forms and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
        // markerName is static, so without this it would carry one test's link into the next.
        DeepLinkHandler.markerName = null;
        MainActivityTest.forgetStatics();
    }

    @Test
    public void geoLinkCentresTheMapAndStartsAMarkerThenTheFlagDropsANavigationTarget() throws Exception {
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        MapScreenStart.signIn();
        // z=14 follows the latitude,longitude pair; only the pair is checked below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:61.4978,23.761?z=14"));
        MainActivity activity = MapScreenStart.open(link);

        LatLng centre = CorePreferences.getMapCenter(activity);
        assertEquals(61.4978, centre.getLatitude(), 1e-6);
        assertEquals(23.761, centre.getLongitude(), 1e-6);
        assertTrue(CorePreferences.isCreatingAnnotation(activity));
        // A null data shows the handler clears the intent's data after use, so the same intent is
        // not handled a second time.
        assertNull("the link is handled once", link.getData());
        String name = activity.getSupportFragmentManager().findFragmentByTag("bottom").getArguments().getString("default_name");
        // The default name is the geo_marker_default_name string, a space, then more text; the
        // name is passed as the assert message so a failure prints it.
        assertTrue(name, name.startsWith(activity.getString(R.string.geo_marker_default_name) + " "));

        // The flag button drops the navigation target at the map centre
        LatLng mapCentre = MapManager.getConfig().getCenter();
        activity.findViewById(R.id.flagButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CorePreferences.isCreatingAnnotation(activity));
        LatLng target = CorePreferences.getQuickNavigationLocation(activity);
        assertEquals(mapCentre.getLatitude(), target.getLatitude(), 1e-5);
        assertEquals(mapCentre.getLongitude(), target.getLongitude(), 1e-5);
    }

    @Test
    public void mapsShareLinkOpensThePlaceFormWithTheLinksName() throws Exception {
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        MapScreenStart.signIn();
        MainActivity activity = MapScreenStart.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://maps.example/maps?q=Kota%20laavu@62.25,25.75&z=12")));

        LatLng centre = CorePreferences.getMapCenter(activity);
        assertEquals(62.25, centre.getLatitude(), 1e-4);
        assertEquals(25.75, centre.getLongitude(), 1e-4);
        assertTrue(CorePreferences.isCreatingAnnotation(activity));
        // the place form offers the link's name in place of the dated default
        EditText name = activity.findViewById(com.melletor.karttaselaincore.R.id.editTextAnnotationName);
        // The link's name is set as the field's hint, not its text.
        assertEquals("Kota laavu", name.getHint().toString());
    }

    @Test
    public void linksWithoutCoordinatesShowTheErrorAndChangeNothing() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        // geo:Tampere has a place name and no numbers, so the geo error is shown; the share link
        // below has no @latitude,longitude part and gets its own error string.
        DeepLinkHandler.handleViewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:Tampere")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.geo_uri_open_invalid), shadowOf(dialog).getMessage().toString());

        DeepLinkHandler.handleViewIntent(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://maps.example/maps?q=Tampere")));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.google_maps_uri_open_invalid), shadowOf(dialog).getMessage().toString());

        assertNull(DeepLinkHandler.markerName);
        assertFalse(CorePreferences.isCreatingAnnotation(activity));
    }

    @Test
    public void geoLinkWithAltitudeOrUncertaintyCentresTheMap() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        // A third number after latitude,longitude is accepted; only the latitude is checked.
        DeepLinkHandler.handleViewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:61.4978,23.761,120")));
        assertEquals(61.4978, CorePreferences.getMapCenter(activity).getLatitude(), 1e-6);

        // The ;u=35 uncertainty parameter after the pair does not stop the pair from parsing.
        DeepLinkHandler.handleViewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:62.25,25.75;u=35")));
        assertEquals(25.75, CorePreferences.getMapCenter(activity).getLongitude(), 1e-6);
        // No dialog after both links means neither form was refused.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
