package com.melletor.karttaselaincore.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;

/**
 * Dialog fragment explaining why a feature is locked. It reads the feature from the
 * "featureContext" argument, so create it through showFeatureDialog.
 */
public class FeatureLockDialog extends DialogFragment {

    /**
     * Used as the fragment tag. showFeatureDialog looks it up to keep at most one of these dialogs
     * in the fragment manager.
     */
    private static final String logTag = "l";

    public static enum FeatureContext {
        MapBrowsing,
        OfflineMaps,
        AnnotationsSync,
        Trackers,
        MeasurementTools
    }

    @Override
    public void onStart() {
        super.onStart();
        //Get the dialog message textview and set the movement method to allow the links to be clicked
        TextView messageText = (TextView)getDialog().findViewById(android.R.id.message);
        // The message view is looked up only after the dialog has started. Without the link
        // movement method, links in the HTML message cannot be clicked.
        if (messageText != null) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Show a dialog describing why a feature cannot be used.
     * @param ctx The context of the calling activity.
     * @param fragmentManager The fragment manager for showing the dialog from an activity.
     * @param featureContext The context of the feature to show the dialog for.
     *
     * @return true if the dialog was shown, false if the user can use the given feature.
     */
    public static boolean showIfFeatureLocked(Context ctx, FragmentManager fragmentManager, FeatureContext featureContext) {
        // Starts as allowed and each denial below clears it. A true return means the dialog was
        // shown and the caller should not continue with the feature.
        boolean allowed = true;
        //Licensed users can use every feature, except annotation sync and trackers which also need a confirmed login
        if (CorePreferences.isSubscriptionValid(ctx)) {
            // Only these two features also need a login with a confirmed email.
            if ((featureContext == FeatureContext.AnnotationsSync) || (featureContext == FeatureContext.Trackers)) {
                //User isn't logged in or the email isn't confirmed
                if (!CorePreferences.hasAuthToken(ctx) || !CorePreferences.isEmailConfirmed(ctx).booleanValue()) {
                    allowed = false;
                }
            }
        } else {
            // Without a license every feature is denied, including MapBrowsing and
            // MeasurementTools.
            allowed = false;
        }
        if (!allowed) {
            showFeatureDialog(fragmentManager, featureContext);
            return true;
        } else {
            return false;
        }
    }
    
    /** Show the feature lock dialog. */
    public static void showFeatureDialog(FragmentManager fragmentManager, FeatureContext featureContext) {
        //Show a dialog asking the user to get a license
        if (fragmentManager.findFragmentByTag(logTag) == null) {
            //Only allow one dialog at a time
            FeatureLockDialog dialog = new FeatureLockDialog();
            Bundle args = new Bundle();
            // The key must match the one read in onCreateDialog. Enums are Serializable, so the
            // value survives fragment recreation.
            args.putSerializable("featureContext", featureContext);
            dialog.setArguments(args);
            dialog.show(fragmentManager, logTag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_custom_title, null);
        TextView titleText = (TextView)layout.findViewById(R.id.marker_dialog_title_text);
        titleText.setText(R.string.app_name);
        View subtitle = layout.findViewById(R.id.marker_dialog_subtitle_text);
        subtitle.setVisibility(View.GONE);
        builder.setCustomTitle(layout);

        // The arguments exist only when the dialog was created by showFeatureDialog.
        FeatureContext featureContext = (FeatureContext)getArguments().getSerializable("featureContext");

        //Handle "Back" click by just dismissing the dialog
        DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener resendEmailListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogUtils.showEmailNotConfirmedDialog(getContext(), "dialog_resend_email_confirmation");
            }
        };

        //Handle "Login or register" click by broadcasting an intent to show the login view
        DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent("login_view_requested");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            }
        };

        //Handle "Get license" click by broadcasting an intent to show the license view
        DialogInterface.OnClickListener licenseListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent("license_view_requested");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            }
        };

        // True for the same two features that need a login and a confirmed email in
        // showIfFeatureLocked.
        boolean offlineFeatureContext = ((featureContext == FeatureContext.Trackers) || (featureContext == FeatureContext.AnnotationsSync));
        //Licensed user, but the feature also needs a confirmed login
        if (CorePreferences.isSubscriptionValid(getContext()) && offlineFeatureContext)
        {
            //User is logged in, but email not confirmed
            if (CorePreferences.hasAuthToken(getContext()) && !CorePreferences.isEmailConfirmed(getContext())) {
                builder.setMessage(Html.fromHtml(getString(R.string.feature_requires_email_confirmation)));
                builder.setPositiveButton(R.string.confirm_email_button, resendEmailListener);
                builder.setNegativeButton(R.string.back, backListener);
            } else {
                builder.setMessage(Html.fromHtml(getString(R.string.feature_requires_login)));
                builder.setPositiveButton(R.string.login_or_register, loginListener);
                builder.setNegativeButton(R.string.back, backListener);
            }
        } else {
            // Covers users without a license, and licensed users in other features when
            // showFeatureDialog is called directly.
            String messageText = null;
            boolean emailNotConfirmed = offlineFeatureContext && !CorePreferences.isEmailConfirmed(getContext());
            // Login is checked before email confirmation, so a logged-out user is asked to log in
            // even if the email is also unconfirmed.
            boolean requireSubscription = offlineFeatureContext && !CorePreferences.hasAuthToken(getContext());
            if (requireSubscription) {
                messageText = getContext().getString(R.string.feature_requires_subscription_and_login);
                builder.setNeutralButton(R.string.login_or_register, loginListener);
            //User doesn't confirm the email
            }
            else if (emailNotConfirmed) {
                messageText = getContext().getString(R.string.feature_requires_subscription_already_logged_in_email_not_confirmed);
                builder.setNeutralButton(R.string.confirm_email_button, resendEmailListener);
            } else {
                switch (featureContext) {
                    case MapBrowsing:
                        messageText = getContext().getString(R.string.map_requires_subscription);
                        if (!CorePreferences.hasAuthToken(getContext())) {
                            // Logged-out users get an extra hint appended after a single space.
                            messageText += " " + getContext().getString(R.string.order_or_login_to_load_subscriptions);
                        }
                        break;
                    case AnnotationsSync:
                    case Trackers:
                    case OfflineMaps:
                    case MeasurementTools:
                        messageText = getContext().getString(R.string.feature_requires_subscription);
                        break;
                }
                // The login button is offered only to logged-out users. Everyone on this path gets
                // the license button.
                if (!CorePreferences.hasAuthToken(getContext())) {
                    builder.setNeutralButton(R.string.login_or_register, loginListener);
                }
            }
            // The message goes in its own paragraph, followed by the license info HTML if the
            // server sent one.
            String infoText = CorePreferences.getSubscriptionInfoText(getContext());
            builder.setMessage(Html.fromHtml("<p>" + messageText + "</p>"
                    + (infoText != null ? infoText : "")));
            builder.setPositiveButton(R.string.get_license_button, licenseListener);
            builder.setNegativeButton(R.string.back, backListener);
        }
        AlertDialog dialog = builder.create();
        // Tapping outside dismisses the dialog, just as the back button does.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
