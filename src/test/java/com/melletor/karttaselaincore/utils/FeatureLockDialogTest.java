/*
 * Checks where the feature lock dialog appears and what it does. The core preferences are cleared
 * before and after each test, so no licence or login carries over. The lock is a DialogFragment
 * under tag "l". The lock helper runs pending fragment transactions before the lookup, so a dialog
 * just shown or dismissed is already reflected. One test opens it from the trackers screen's add
 * menu and presses its positive button. The other calls showIfFeatureLocked for every
 * FeatureContext, then varies the subscription and login preferences.
 */
package com.melletor.karttaselaincore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.trackers.TrackersActivity;
import com.melletor.karttaselaincore.utils.FeatureLockDialog.FeatureContext;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The feature lock dialog, shown where the code asks for it. */
@RunWith(RobolectricTestRunner.class)
public class FeatureLockDialogTest {

    Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CorePreferences.getCorePrefs(app).edit().clear().commit();
    }

    @After
    public void tearDown() throws Exception {
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.resetApp();
    }

    static DialogFragment lock(FragmentManager fm) {
        // Fragment show and dismiss are committed asynchronously; without this the lookup could
        // see the state from before the last call.
        fm.executePendingTransactions();
        return (DialogFragment) fm.findFragmentByTag("l");
    }

    @Test
    public void addingATrackerWithoutALicenceShowsTheLockAndItsGetLicenceButton() {
        // Counts local broadcasts with action "license_view_requested", which the lock's positive
        // button must send exactly once.
        final AtomicInteger requested = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requested.incrementAndGet();
            }
        }, new IntentFilter("license_view_requested"));
        TrackersActivity activity = Robolectric.buildActivity(TrackersActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.add_tracker);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = lock(activity.getSupportFragmentManager());
        assertNotNull(dialog);
        // No activity was started: the lock is shown in place of the add screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, requested.get());
    }

    @Test
    public void everyFeatureIsLockedWithoutALicenceAndAccountFeaturesAlsoNeedALogin() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        // With no licence every feature is locked. Each dialog's message must not contain the text
        // "null".
        for (FeatureContext feature : FeatureContext.values()) {
            assertTrue(feature.name(), FeatureLockDialog.showIfFeatureLocked(activity, fm, feature));
            TextView message = (TextView) lock(fm).getDialog().findViewById(android.R.id.message);
            // Without an info text from the server nothing is appended, so no "null" shows.
            assertFalse(feature.name(), message.getText().toString().contains("null"));
            lock(fm).dismiss();
            // The result is discarded; the call only executes the pending dismissal, so the next
            // feature starts with no lock shown.
            lock(fm);
        }

        // A subscription whose expiry has passed is no licence, even if its status says valid.
        CorePreferences.putString(app, "subscription_status", "valid");
        // The expiry is stored as a string of epoch seconds. Now minus 60 s has already passed, so
        // the lock shows even with status valid.
        CorePreferences.putString(app, "subscription_expiration_date", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        assertTrue(FeatureLockDialog.showIfFeatureLocked(activity, fm, FeatureContext.OfflineMaps));
        lock(fm).dismiss();
        lock(fm);

        // With a licence, trackers and place sync still need a login with a confirmed e-mail.
        CorePreferences.putString(app, "subscription_expiration_date", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        // The expiry is now an hour ahead and the status still valid, so a licence holds. With no
        // auth token set, Trackers is still locked.
        assertTrue(FeatureLockDialog.showIfFeatureLocked(activity, fm, FeatureContext.Trackers));
        lock(fm).dismiss();
        lock(fm);
        // A token is now set but the e-mail is unconfirmed, which still locks AnnotationsSync.
        CorePreferences.setAuthToken(app, "token");
        CorePreferences.setEmailConfirmed(app, false);
        assertTrue(FeatureLockDialog.showIfFeatureLocked(activity, fm, FeatureContext.AnnotationsSync));
        // Only one lock dialog at a time.
        DialogFragment shown = lock(fm);
        // With a lock already under "l", showing another keeps the first: it is the same fragment,
        // and its argument still names AnnotationsSync.
        FeatureLockDialog.showFeatureDialog(fm, FeatureContext.MapBrowsing);
        assertSame(shown, lock(fm));
        assertEquals(FeatureContext.AnnotationsSync, shown.getArguments().getSerializable("featureContext"));
    }
}
