/*
 * Login screen that collects a username and password, sends them to the backend as a queued
 * request and reacts to the result broadcast. onCreate fills the fields from remembered
 * credentials or flavor defaults, wires the buttons and registers loginReceiver, which onDestroy
 * unregisters. attemptLogin saves or clears the remembered credentials, shows a progress dialog
 * and enqueues a LoginRequest tagged task_login. loginReceiver handles only the broadcast carrying
 * that tag, dismisses the dialog and then either completes the login or reports the failure.
 * completeLogin wipes stored data when a different user signs in, saves the returned account
 * settings and replaces this screen with MainActivity.
 */
package fi.dorvolix.silvalogis.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.LoginRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.broadcast.UpdateNotificationReceiver;
import fi.dorvolix.silvalogis.preferences.AppPreferences;

/**
 * Implementing the dialog callbacks routes the buttons of the update-required dialog to
 * onPositiveClick and onNegativeClick.
 */
public class LoginActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {
    private static final String logTag = LoginActivity.class.getSimpleName();

    /**
     * Changes only the labels that updateUi sets; the login button calls attemptLogin in either
     * mode.
     */
    boolean isRegisterMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // The up arrow is hidden here, yet onOptionsItemSelected still handles the home item.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // clear the input errors when the text changes
        final EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        usernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                usernameEditText.setError(null);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordEditText.setError(null);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        CheckBox cb = (CheckBox)findViewById(R.id.rememberMeCheckBox);
        String savedPassWord = CorePreferences.getRememberMePassword(this);
        String savedUserName = CorePreferences.getRememberMeUsername(this);
        // Remembered credentials are used only if both are non-empty. attemptLogin stores empty
        // strings when remember-me is off, so that case ends up in the else branch.
        if((savedPassWord.length()>0 && savedUserName.length()>0)) {
            cb.setChecked(true);
            usernameEditText.setText(savedUserName);
            passwordEditText.setText(savedPassWord);
        }
        else {
            cb.setChecked(false);
            // Flavor string resources supply the initial field values when nothing is remembered.
            usernameEditText.setText(getString(R.string.flavor_login_user));
            passwordEditText.setText(getString(R.string.flavor_login_pass));
        }

        findViewById(R.id.forgotPasswordText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.forgot_password_url)));
                startActivity(intent);
            }
        });

        // While this view stays gone, its click listener below cannot fire.
        findViewById(R.id.startRegisterText).setVisibility(View.GONE);
        findViewById(R.id.startRegisterText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
                if (!isRegisterMode) {
                    isRegisterMode = true;
                    updateUi();
                }
                else {
                    isRegisterMode = false;
                    updateUi();
                }
            }
        });

        // the login button click listener
        ((Button)findViewById(R.id.loginButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput marks empty fields and returns null, so a request is sent only
                // when both fields are filled.
                android.support.v4.util.Pair<String, String> credentials = validateInput();
                if (credentials == null)
                    return;

                attemptLogin(credentials);
            }
        });

        TextView accTermsGuideView = (TextView)findViewById(R.id.acceptTermsGuide);
        // The terms text is HTML; LinkMovementMethod makes its links tappable.
        accTermsGuideView.setText(Html.fromHtml(getResources().getString(R.string.accept_terms_guide)));
        accTermsGuideView.setMovementMethod(LinkMovementMethod.getInstance());

        // Sets the button label and the toggle text before the first draw.
        updateUi();

        // Setup the broadcast receiver
        IntentFilter loginFilter = new IntentFilter();
        loginFilter.addAction("karttaselain_backend_request_complete");
        // The receiver stays registered until onDestroy, so a login result is handled even if it
        // arrives while the activity is not in front.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, loginFilter);

        // Check if there is a message to be shown to the user at the end of the login intent
        String loginMessage = getIntent().getStringExtra("extra_login_message");
        if (loginMessage != null) {
            DialogUtils.showMessageDialog(this, getString(R.string.app_name), loginMessage);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it LocalBroadcastManager would keep the
        // receiver, and with it this destroyed activity.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateNotificationReceiver.showUpdateDialog();
    }

    /**
     * Several backend tasks share this action, so the tag extra decides whether a result belongs
     * to this login.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check if this broadcast is for me
            if (!intent.getAction().equals("karttaselain_backend_request_complete") ||
                    !"task_login".equals(intent.getStringExtra("extra_tag")))
                return;

            // close the loading dialog and display any errors returned
            updateUi();
            // Dismisses the dialog by the same tag that attemptLogin used to show it.
            AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_logging_in");

            LoginRequest request = (LoginRequest) intent.getSerializableExtra("extra_request");
            RequestResult result = (RequestResult) intent.getSerializableExtra("extra_result");

            // A success without a certification number is handled like a network error, so the
            // user sees that message and no settings are saved.
            if (result == RequestResult.Success) {
                if (request.getLoginResponse().certification_number == null) {
                    handleLoginFailure(RequestResult.NetworkError);
                    Log.e(logTag, "Certification number is null after login.");
                }
                else {
                    completeLogin(request
                                    .getLoginResponse().organization_user_id,
                            request.getLoginResponse().resource_id,
                            request.getLoginResponse().machine_type,
                            request.getLoginResponse().oid,
                            request.getLoginResponse().organisaatio_nimi,
                            request.getLoginResponse().certification_number,
                            request.getLoginResponse().access_token,
                            request.getLoginResponse().refresh_token,
                            request.getLoginResponse().machine_registration_number,
                            request.getLoginResponse().pid);
                }
            } else {
                handleLoginFailure(result);
            }
        }
    };

    /**
     * Clears both field errors on every call. Both modes show the terms layout and hide the
     * forgot-password layout; they differ only in the button label and the toggle text.
     */
    private void updateUi() {
        final EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        Button button;
        TextView tv;
        usernameEditText.setError(null);
        passwordEditText.setError(null);
        tv = (TextView)findViewById(R.id.startRegisterText);
        button = (Button)findViewById(R.id.loginButton);

        if (isRegisterMode) {
            button.setText(R.string.register);
            findViewById(R.id.termsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.forgotPasswordLayout).setVisibility(View.GONE);
            // The toggle text offers the other mode: register mode suggests logging in and login
            // mode suggests registering, with the action word in bold green.
            tv.setText(Html.fromHtml(getString(R.string.suggest_login) + " <font color=#009245><b>" + getString(R.string.login) + "</b></font>"));
        }
        else {
            button.setText(R.string.login);
            findViewById(R.id.termsLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.forgotPasswordLayout).setVisibility(View.GONE);
            tv.setText(Html.fromHtml(getString(R.string.suggest_register) + " <font color=#009245><b>" + getString(R.string.register) + "</b></font>"));
        }
        tv.requestLayout();

        // The button is disabled only while the backend service's current tag is task_register; a
        // running task_login leaves it enabled.
        if (KarttaselainBackendRequestIntentService.isCurrentTag("task_register")) {
            button.setEnabled(false);
        }
        else {
            button.setEnabled(true);
        }
        findViewById(R.id.loginScrollView).requestLayout();
    }

    // check for errors and return null upon error
    private android.support.v4.util.Pair<String, String> validateInput() {
        EditText usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        // Both values are trimmed, so whitespace-only input counts as empty, and the trimmed
        // values are what get sent and remembered.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        // Both fields are checked before returning, so both errors can show at once.
        boolean invalid = false;

        // check login details
        if (username.length() == 0) {
            usernameEditText.setError(getString(R.string.required_field));
            invalid = true;
        }
        else {
            usernameEditText.setError(null);
        }
        if (password.length() == 0) {
            passwordEditText.setError(getString(R.string.required_field));
            invalid = true;
        }
        else {
            passwordEditText.setError(null);
        }

        if (invalid) {
            return null;
        }
        return new android.support.v4.util.Pair<>(username, password);
    }

    /**
     * Perform actual login
     */
    private void attemptLogin(android.support.v4.util.Pair<String, String> credentials) {
        CheckBox cb = (CheckBox)findViewById(R.id.rememberMeCheckBox);
        // A checked box stores the trimmed credentials; an unchecked box clears them to empty
        // strings, which onCreate reads as nothing remembered.
        if(cb.isChecked()){
            CorePreferences.setRememberMeUsername(this,credentials.first);
            CorePreferences.setRememberMePassword(this,credentials.second);
        }
        else{
            CorePreferences.setRememberMeUsername(this,"");
            CorePreferences.setRememberMePassword(this,"");
        }
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard before the progress dialog appears.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        // Show a loading dialog
        AlertDialogFragment.showDialog(
                this.getSupportFragmentManager(),
                "dialog_logging_in",
                null,
                null,
                null,
                getString(R.string.dialog_logging_in_text),
                null,
                null,
                null,
                null,
                true,
                false
        );

        // Start the login request
        KarttaselainBackendRequestIntentService.enqueueRequest(this, "task_login",
                new LoginRequest(credentials.first, credentials.second,getString(R.string.flavor_login_url),getString(R.string.flavor_user_info_url)));
        // Refreshes the button state after the request has been queued.
        updateUi();
    }


    /**
     * Handle login failure
     *
     * @param result Result of the login
     */
    private void handleLoginFailure(RequestResult result) {
        // An outdated app version marks an update as required and closes the screen without
        // showing any message.
        if (result.equals(RequestResult.TooOldApplicationVersion)) {
            CorePreferences.setApplicationUpdateRequired(LoginActivity.this, true);
            finish();
            return;
        }

        // Display login failure message
        String message = result.getMessage(this);
        // A result whose message is null shows no dialog and leaves the user on the filled form.
        if (message != null) {
            AlertDialogFragment.showDialog(this.getSupportFragmentManager(), "dialog_login_failed", message, getString(R.string.back), null);
        }
    }

    /**
     * Complete login if successful
     *
     * @param organization_user_id User id used
     * @param machine_type Type of the machine
     * @param organization_oid User's organization OID
     * @param certification_number Certification number
     * @param access_token Access token
     * @param refresh_token Refresh token
     * @param machine_registration_number Machine registration number for the machine
     * @param user_pid PID of the user
     */
    private void completeLogin(
            String organization_user_id,
            Integer resource_id,
            Integer machine_type,
            String organization_oid,
            String organization_name,
            String certification_number,
            String access_token,
            String refresh_token,
            String machine_registration_number,
            String user_pid
    ) {
        // clear old data if other user logged in
        if (!organization_user_id.equals(CorePreferences.getOrganizationUserId(this))) {
            // A stored id that differs in any way, including none stored yet, counts as a new
            // user. Everything is cleared before saveSettings runs, so the new user's settings are
            // not wiped; a same-user login keeps all stored data.
            Log.d(logTag, "Logged in with new user. Clearing data...");
            CorePreferences.getCorePrefs(this).edit().clear().apply();
            AppSettings.getDefaultPreferences(this).edit().clear().apply();
            AppPreferences.getPreferences(this).edit().clear().apply();
            NotificationDatabase.getInstance(this).clearAll();
            // The sync database is closed before its file is deleted.
            SyncDatabase.getInstance(this).close();
            SyncDatabase.getInstance(this).deleteDatabase();
        }
        else {
            Log.d(logTag, "Logged in with same user.");
        }
        // save received user and organization info
        MapManager.saveSettings(
                this,
                organization_user_id,
                resource_id,
                machine_type,
                organization_oid,
                organization_name,
                certification_number,
                access_token,
                refresh_token,
                machine_registration_number,
                user_pid
        );

        // start the main activity...
        // clear the back stack with the flag, so the user can't go back to the login using the back button
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPositiveClick(String tag, String payload1, String payload2) {
        switch (tag) {
            case "dialog_update_required": {
                // The store app link is tried first. If no app handles the market scheme, the web
                // page opens instead, and the screen closes either way.
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                finish();
                break;
            }
        }
    }

    @Override
    public void onNegativeClick(String tag, String payload) {
        switch (tag) {
            case "dialog_update_required": {
                // Declining the update closes the screen.
                finish();
                break;
            }
        }
    }

    /**
     * Neutral clicks and cancels need no action on this screen.
     */
    @Override
    public void onNeutralClick(String tag, String payload1, String payload2) {

    }

    @Override
    public void onCancel2(String tag, String payload) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Navigates up to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
