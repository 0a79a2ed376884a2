/*
 * Tests the licence screen against a backend whose seed grants a trial ending in thirty days,
 * offers one product with a 12-month price and knows one activation code, marked expired. setUp
 * clears the core preferences, starts that backend and applies its settings the way a logged-out
 * app gets them, so every test opens the screen with the trial as its subscription. Each test
 * opens the screen through open(), presses a button or dialog button and runs the queued services.
 * It then checks the dialog found by its fragment tag, together with the stored subscription token
 * and status. tearDown destroys the screen before it stops the backend and resets the app.
 */
package fi.dorvolix.silvalogis.ui.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncDownloadTask;
import com.melletor.karttaselaincore.sync.SyncDownloader2;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The licence screen against the backend stand-in, which grants nothing. */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    /**
     * Expiry in epoch seconds, thirty days ahead: 30 * 86400 = 2592000 seconds added to the
     * current time. The date check multiplies by 1000 to get back to milliseconds.
     */
    static final long EXPIRES = System.currentTimeMillis() / 1000 + 30 * 86400L;
    /**
     * users is empty, so no one can log in. in_app_products_list carries a JSON object in the
     * stringValue slot, and activation_codes maps the code EXPIRED1 to the status expired.
     */
    static final String SEED = "{\"users\":[],\"settings\":["
            + "{\"key\":\"subscription_type\",\"stringValue\":\"trial\"},"
            + "{\"key\":\"subscription_expiration_date\",\"stringValue\":\"" + EXPIRES + "\"},"
            + "{\"key\":\"in_app_products_list\",\"stringValue\":{\"products\":[{\"title\":\"Plus\","
            + "\"description\":\"Kaikki kartat\",\"items\":[{\"product_id\":\"plus_12\",\"price\":\"49 €\","
            + "\"subscription_length_months\":12}]}]}}],"
            + "\"activation_codes\":{\"EXPIRED1\":\"expired\"}}";

    Context app;
    /**
     * Kept so tearDown can take the last opened screen through pause, stop and destroy; stays null
     * in a test that never calls open.
     */
    ActivityController<LicenseActivity> controller;

    /** Opens the screen; tearDown destroys it, so its receiver does not answer the next test's broadcasts. */
    LicenseActivity open() {
        controller = Robolectric.buildActivity(LicenseActivity.class).setup();
        return controller.get();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing first removes any token or subscription left by a previous test, so the seeded
        // settings are the only source.
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.startBackend(SEED);
        // The settings as a logged-out app gets them: the stand-in's /settings answer, applied.
        SyncDownloadTask settings = new SyncDownloadTask(true);
        // Asserted before applying, so a failed request stops the test here and not later as a
        // wrong value on the screen.
        assertEquals(RequestResult.Success, settings.execute(app));
        SyncDownloader2.applyPayload(app, settings.getData());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /**
     * Reads the dialog_text argument the fragment was created with, and fails with the tag in the
     * message when no fragment carries that tag.
     */
    static String dialogText(LicenseActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag, dialog);
        return dialog.getArguments().getString("dialog_text");
    }

    /**
     * Presses one AlertDialog button, given as a DialogInterface.BUTTON_* constant, on the tagged
     * fragment, then idles the main looper so work posted by the click finishes.
     */
    static void clickDialog(LicenseActivity activity, String tag, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTrialExpiryAndTheProducts() {
        LicenseActivity activity = open();

        assertEquals(activity.getString(R.string.trial_period),
                ((TextView) activity.findViewById(R.id.textViewCurrentLicense)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.licenseViewLoginHint).getVisibility());
        // EXPIRES is turned back into milliseconds and formatted as dd.MM.yyyy in the default
        // locale and time zone, as the screen shows it.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(EXPIRES * 1000)),
                ((TextView) activity.findViewById(R.id.textViewLicenseEndTime)).getText().toString());
        ViewGroup products = (ViewGroup) activity.findViewById(R.id.productListView);
        assertEquals(1, products.getChildCount());
        Button option = (Button) ((ViewGroup) products.getChildAt(0).findViewById(R.id.productButtonsLayout)).getChildAt(0);
        // The label joins the seed's subscription_length_months 12, then " kk – ", then the price
        // string "49 €" exactly as given.
        assertEquals("12 kk – 49 €", option.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.clearEnteredActivationCodeButton).getVisibility());
    }

    @Test
    public void activationCodeIsRefusedWithTheServersStatus() throws Exception {
        LicenseActivity activity = open();
        ((EditText) activity.findViewById(R.id.activationCodeEditText)).setText("exp-ired 1");
        activity.findViewById(R.id.activationCodeButton).performClick();
        AppTestSupport.runServices();

        assertEquals(activity.getString(R.string.subscription_token_expired), dialogText(activity, "dialog_activating_code"));
        // A refused code is not kept: the stored token stays empty and the subscription stays
        // invalid.
        assertEquals("", CorePreferences.getEnteredSubscriptionToken(activity));
        assertFalse(CorePreferences.isSubscriptionValid(activity));
    }

    @Test
    public void tooShortCodeIsNotSent() throws Exception {
        LicenseActivity activity = open();
        ((EditText) activity.findViewById(R.id.activationCodeEditText)).setText("ab-12");
        activity.findViewById(R.id.activationCodeButton).performClick();
        AppTestSupport.runServices();

        assertEquals(activity.getString(R.string.invalid_activation_code), dialogText(activity, "dialog_purchace_failed"));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("dialog_activating_code"));
    }

    @Test
    public void buyingFailsUnpaidAndUnlocksNothing() throws Exception {
        LicenseActivity activity = open();
        ViewGroup products = (ViewGroup) activity.findViewById(R.id.productListView);
        ((ViewGroup) products.getChildAt(0).findViewById(R.id.productButtonsLayout)).getChildAt(0).performClick();
        AppTestSupport.runServices();

        assertEquals(activity.getString(R.string.purchase_failed), dialogText(activity, "dialog_iab_purchase_error"));
        assertEquals("", CorePreferences.getEnteredSubscriptionToken(activity));
        assertFalse(CorePreferences.isSubscriptionValid(activity));
    }

    @Test
    public void clearingTheCodeRefreshesTheStatusAndTellsTheMap() throws Exception {
        // A stored code makes the screen show that code and the clear button.
        CorePreferences.setEnteredSubscriptionToken(app, "OLDCODE1");
        final AtomicInteger cleared = new AtomicInteger();
        // Registered before the screen opens and counted, so the test can check that clearing
        // broadcasts license_cleared exactly once.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cleared.incrementAndGet();
            }
        }, new IntentFilter("license_cleared"));
        LicenseActivity activity = open();
        assertTrue(((TextView) activity.findViewById(R.id.textViewEnteredActivationCode)).getText().toString().contains("OLDCODE1"));

        activity.findViewById(R.id.clearEnteredActivationCodeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the clear; runServices then lets the settings refresh from the backend
        // finish before the checks.
        clickDialog(activity, "dialog_confirm_clear_subscription", DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.runServices();

        assertEquals(1, cleared.get());
        assertEquals("", CorePreferences.getEnteredSubscriptionToken(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.clearEnteredActivationCodeButton).getVisibility());
        // The refreshed settings are back from the stand-in.
        assertEquals("trial", CorePreferences.getSubscriptionType(activity));
    }

    @Test
    public void codeAttachedToAnotherAccountIsDroppedOnOk() {
        CorePreferences.setEnteredSubscriptionToken(app, "TAKEN123");
        // A stored code flagged as attached to another account makes the screen open a dialog
        // naming that code as soon as it starts.
        CorePreferences.setSubscriptionTokenAttachedToAnotherAccount(app, true);
        LicenseActivity activity = open();
        assertTrue(dialogText(activity, "token_attached_to_another_account").contains("TAKEN123"));

        // BUTTON_NEGATIVE is the button that drops the code. It empties the token and the
        // subscription type, and the screen falls back to the free subscription text.
        clickDialog(activity, "token_attached_to_another_account", DialogInterface.BUTTON_NEGATIVE);

        assertEquals("", CorePreferences.getEnteredSubscriptionToken(activity));
        assertEquals("", CorePreferences.getSubscriptionType(activity));
        // The screen follows the cleared subscription.
        assertEquals(View.GONE, activity.findViewById(R.id.clearEnteredActivationCodeButton).getVisibility());
        assertEquals(activity.getString(R.string.default_free_subscription),
                ((TextView) activity.findViewById(R.id.textViewCurrentLicense)).getText().toString());
    }
}
