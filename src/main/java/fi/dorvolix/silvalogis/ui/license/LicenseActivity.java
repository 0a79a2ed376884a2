/*
 * Runs the subscription screen: it shows the current license state read from CorePreferences,
 * takes an activation code, offers in-app subscription purchases and lets the user clear an
 * entered code. Backend work is queued on KarttaselainBackendRequestIntentService and billing runs
 * through BillingManager. Both report back as local broadcasts, which backendReceiver routes by
 * action and request tag. After applying the returned data, the receiver redraws the screen with
 * refreshLicenseView. Progress and message dialogs are identified by string tags, and button
 * presses return through the DialogCallback methods keyed by the same tags. The preference
 * listener and the receiver are registered in onCreate and removed in onDestroy.
 */
package fi.dorvolix.silvalogis.ui.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.PurchaseVerifyRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SubscriptionTokenStatus;
import com.melletor.karttaselaincore.sync.SyncDownloadTask;
import com.melletor.karttaselaincore.sync.SyncDownloader2;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for preference changes so the screen follows subscription state changed elsewhere, and
 * takes AlertDialogFragment button callbacks for the dialogs it opens.
 */
public class LicenseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, 
    AlertDialogFragment.DialogCallback {

    private final static String TAG = LicenseActivity.class.getSimpleName();
    /**
     * Null until the first purchase starts; each purchase replaces it, and onActivityResult
     * forwards billing results to whichever instance is current.
     */
    BillingManager iabHelper;
    /**
     * Container for one inflated view per in-app product; refreshLicenseView empties and refills
     * it on every redraw.
     */
    LinearLayout productListLayout;
    
    /**
     * One purchasable item parsed from a product's "items" array; each buy button's click listener
     * captures its own instance and passes it to startPurchase.
     */
    private class SubscriptionOption {
        String productId;
        String price;
        int lengthMonths;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only keys listed as subscription state trigger a redraw, so unrelated preference writes
        // don't rebuild the product list.
        if (CorePreferences.subscriptionStateKeys.contains(key)) {
            refreshLicenseView();
        }
    }

    /**
     * Creates a fresh BillingManager for the chosen product on every click; the outcome comes back
     * as the iab_* broadcasts handled in backendReceiver.
     */
    private void startPurchase(SubscriptionOption option) {
        iabHelper = new BillingManager(this, option.productId);
        iabHelper.startSetup();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_license);
        productListLayout = (LinearLayout) findViewById(R.id.productListView);

        /* Activation code handling */
        Button activationCodeButton = (Button)findViewById(R.id.activationCodeButton);
        activationCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitActivationCode();
            }
        });
        EditText activationCodeEditText = (EditText) findViewById(R.id.activationCodeEditText);
        // Forces capitals as the user types; submitActivationCode still uppercases, so pasted text
        // is normalized too.
        activationCodeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        
        // Draws the screen once from stored state before the listener and receiver start
        // delivering updates.
        refreshLicenseView();
        CorePreferences.registerPreferenceListener(this, this);
        
        // These action strings must match exactly what the billing and backend senders broadcast;
        // an action missing here never reaches backendReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("karttaselain_backend_request_complete");
        filter.addAction("iab_purchase_canceled");
        filter.addAction("iab_purchase_consumed");
        filter.addAction("iab_purchase_failed");
        filter.addAction("iab_purchase_finished");
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_settings_sync_succeeded");

        // Registered for the whole life of the activity, not just while it is visible, so results
        // that arrive while it is paused are still applied.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(backendReceiver, filter);

        // On open, if the stored flag says the token belongs to another account, the user is told
        // and asked to resolve it.
        if (CorePreferences.isSubscriptionTokenAttachedToAnotherAccount(this)) {
            checkActivationCodeInUse();
        }

    }
    
    
    @Override
    public void onDestroy() {
        // Pairs with the registrations in onCreate, so no callbacks reach a destroyed activity.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(backendReceiver);
        CorePreferences.unregisterPreferenceListener(this, this);
        super.onDestroy();
    }

    /**
     * Cleans the typed code and sends it for activation. For example, " ab-12 cd3 " becomes
     * "AB12CD3" (7 characters) and is sent, while "ab 12" becomes "AB12" (4 characters) and is
     * rejected as invalid.
     */
    private void submitActivationCode() {
        EditText activationCodeEditText = (EditText) findViewById(R.id.activationCodeEditText);
        String activationCode = activationCodeEditText.getText().toString().toUpperCase()
                .replaceAll("\\s+","")
                .replaceAll("[^a-zA-Z0-9]+", "");
        // An empty result after cleaning, including input made only of symbols, gets the
        // "required" message rather than the "invalid" one.
        if (TextUtils.isEmpty(activationCode)) {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_purchace_failed", 
                getString(R.string.activation_code_required), 
                getString(R.string.ok), null);
            return;
        }
        if (activationCode.length() < 6) {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_purchace_failed",
                    getString(R.string.invalid_activation_code),
                    getString(R.string.ok), null);
            return;
        }
        
        // Hides the keyboard so it doesn't cover the progress dialog shown next.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // The progress dialog's tag is the one backendReceiver dismisses when the activation
        // result arrives.
        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_activating_code",
                null, null, null,
                getString(R.string.dialog_activating_subscription_token),
                null, null, null, null, true, false);        
        // The request tag is echoed in the completion broadcast and selects the activation-code
        // branch of backendReceiver.
        KarttaselainBackendRequestIntentService.enqueueRequest(this, "request_process_activation_code", 
                new SyncDownloadTask(activationCode));
    }
    
    /**
     * Asks the backend for the current subscription state. It is used after the user clears a
     * subscription, and its result is handled in the "request_refresh_subscription_status" branch
     * of backendReceiver.
     */
    private void refreshSubscriptionStatus() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_refreshing_subscription_status",
                null, null, null,
                getString(R.string.dialog_refreshing_subscription_status),
                null, null, null, null, true, false);
        KarttaselainBackendRequestIntentService.enqueueRequest(this, "request_refresh_subscription_status",
                new SyncDownloadTask(true));
    }

    /**
     * Rebuilds every license widget from CorePreferences. It is safe to call repeatedly because
     * each call reassigns the click listeners and empties the product list before refilling it.
     */
    private void refreshLicenseView() {
        
        String token = CorePreferences.getActiveSubscriptionToken(this);
        String type = CorePreferences.getSubscriptionType(this);
        final String subscriptionStatus = CorePreferences.getSubscriptionStatus(this);
        Date expirationDate = CorePreferences.getSubscriptionExpirationDate(this);
        CorePreferences.getFreeUseToken(this);

        View v = findViewById(R.id.licenseViewLoginHint);
        // The login hint shows only when no auth token is stored; the email hint at the next step
        // shows only when logged in with an unconfirmed email.
        if (CorePreferences.hasAuthToken(this)) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }

        View centetEmailHint = findViewById(R.id.licenseViewEmailConfirmHint);
        if (CorePreferences.hasAuthToken(this) && !CorePreferences.isEmailConfirmed(this)) {
            centetEmailHint.setVisibility(View.VISIBLE);
        } else {
            centetEmailHint.setVisibility(View.GONE);
        }

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LicenseActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.licenseViewLoginHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LicenseActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.confirmEmailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showEmailNotConfirmedDialog(LicenseActivity.this, "dialog_resend_email_confirmation");
            }
        });

        findViewById(R.id.licenseViewEmailConfirmHint).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showEmailNotConfirmedDialog(LicenseActivity.this, "dialog_resend_email_confirmation");
            }
        });

        TextView tvLicenceName = (TextView) findViewById(R.id.textViewCurrentLicense);
        // Trial wins first, then "plus" or "organization" (showing the active token when one
        // exists); any other type, including null, is shown as the free license.
        if ("trial".equals(type)) {
            tvLicenceName.setText(getString(R.string.trial_period));
        } else if ("plus".equals(type) || "organization".equals(type)) {
            if (!TextUtils.isEmpty(token)) {
                tvLicenceName.setText(String.format(getString(R.string.plus_subscription_with_code), token));
            } else {
                tvLicenceName.setText(getString(R.string.plus_subscription));
            }
        } else {
            tvLicenceName.setText(getString(R.string.default_free_subscription));
        }

        TextView tvEndTimeTitle = (TextView) findViewById(R.id.textViewLicenseEndTimeTitle);
        // A trial shows the trial-expiry title whatever the status is; otherwise the status picks
        // "expired" or "valid" wording, and any other status hides the title.
        if ("trial".equals(type)) {
            tvEndTimeTitle.setText(getString(R.string.title_license_trial_expiration));
            tvEndTimeTitle.setVisibility(View.VISIBLE);
        } else if ("expired".equals(subscriptionStatus)) {
            tvEndTimeTitle.setText(getString(R.string.title_license_expiration_expired));
            tvEndTimeTitle.setVisibility(View.VISIBLE);
        } else if ("valid".equals(subscriptionStatus)) {
            tvEndTimeTitle.setText(getString(R.string.title_license_expiration_not_expired));
            tvEndTimeTitle.setVisibility(View.VISIBLE);
        } else {
            tvEndTimeTitle.setVisibility(View.GONE);
        }
        
        TextView tvEnteredActivationCode = (TextView) findViewById(R.id.textViewEnteredActivationCode);
        Button btnClearEnteredCode = (Button)findViewById(R.id.clearEnteredActivationCodeButton);
        String enteredSubscriptionToken = CorePreferences.getEnteredSubscriptionToken(LicenseActivity.this);
        // An entered token is shown with a clear button unless it is empty or starts with
        // "ANDROID_STARTER"; those tokens get no clear option.
        if (!TextUtils.isEmpty(enteredSubscriptionToken) && !enteredSubscriptionToken.startsWith("ANDROID_STARTER")) {
            tvEnteredActivationCode.setVisibility(View.VISIBLE);
            btnClearEnteredCode.setVisibility(View.VISIBLE);
            tvEnteredActivationCode.setText(String.format(getString(R.string.entered_activation_code), enteredSubscriptionToken));
            btnClearEnteredCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming this dialog arrives in onPositiveClick under the same tag.
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_clear_subscription",
                            getString(R.string.confirm_clear_subscription),
                            getString(R.string.yes), getString(R.string.no));
                }
            });
        } else {
            tvEnteredActivationCode.setVisibility(View.GONE);
            btnClearEnteredCode.setVisibility(View.GONE);
        }
        
        TextView tvEndTime = (TextView) findViewById(R.id.textViewLicenseEndTime);
        // Shows the date as two-digit day and month with a four-digit year, separated by dots.
        // With no date, the title is hidden as well, overriding the visibility set above.
        if (expirationDate != null) {
            tvEndTime.setVisibility(View.VISIBLE);
            tvEndTime.setText(new SimpleDateFormat("dd.MM.yyyy").format(expirationDate));
        } else {
            tvEndTime.setVisibility(View.GONE);
            findViewById(R.id.textViewLicenseEndTimeTitle).setVisibility(View.GONE);
        }
        
        // Without this, every redraw would append a second copy of the product list.
        productListLayout.removeAllViews();
        
        // A JSONException stops the loop. Products added before the bad entry stay on screen and
        // the rest are skipped.
        try {
            JSONArray products = CorePreferences.getInAppProductsList(this);
            LayoutInflater inf = LayoutInflater.from(this);
            for (int idx=0; idx<products.length(); idx++) {
                JSONObject product = products.getJSONObject(idx);
                
                View subscriptionProductView = inf.inflate(R.layout.list_item_iab_product, null);
                TextView productNameText = (TextView)subscriptionProductView.findViewById(R.id.productNameTextView);
                
                // The title says "extend" only for a valid non-trial subscription; a valid trial
                // or any invalid state says "purchase".
                if (CorePreferences.isSubscriptionValid(this) && !"trial".equals(type)) {
                    productNameText.setText(String.format(getString(R.string.extend_subscription),
                        product.getString("title")));
                } else {
                    productNameText.setText(String.format(getString(R.string.purchase_subscription),
                        product.getString("title")));            
                }
                TextView productDescText = (TextView)subscriptionProductView.findViewById(R.id.productDesctiptionTextView);
                String desc = product.getString("description");
                // Extra text is appended only while the subscription is valid, chosen by type:
                // organization, trial, or any other type.
                if (CorePreferences.isSubscriptionValid(this)) {
                    if ("organization".equals(type)) {
                        desc += getString(R.string.extend_organization_subscription_description_text);
                    } else if (!"trial".equals(type)) {
                        desc += getString(R.string.extend_subscription_description_text);
                    } else {
                        desc += getString(R.string.extend_trial_description_text);
                    }
                }

                // The description is rendered as HTML, so markup in the product data or the
                // appended strings is formatted rather than shown as raw text.
                productDescText.setText(Html.fromHtml(desc));

                LinearLayout subscriptionOptionsLayout = (LinearLayout)subscriptionProductView.findViewById(R.id.productButtonsLayout);
                JSONArray subscriptionOptions = product.getJSONArray("items");
                for (int so=0; so<subscriptionOptions.length(); so++) {
                    // A new instance each pass gives every button's listener its own option to
                    // capture.
                    final SubscriptionOption option = new SubscriptionOption();
                    JSONObject optionObj = subscriptionOptions.getJSONObject(so);
                    option.productId = optionObj.getString("product_id");
                    option.price = optionObj.getString("price");
                    option.lengthMonths = optionObj.getInt("subscription_length_months");
                    // The buy buttons come from the inflated layout; option number so uses the
                    // so-th child of productButtonsLayout, which is made visible and labelled with
                    // the length in months and the price string.
                    Button btnOption = (Button) subscriptionOptionsLayout.getChildAt(so);
                    btnOption.setVisibility(View.VISIBLE);
                    btnOption.setText(String.format(getString(R.string.purchase_buy_button_months_and_price),
                        option.lengthMonths, option.price));
                    btnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startPurchase(option);
                        }
                    });
                }

                productListLayout.addView(subscriptionProductView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        ImageButton btnSubscriptionInfo = (ImageButton)findViewById(R.id.buttonSubscriptionInfo);
        // A non-empty value both shows the info button and fills the device count into its
        // message.
        final String maxDeviceCount = CorePreferences.getExtendedSubscriptionDeviceCountExceeded(this);
        if (!TextUtils.isEmpty(maxDeviceCount)) {
            btnSubscriptionInfo.setVisibility(View.VISIBLE);
            btnSubscriptionInfo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String msg;

                    // subscriptionStatus is captured when the view is drawn, so the message
                    // follows the status at the last refresh.
                    if ("valid".equals(subscriptionStatus)) {
                        msg = String.format(getString(R.string.longer_subscription_has_max_number_of_attached_devices), 
                            maxDeviceCount);
                    } else {
                        msg = String.format(getString(R.string.subscription_has_max_number_of_attached_devices),
                            maxDeviceCount);
                    }

                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_subscription_info",
                            msg,
                            getString(R.string.back),
                            null);
                    
                    
                }
            });
        } else {
            btnSubscriptionInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches by action. Sync broadcasts only redraw, backend completions are split by request
     * tag, and the iab_* actions move a purchase through progress, verification and error dialogs.
     */
    private BroadcastReceiver backendReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded") 
                    || intent.getAction().equals("broadcast_settings_sync_succeeded")) {
                refreshLicenseView();
            } else if (intent.getAction().equals("karttaselain_backend_request_complete")) {
                String requestTag = intent.getStringExtra("extra_tag");
                // Purchase verification result: the progress dialog opened by
                // "iab_purchase_finished" is closed here before the outcome is shown.
                if ("request_process_purchase".equals(requestTag)) {
                    PurchaseVerifyRequest request = (PurchaseVerifyRequest) 
                        intent.getSerializableExtra("extra_request");
                    RequestResult result = (RequestResult) intent.getSerializableExtra("extra_result");
                    
                    AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_processing_purchase");
                    
                    if (result == RequestResult.Success) {
                        // The server settings are applied before the message is built, because the
                        // expiration date read just below comes from the settings applied here.
                        CorePreferences.applyServerSettings(LicenseActivity.this, request.getSettings().toString());
                        CorePreferences.setEnteredSubscriptionToken(LicenseActivity.this, request.getSubscriptionToken());
                        
                        // Show message that subscription was processed succesfully
                        String expString = null;
                        // This pattern drops leading zeros, unlike the two-digit format used on
                        // the license view.
                        SimpleDateFormat fmt = new SimpleDateFormat("d.M.yyyy");
                        expString = String.format(getString(R.string.purchase_succeeded), 
                                fmt.format(CorePreferences.getSubscriptionExpirationDate(LicenseActivity.this)), 
                                request.getSubscriptionToken());
                        // When logged in, the logged-in wording replaces the message built just
                        // above.
                        if (CorePreferences.hasAuthToken(LicenseActivity.this)) {
                            expString = String.format(getString(R.string.purchase_succeeded_logged_in), 
                                    fmt.format(CorePreferences.getSubscriptionExpirationDate(LicenseActivity.this)), 
                                    request.getSubscriptionToken());
                        }
                        
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_purchase_processed", 
                                expString, getString(R.string.ok), null);
                    
                    } else {
                        showRequestError(result);
                    }
                    // Redraws after both success and failure so the screen matches whatever state
                    // was stored.
                    refreshLicenseView();
                } else if ("request_process_activation_code".equals(requestTag)) {
                    SyncDownloadTask request = (SyncDownloadTask) intent.getSerializableExtra("extra_request");
                    RequestResult result = (RequestResult) intent.getSerializableExtra("extra_result");
                    AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_activating_code");
                    
                    String token = request.getSubscriptionToken();
                    
                    // On a non-success result this branch only dismisses the progress dialog and
                    // shows nothing further.
                    if (result.equals(RequestResult.Success)) {
                        // The payload is applied even when the token status is not valid, and the
                        // redraw and status message below run in both cases.
                        SyncDownloader2.applyPayload(LicenseActivity.this, request.getData());
                        SubscriptionTokenStatus status = request.getTokenStatus();
                        
                        // Only a valid status stores the token, clears the
                        // attached-to-another-account flag and empties the input; other statuses
                        // are only logged.
                        if (status.equals(SubscriptionTokenStatus.valid)) {
                            CorePreferences.setEnteredSubscriptionToken(LicenseActivity.this, token);
                            CorePreferences.setSubscriptionTokenAttachedToAnotherAccount(LicenseActivity.this, false);
                            Log.d(TAG, "Successfully activated subsription code  " + token);
                            EditText textEdit =  (EditText) findViewById(R.id.activationCodeEditText);
                            textEdit.setText("");
                            textEdit.clearFocus();
                        } else {
                            Log.d(TAG, "Failed to activate subsription code " + token + " : " + status.toString());
                        }

                        refreshLicenseView();

                        // Reuses the progress dialog's tag for the result message, after the
                        // progress dialog was dismissed above.
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_activating_code",
                                status.getDisplayMessage(LicenseActivity.this), getString(R.string.ok), null);
                    }
                } else if ("request_refresh_subscription_status".equals(requestTag)) {
                    SyncDownloadTask request = (SyncDownloadTask) intent.getSerializableExtra("extra_request");
                    RequestResult result = (RequestResult) intent.getSerializableExtra("extra_result");
                    AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_refreshing_subscription_status");

                    // On success the fetched payload updates the stored state and the screen; on
                    // failure the request's own message is shown under the same dialog tag.
                    if (result.equals(RequestResult.Success)) { 
                        SyncDownloader2.applyPayload(LicenseActivity.this, request.getData());
                        refreshLicenseView();
                    } else {
                        Log.d(TAG, "Failed to refresh subscription status. Request failed.");
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_refreshing_subscription_status",
                            result.getMessage(LicenseActivity.this), getString(R.string.back), null);
                    }

                    // Send broadcast that license cleared
                    Intent backToLicense = new Intent("license_cleared");
                    android.support.v4.content.LocalBroadcastManager.getInstance(LicenseActivity.this).sendBroadcast(backToLicense);
                }
            } else if (intent.getAction().equals("iab_purchase_canceled")) {
                // Only closes the purchase progress dialog; nothing is sent to the backend.
                AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_processing_purchase");
                
            } else if (intent.getAction().equals("iab_purchase_consumed")) {
                // The consumed purchase is verified with the backend together with the active
                // token, the signature and the purchase JSON. The "request_process_purchase" tag
                // routes the reply to the first backend branch above.
                String token = CorePreferences.getActiveSubscriptionToken(LicenseActivity.this);
                PurchaseVerifyRequest verifyRequest = new PurchaseVerifyRequest(
                        token,
                        intent.getStringExtra("extra_signature"),
                        intent.getStringExtra("extra_purchase_json_data")
                    );
                KarttaselainBackendRequestIntentService.enqueueRequest(LicenseActivity.this, 
                        "request_process_purchase", verifyRequest);
                
            } else if (intent.getAction().equals("iab_purchase_failed")) {
                // The failure reason travels as the enum constant's name and is turned back into
                // the constant here; each reason maps to its own message.
                BillingManager.FailureReason reason = Enum.valueOf(BillingManager.FailureReason.class,
                        intent.getStringExtra("extra_purchase_error"));
                switch (reason) {
                case IAB_PURCHASE_FAILED:
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_iab_purchase_error",
                            getString(R.string.purchase_failed),
                            getString(R.string.ok), null);
                    break;
                case CONSUME_FAILED:
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_iab_purchase_error",
                            getString(R.string.purchase_failed_paid),
                            getString(R.string.ok), null);
                    break;
                case BILLING_SETUP_FAILED:
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_iab_purchase_error",
                            getString(R.string.unable_to_connect_android_market),
                            getString(R.string.ok), null);
                    break;
                case INVENTORY_QUERY_FAILED:
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_iab_purchase_error",
                            getString(R.string.inventory_query_failed),
                            getString(R.string.ok), null);
                    break;
                }
                // Closes the progress dialog after the error message has been queued.
                AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_processing_purchase");
            }
            else if (intent.getAction().equals("iab_purchase_finished")) {
                // Opens the progress dialog that stays up until the verification reply, a cancel
                // or a failure dismisses it under this tag.
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_processing_purchase", 
                        null, null, null, 
                        getString(R.string.dialog_finishing_purchase), 
                        null, null, null, null,
                        true, false);
            }
        }
    };
    
    /**
     * Shows the backend error text. A too-old version also sets the update-required flag and
     * finishes the activity; finish() does not return early, so the message step below still runs.
     */
    private void showRequestError(RequestResult requestResult) {

        if (requestResult.equals(RequestResult.TooOldApplicationVersion)) {
            CorePreferences.setApplicationUpdateRequired(this, true);

            finish();
        }

        String errorMsg =  requestResult.getMessage(this);
        // A result with no message text shows no dialog.
        if (errorMsg != null) {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_purchace_failed", errorMsg, 
                getString(R.string.back), null);
        }

    }

    @Override
    public void onPositiveClick(String tag, String s1, String s2) {
        // Only the clear-subscription confirmation is handled. It wipes the stored subscription
        // and the attached flag, empties the input and then asks the backend for fresh status.
        switch (tag) {
        case "dialog_confirm_clear_subscription":
            CorePreferences.clearSubscription(LicenseActivity.this);
            CorePreferences.setSubscriptionTokenAttachedToAnotherAccount(this, false);
            EditText textEdit =  (EditText) findViewById(R.id.activationCodeEditText);
            textEdit.setText("");
            textEdit.clearFocus();
            refreshSubscriptionStatus();
            break;
        }
    }

    @Override
    public void onNeutralClick(String tag, String s1, String s2) {
        
    }

    @Override
    public void onNegativeClick(String tag, String s1) {
        switch (tag) {
        case "token_attached_to_another_account":
            // The token can't be activated: when logged in only the entered token is cleared,
            // otherwise the whole subscription is cleared.
            if (CorePreferences.hasAuthToken(this)) {
                CorePreferences.setEnteredSubscriptionToken(this, "");
            } else {
                CorePreferences.clearSubscription(this);
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onCancel2(String tag, String s1) {

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results go to the current BillingManager's helper first. The superclass gets the
        // result when no purchase has started, the helper is missing, or the helper does not claim
        // it.
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (iabHelper == null 
                || iabHelper.getHelper() == null 
                || !iabHelper.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Warns that the entered code is tied to another account, with different wording when logged
     * in. With no entered code, the flag is simply cleared.
     */
    private void checkActivationCodeInUse() {
        if (!TextUtils.isEmpty(CorePreferences.getEnteredSubscriptionToken(this))) {
            String title = getString(R.string.activation_code_already_in_use_title);
            String msg;
            if (CorePreferences.hasAuthToken(this)) {
                msg = String.format(getString(R.string.subscription_attached_to_another_account_logged_in),
                    CorePreferences.getEnteredSubscriptionToken(this));
            } else {
                msg = String.format(getString(R.string.subscription_attached_to_another_account),
                    CorePreferences.getEnteredSubscriptionToken(this));
            }
            // The reply comes back through onNegativeClick with this tag, where the entered token
            // or the whole subscription is cleared.
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "token_attached_to_another_account", 
                title, msg, null, getString(R.string.ok));    
        } else {
            CorePreferences.setSubscriptionTokenAttachedToAnotherAccount(this, false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) item closes this screen; the superclass is still called for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
