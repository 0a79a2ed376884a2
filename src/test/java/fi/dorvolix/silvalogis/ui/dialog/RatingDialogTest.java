package fi.dorvolix.silvalogis.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Rate the app: the map screen offers it on every fourth start at least six hours apart, when the
 * server's settings enable it.
 */
@RunWith(RobolectricTestRunner.class)
public class RatingDialogTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /** Seven hours pass: the last try is moved back (the host's clock is not the app's to set). */
    private static void sevenHoursLater(Context context) {
        android.content.SharedPreferences prefs = AppPreferences.getPreferences(context);
        prefs.edit().putLong("rading_dialog_time", prefs.getLong("rading_dialog_time", 0) - Duration.ofHours(7).toMillis()).commit();
    }

    /** The map screen goes to the background and comes back, seven hours later or sooner; true if the offer shows. */
    private static boolean offeredOnReturn(ActivityController<MainActivity> main, boolean sevenHours) {
        main.pause();
        if (sevenHours) {
            sevenHoursLater(main.get());
        }
        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        android.app.Dialog offer = Dialogs.shown(main.get(), "a");
        return offer != null && offer.isShowing();
    }

    @Test
    public void theMapScreenOffersItOnTheFourthStartAndNoMoreOnceRated() throws Exception {
        AppTestSupport.startBackend(MainActivityTest.SEED.replace("\"settings\":[",
                "\"settings\":[{\"key\":\"rating_notification_enabled\",\"boolValue\":true},"));
        MainActivityTest.readyToStart();
        sevenHoursLater(RuntimeEnvironment.getApplication());
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // the first start is the first of four tries
        assertFalse(main.get().isFinishing());
        assertFalse(offeredOnReturn(main, true));
        assertFalse(offeredOnReturn(main, true));
        // within six hours of the last try: not counted
        assertFalse(offeredOnReturn(main, false));
        assertTrue(offeredOnReturn(main, true));

        Dialogs.shown(main.get(), "a").findViewById(R.id.rateButton).performClick();
        Intent started;
        do {
            started = shadowOf(main.get()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("market://details?id=fi.dorvolix.silvalogis", started.getDataString());
        // rated: the marker that ends the offers for good
        assertFalse(Dialogs.shown(main.get(), "a").isShowing());
        assertEquals(Long.MAX_VALUE, AppPreferences.getPreferences(main.get()).getLong("rading_dialog_time", 0));
        assertFalse(offeredOnReturn(main, false));
    }
}
