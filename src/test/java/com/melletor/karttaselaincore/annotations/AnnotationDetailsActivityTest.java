/*
 * Drives AnnotationDetailsActivity under Robolectric against the test backend. A route stored
 * through the ImportExportActivityTest helper is opened by id, and the test checks its shown
 * latitude, length and elapsed time. It also checks that the locked route area opens the fragment
 * tagged "l", that edits survive a sync and are saved on back, and that delete asks for
 * confirmation before removing the route. A details screen for an id with no annotation finishes
 * at once. Each test signs in through MapScreen.
 */
package com.melletor.karttaselaincore.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.token.KeywordToken;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An annotation's details, opened from the list's info button over the map screen. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationDetailsActivityTest {

    /**
     * Runs after every test, including failing ones, so the backend and app state do not carry
     * over to the next test.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    @Test
    public void routeDetailsAreShownEditedOnBackAndDeleted() throws Exception {
        Context context = MapScreen.signIn();
        SyncItem route = ImportExportActivityTest.route(context, "Polku");
        MapScreen.start();

        // The same intent is reused below to open a second details screen for the same route.
        Intent open = new Intent(context, AnnotationDetailsActivity.class).putExtra("id", route.id);
        AnnotationDetailsActivity details = Robolectric.buildActivity(AnnotationDetailsActivity.class, open).setup().get();
        MapScreen.settle();
        assertEquals("62.0", ((TextView) details.findViewById(R.id.textViewLatitude84Value)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.textViewRouteLengthValue)).getText().length() > 0);
        assertTrue(((TextView) details.findViewById(R.id.textViewRouteTimeElapsedValue)).getText().toString().contains("00:01:00"));

        // no subscription: the route area stays locked
        View area = details.findViewById(R.id.buttonAnnotationDetailsGetLicense);
        assertEquals(View.VISIBLE, area.getVisibility());
        area.performClick();
        MapScreen.settle();
        // Without a subscription, clicking the locked area shows a fragment tagged "l".
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("l"));

        ((EditText) details.findViewById(R.id.editTextAnnotation)).setText("Polku 2");
        ((KeywordCompletitionView) details.findViewById(R.id.editTextKeywords)).addObject(new KeywordToken("kalastus"));
        MapScreen.settle();
        // a sync finishing meanwhile keeps the unsaved notes
        SyncManager.runSync(context);
        AppTestSupport.runServices();
        MapScreen.settle();
        // The text field still holds the unsaved notes after the sync has run.
        assertEquals("Polku 2", ((EditText) details.findViewById(R.id.editTextAnnotation)).getText().toString());
        // The database is read right after onBackPressed, so the notes and keyword must already be
        // stored when the call returns.
        details.onBackPressed();
        SyncItem saved = SyncDatabase2.getInstance(context).getAnnotation(route.id, false);
        assertEquals("Polku 2", saved.notes);
        // The keyword added as a token is stored among the annotation's member ids.
        assertTrue(saved.getMemberIds().contains("kalastus"));
        assertTrue(details.isFinishing());

        // A fresh screen on the same intent, since the first one is finishing.
        details = Robolectric.buildActivity(AnnotationDetailsActivity.class, open).setup().get();
        details.findViewById(R.id.buttonDeleteAnnotation).performClick();
        MapScreen.settle();
        assertNotNull(details.getSupportFragmentManager().findFragmentByTag("dialog_delete_annotation_confirm"));
        // The positive answer goes straight to the activity's dialog callback, with the dialog's
        // tag.
        details.onPositiveClick("dialog_delete_annotation_confirm", null, null);
        assertNull(SyncDatabase2.getInstance(context).getAnnotation(route.id, false));
        assertFalse(!details.isFinishing());
    }

    @Test
    public void detailsOfARemovedAnnotationClose() throws Exception {
        Context context = MapScreen.signIn();
        // The id "removed" matches no stored annotation.
        Intent open = new Intent(context, AnnotationDetailsActivity.class).putExtra("id", "removed");
        AnnotationDetailsActivity details = Robolectric.buildActivity(AnnotationDetailsActivity.class, open).setup().get();
        // This is checked right after setup, so the activity must finish during its own start.
        assertTrue(details.isFinishing());
    }
}
