/*
 * Robolectric tests of the map feedback flow: rows written straight to MapStore, the contact
 * details form, the feedback list that starts the upload, and the create form reached from the map
 * screen's drawer. A test that needs the feedback service starts a local backend through
 * AppTestSupport, runs the queued services with runServices, and then reads the row's status back
 * from MapStore and, when the upload went through, the backend's own feedback table. The two
 * failure cases, no backend and a backend that answers with errors, both expect the row to stay
 * "pending".
 */
package com.melletor.karttaselaincore.map_feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.annotations.MapScreen;
import com.melletor.karttaselaincore.database.offlinemaps.MapFeedback;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Feedback list, create at the map centre, upload to the feedback service, contact details. */
@RunWith(RobolectricTestRunner.class)
public class MapFeedbackTest {

    /**
     * Runs after each test to clear what it left behind: the backend, the app's stored state and
     * the statics MainActivityTest keeps, so the next test starts from an empty store.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MainActivityTest.forgetStatics();
    }

    /**
     * Inserts one "pending" feedback row into MapStore and returns it. The latitude has seven
     * decimals so the backend check can match its six-decimal form, 62.1234567 to '62.123457'.
     */
    private static MapFeedback pending(Context context) {
        MapFeedback feedback = new MapFeedback();
        feedback.id = "f-1";
        feedback.status = "pending";
        feedback.mapId = "maastokartta";
        feedback.createdTimestamp = 1700000000000L;
        feedback.target = "Tie";
        feedback.reason = "Puuttuu";
        feedback.description = "Uusi metsätie";
        feedback.latitude = 62.1234567;
        feedback.longitude = 25.5;
        MapStore.getInstance(context).insertMapFeedback(feedback);
        return feedback;
    }

    @Test
    public void contactDetailsAreSavedAndSentWithThePendingFeedback() throws Exception {
        // The backend is seeded as signed in, and the auth token is set so the uploaded row can be
        // found by token "tok-1".
        AppTestSupport.startBackend(SignedIn.seed(1, "{}"));
        Context context = RuntimeEnvironment.getApplication();
        CorePreferences.setAuthToken(context, "tok-1");

        MapFeedbackContactDetailsActivity details = Robolectric.buildActivity(MapFeedbackContactDetailsActivity.class).setup().get();
        ((EditText) details.findViewById(R.id.editTextName)).setText("Matti Meikäläinen");
        ((EditText) details.findViewById(R.id.editTextPhone)).setText("0401234567");
        ((EditText) details.findViewById(R.id.editTextEmail)).setText("matti@example.fi");
        // Saving stores the three fields in CorePreferences; the phone number read back from there
        // shows the save took effect.
        details.findViewById(R.id.buttonSaveFeedbackContactDetails).performClick();
        assertEquals("0401234567", CorePreferences.getMapFeedbackContactPhone(context));

        // The pending row must exist before the list opens, so the list shows one item and the
        // upload has a row to send.
        pending(context);
        // openFeedbackScreen starts the list through an Intent; the test takes that Intent from
        // the shadow and builds the activity from it.
        MapFeedbackActivity.openFeedbackScreen(details, "maastokartta", false);
        Intent opened = shadowOf(details).getNextStartedActivity();
        MapFeedbackActivity list = Robolectric.buildActivity(MapFeedbackActivity.class, opened).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.map_feedbacks_list)).getAdapter().getCount());
        // Runs the services started so far; with the backend up, the pending row is uploaded
        // together with the saved contact details.
        AppTestSupport.runServices();

        assertEquals("sent", MapStore.getInstance(context).getMapFeedbacks(null, null).get(0).status);
        // The backend row must carry the saved name under the same token and description, with the
        // latitude stored as the six-decimal string.
        assertEquals("Matti Meikäläinen", SignedIn.backendQuery("book",
                "SELECT name FROM feedback WHERE token = ? AND latitude = '62.123457' AND description = ?",
                "tok-1", "Uusi metsätie"));
    }

    @Test
    public void feedbackAddedFromTheMapScreenIsSavedAtTheMapCentre() throws Exception {
        // the list's "add" takes feedback only on a map whose provider is "MML"
        Context context = MapScreen.signIn(MapScreenStart.seed("", "").replace("\"provider\":\"mml\"", "\"provider\":\"MML\""));
        AppPreferences.setMigrationStatus(context, "completed");
        AppPreferences.setFirstUse(context, false);
        // This stored centre is where the new feedback must be placed; it is checked again below
        // through MapManager's config.
        CorePreferences.setMapCenter(context, new LatLng(62.1234567, 25.7654321));
        // Holds frame callbacks back while the map screen is built.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MapScreenStart.clickDrawerRow(main.get(), R.string.title_activity_map_feedback);
        // MainActivity is paused while the list is in front and resumed once the list finishes,
        // the same lifecycle a real switch between screens gives.
        main.pause();
        MapFeedbackActivity list = Robolectric.buildActivity(MapFeedbackActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        shadowOf(list).clickMenuItem(R.id.add_map_feedback);
        // The add item finishes the list rather than opening another screen; the form then appears
        // on MainActivity under the "bottom" tag.
        assertTrue(list.isFinishing());
        main.resume();
        MapScreen.settle();

        Fragment form = main.get().getSupportFragmentManager().findFragmentByTag("bottom");
        assertTrue(form instanceof CreateMapFeedbackFragment);
        ((Spinner) form.getView().findViewById(R.id.mapFeedbackTargetSpinner)).setSelection(1);
        ((Spinner) form.getView().findViewById(R.id.mapFeedbackReasonSpinner)).setSelection(1);
        ((EditText) form.getView().findViewById(R.id.editTextDescription)).setText("Uusi metsätie");
        // The row is expected to read "Tie" and "Puuttuu kartalta" after this click. That second
        // text is longer than the "Puuttuu" written by pending().
        form.getView().findViewById(R.id.buttonCreateMapFeedback).performClick();

        // Only the "pending" status is asked for, and this test inserts no other row, so index 0
        // is the one the form created.
        MapFeedback saved = MapStore.getInstance(context).getMapFeedbacks(new String[] {"pending"}, null).get(0);
        LatLng centre = MapManager.getConfig().getCenter();
        assertEquals(62.1234567, centre.getLatitude(), 1e-6);
        // The map centre only has to match the preset value to 1e-6, which leaves room for the
        // map's own rounding. The saved row has to match the live centre to 1e-9.
        assertEquals(centre.getLatitude(), saved.latitude, 1e-9);
        assertEquals(centre.getLongitude(), saved.longitude, 1e-9);
        assertEquals("maastokartta", saved.mapId);
        assertEquals("Tie", saved.target);
        assertEquals("Puuttuu kartalta", saved.reason);
        // After saving, MainActivity starts the list again with extra_feedback_created set to
        // true.
        Intent confirmed = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MapFeedbackActivity.class.getName(), confirmed.getComponent().getClassName());
        assertTrue(confirmed.getBooleanExtra("extra_feedback_created", false));
    }

    @Test
    public void aRefusedFeedbackStaysPending() throws Exception {
        // the service is down: every attempt fails, the row is not marked sent
        Context context = RuntimeEnvironment.getApplication();
        // No backend is started in this test, so the upload has no service to reach.
        pending(context);
        // start only queues the upload service; runServices below executes it.
        MapFeedbackUploadService.start(context);
        AppTestSupport.runServices();
        assertEquals("pending", MapStore.getInstance(context).getMapFeedbacks(null, null).get(0).status);
    }

    @Test
    public void feedbackAnsweredWithServerErrorsStaysPending() throws Exception {
        // the service answers 500 to every attempt (its feedback table is gone)
        AppTestSupport.startBackend(SignedIn.seed(1, "{}"));
        // Reflection reaches the static "running" BackendServer and its "book" JDBC connection.
        // Dropping the feedback table makes the server fail every insert.
        java.lang.reflect.Field running = backend.BackendServer.class.getDeclaredField("running");
        java.lang.reflect.Field book = backend.BackendServer.class.getDeclaredField("book");
        running.setAccessible(true);
        book.setAccessible(true);
        ((java.sql.Connection) book.get(running.get(null))).createStatement().execute("DROP TABLE feedback");
        Context context = RuntimeEnvironment.getApplication();
        pending(context);
        MapFeedbackUploadService.start(context);
        AppTestSupport.runServices();
        assertEquals("pending", MapStore.getInstance(context).getMapFeedbacks(null, null).get(0).status);
    }
}
