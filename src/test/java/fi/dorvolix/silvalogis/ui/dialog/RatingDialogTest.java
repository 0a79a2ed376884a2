package fi.dorvolix.silvalogis.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import fi.dorvolix.silvalogis.ui.about.AboutActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Q2 rate the app: offered on every fourth try at least six hours apart, when the server enables it. */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** Seven hours pass: the last try is moved back (the host's clock is not the app's to set). */
    private static void sevenHoursLater(Context context) {
        android.content.SharedPreferences prefs = AppPreferences.getPreferences(context);
        prefs.edit().putLong("rading_dialog_time", prefs.getLong("rading_dialog_time", 0) - Duration.ofHours(7).toMillis()).commit();
    }

    private static boolean offered(FragmentActivity activity) {
        RatingDialog.showRatingDialog(activity.getSupportFragmentManager(), activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("a") != null;
    }

    @Test
    public void offeredOnTheFourthTryAndNoMoreOnceRated() {
        FragmentActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(false, offered(activity));
        CorePreferences.applyServerSettings(activity, "[{\"key\":\"rating_notification_enabled\",\"boolValue\":true}]");
        for (int i = 0; i < 3; i++) {
            sevenHoursLater(activity);
            assertEquals(false, offered(activity));
        }
        // within six hours of the last try: not counted
        assertEquals(false, offered(activity));
        sevenHoursLater(activity);
        assertEquals(true, offered(activity));

        android.app.Dialog dialog = Dialogs.shown(activity, "a");
        dialog.findViewById(R.id.rateButton).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=fi.dorvolix.silvalogis", store.getDataString());
        // rated: never offered again
        for (int i = 0; i < 4; i++) {
            sevenHoursLater(activity);
            assertEquals(false, offered(activity));
        }
    }
}
