/*
 * Stores two places close together, marks both shown, centres the map between them at zoom 9 and
 * starts the main screen. choose taps a pin and picks an option from the dialog that opens. Option
 * 0 opens AnnotationDetailsActivity with the place's id, option 1 hides only that place, and
 * option 2 empties the whole shown set.
 */
package com.melletor.karttaselaincore.map.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.melletor.karttaselaincore.annotations.AnnotationDetailsActivity;
import com.melletor.karttaselaincore.annotations.MapScreen;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The options a place's marker on the map offers when tapped (details, hide, hide all). */
@RunWith(RobolectricTestRunner.class)
public class SyncItemMarkerTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /**
     * Taps the place's pin where the map draws it (a closed bubble opens first; a tap on it goes on) and
     * picks the option from the dialog that opens.
     */
    private static void choose(MainActivity main, String place, int option) {
        // The latest dialog is kept from before the tap, so the check after it can tell whether
        // the tap opened a dialog or only the bubble.
        Dialog before = ShadowDialog.getLatestDialog();
        Marker pin = MapScreen.marker(main, place);
        MapScreen.tap(main, pin);
        if (ShadowDialog.getLatestDialog() == before) {
            pin.getToolTip(MapScreen.mapView(main)).getView().performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The option is a list position in the marker dialog.
        dialog.getListView().performItemClick(null, option, option);
        // settle lets the chosen action finish before the caller asserts.
        MapScreen.settle();
    }

    @Test
    public void markerOptionsOpenDetailsAndHideThePlaces() throws Exception {
        Context context = MapScreen.signIn();
        SyncItem place = new SyncItem();
        place.notes = "Kota";
        place.location = new LatLng(62.0, 25.0);
        SyncDatabase2.getInstance(context).insertAnnotation(place);
        SyncItem other = new SyncItem();
        other.notes = "Laavu";
        other.location = new LatLng(62.01, 25.01);
        SyncDatabase2.getInstance(context).insertAnnotation(other);
        CorePreferences.setAnnotationShown(context, place.id, true);
        CorePreferences.setAnnotationShown(context, other.id, true);
        // The centre lies midway between the two places, 62.005 N 25.005 E, and at zoom 9 both
        // pins are on screen and drawn.
        CorePreferences.setMapCenter(context, new LatLng(62.005, 25.005));
        CorePreferences.setZoomLevel(context, 9f);
        // the stored places are drawn when the map screen starts
        MainActivity main = MapScreen.start();

        choose(main, "Kota", 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(AnnotationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(place.id, details.getStringExtra("id"));

        choose(main, "Kota", 1);
        assertFalse(CorePreferences.getShownAnnotationIds(main).contains(place.id));
        assertTrue(CorePreferences.getShownAnnotationIds(main).contains(other.id));

        // Laavu is still shown after Kota was hidden, so option 2 on its pin must empty the whole
        // shown set.
        choose(main, "Laavu", 2);
        assertTrue(CorePreferences.getShownAnnotationIds(main).isEmpty());
    }
}
