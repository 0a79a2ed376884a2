/*
 * Robolectric test of the bottom form that MainActivity shows while an annotation is being
 * created, and of the flag button that drops a navigation target. Setup signs in, sets the map
 * centre and the creating flag, starts the map screen and checks that the "bottom" fragment is the
 * form. One test saves a place from the form and looks it up in the sync database; the other drops
 * the target, taps it and picks the first option. Teardown also clears the main activity's
 * statics, so the next test starts from a fresh screen.
 */
package com.melletor.karttaselaincore.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map.overlays.TargetMarker;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.token.KeywordToken;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The bottom form the map screen shows while an annotation is being created. */
@RunWith(RobolectricTestRunner.class)
public class CreateAnnotationFragmentTest {

    private MainActivity main;
    private Fragment form;

    /**
     * Same opening as the route test: the creating flag set before start is what puts the form at
     * the "bottom" tag.
     */
    @Before
    public void openTheForm() throws Exception {
        Context context = MapScreen.signIn();
        CorePreferences.setMapCenter(context, new LatLng(62.1234567, 25.7654321));
        // as a deep link and a navigation target set it
        CorePreferences.setCreatingAnnotation(context, true);
        main = MapScreen.start();
        form = main.getSupportFragmentManager().findFragmentByTag("bottom");
        assertTrue(form instanceof CreateAnnotationFragment);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        // Clears the statics MainActivityTest keeps, which resetApp alone does not.
        MainActivityTest.forgetStatics();
    }

    @Test
    public void createPlaceSavesItAtTheMapCentreWithItsKeywords() {
        ((EditText) form.getView().findViewById(R.id.editTextAnnotationName)).setText("Kota");
        ((KeywordCompletitionView) form.getView().findViewById(R.id.viewForTokens)).addObject(new KeywordToken("marja"));
        // Settles after adding the token so the form has taken it in before the click.
        MapScreen.settle();
        form.getView().findViewById(R.id.buttonCreateAnnotation).performClick();
        MapScreen.settle();

        // Looks the place up by type, keyword and notes, so the one hit proves all three were
        // saved.
        List<SyncItem> items = SyncDatabase2.getInstance(main).queryAnnotations("place", "marja", "Kota");
        assertEquals(1, items.size());
        SyncItem item = items.get(0);
        LatLng centre = MapManager.getConfig().getCenter();
        // The stored latitude is the centre rounded to six decimals; with a centre of 62.1234567
        // both sides are 62.123457.
        assertEquals(Math.round(centre.getLatitude() * 1e6) / 1e6, item.location.getLatitude(), 1e-9);
        // The saved item's name is the signed-in user's org_user_id from the seed, not the typed
        // text.
        assertEquals("u-7", item.name);
        // The new place is listed as shown and is the selected marker, so the map highlights it
        // after saving.
        assertTrue(CorePreferences.getShownAnnotationIds(main).contains(item.id));
        assertEquals(item.id, CorePreferences.getSelectedMarkerId(main));
        assertFalse(CorePreferences.isCreatingAnnotation(main));
    }

    /** The flag button drops the navigation target at the map centre, drawn there; its options start a new place. */
    @Test
    public void flagDropsTheNavigationTargetOnTheMap() {
        // The flag button is on the map screen itself, not in the form.
        main.findViewById(fi.dorvolix.silvalogis.R.id.flagButton).performClick();
        MapScreen.settle();
        assertFalse(CorePreferences.isCreatingAnnotation(main));
        // The last TargetMarker found wins; if none is drawn, target stays null and the assertion
        // throws.
        TargetMarker target = null;
        for (Marker marker : MapScreen.markers(main)) {
            if (marker instanceof TargetMarker) {
                target = (TargetMarker) marker;
            }
        }
        assertEquals(MapManager.getConfig().getCenter().getLatitude(), target.location.getLatitude(), 1e-6);

        // Tapping the pin opens its options dialog, read back as the latest dialog.
        MapScreen.tap(main, target);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first option, which brings the creating form back.
        options.getListView().performItemClick(null, 0, 0);
        MapScreen.settle();
        assertTrue(CorePreferences.isCreatingAnnotation(main));
    }
}
