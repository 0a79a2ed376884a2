package com.melletor.karttaselaincore.map.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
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

/** F7: the options a place's marker on the map offers (details, hide, hide all). */
@RunWith(RobolectricTestRunner.class)
public class SyncItemMarkerTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    private static void choose(SyncItemMarker marker, Context context, int option) {
        marker.prepareIcon(context);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, option, option);
        MapScreen.settle();
    }

    @Test
    public void markerOptionsOpenDetailsAndHideThePlaces() throws Exception {
        Context context = MapScreen.signIn();
        SyncItem place = new SyncItem();
        place.notes = "Kota";
        place.location = new com.mapbox.mapboxsdk.geometry.LatLng(62.0, 25.0);
        SyncDatabase2.getInstance(context).insertAnnotation(place);
        SyncItem other = new SyncItem();
        other.notes = "Laavu";
        other.location = new com.mapbox.mapboxsdk.geometry.LatLng(62.1, 25.1);
        SyncDatabase2.getInstance(context).insertAnnotation(other);
        CorePreferences.setAnnotationShown(context, place.id, true);
        CorePreferences.setAnnotationShown(context, other.id, true);
        MainActivity main = MapScreen.start();
        SyncItemMarker marker = new SyncItemMarker(main, SyncDatabase2.getInstance(main).getAnnotation(place.id, true));

        choose(marker, main, 0);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(AnnotationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(place.id, details.getStringExtra("id"));

        choose(marker, main, 1);
        assertFalse(CorePreferences.getShownAnnotationIds(main).contains(place.id));
        assertTrue(CorePreferences.getShownAnnotationIds(main).contains(other.id));

        choose(marker, main, 2);
        assertTrue(CorePreferences.getShownAnnotationIds(main).isEmpty());
    }
}
