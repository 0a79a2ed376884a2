package com.melletor.karttaselaincore.map_feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapFeedback;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H1 feedback list, H3 upload to the feedback service, H4 contact details. */
@RunWith(RobolectricTestRunner.class)
public class MapFeedbackTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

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
        AppTestSupport.startBackend(SignedIn.seed(1, "{}"));
        Context context = RuntimeEnvironment.getApplication();
        CorePreferences.setAuthToken(context, "tok-1");

        MapFeedbackContactDetailsActivity details = Robolectric.buildActivity(MapFeedbackContactDetailsActivity.class).setup().get();
        ((EditText) details.findViewById(R.id.editTextName)).setText("Matti Meikäläinen");
        ((EditText) details.findViewById(R.id.editTextPhone)).setText("0401234567");
        ((EditText) details.findViewById(R.id.editTextEmail)).setText("matti@example.fi");
        details.findViewById(R.id.buttonSaveFeedbackContactDetails).performClick();
        assertEquals("0401234567", CorePreferences.getMapFeedbackContactPhone(context));

        pending(context);
        MapFeedbackActivity.openFeedbackScreen(details, "maastokartta", false);
        Intent opened = shadowOf(details).getNextStartedActivity();
        MapFeedbackActivity list = Robolectric.buildActivity(MapFeedbackActivity.class, opened).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.map_feedbacks_list)).getAdapter().getCount());
        AppTestSupport.runServices();

        assertEquals("sent", MapStore.getInstance(context).getMapFeedbacks(null, null).get(0).status);
        assertEquals("Matti Meikäläinen", SignedIn.backendQuery("book",
                "SELECT name FROM feedback WHERE token = ? AND latitude = '62.123457' AND description = ?",
                "tok-1", "Uusi metsätie"));
    }

    @Test
    public void aRefusedFeedbackStaysPending() throws Exception {
        // the service is down: every attempt fails, the row is not marked sent
        Context context = RuntimeEnvironment.getApplication();
        pending(context);
        MapFeedbackUploadService.start(context);
        AppTestSupport.runServices();
        assertEquals("pending", MapStore.getInstance(context).getMapFeedbacks(null, null).get(0).status);
    }
}
