/*
 * Shows a prompt asking the user to rate the app. It appears only when two preference checks pass
 * and no fragment with the same tag exists, so at most one is shown at a time. showRatingDialog is
 * the entry point, and onCreateDialog builds an alert with a custom title and a body layout that
 * holds a rate button. The neutral button only closes the prompt. The negative button and the rate
 * button both turn the prompt off through AppPreferences, and the rate button also opens the store
 * listing.
 */
package fi.dorvolix.silvalogis.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.CorePreferences;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;

public class RatingDialog extends DialogFragment {

    /**
     * Tag under which the fragment is added; showRatingDialog looks it up so it never creates a
     * second instance.
     */
    private static final String TAG = "a";


    public static void showRatingDialog(FragmentManager fragmentManager, Context context) {
        // The core notification setting and the app's own flag must both allow the prompt; if
        // either is false, nothing is shown.
        if (CorePreferences.isRatingNotificationEnabled(context) && AppPreferences.shouldShowRatingDialog(context)) {
            // Only one rating dialog at a time
            if (fragmentManager.findFragmentByTag(TAG) == null) {
                RatingDialog dialog = new RatingDialog();
                dialog.show(fragmentManager, TAG);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the marker dialog title layout and hides its subtitle and icon, so only the app
        // name remains.
        View title = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        TextView titletext = (TextView) title.findViewById(R.id.marker_dialog_title_text);
        titletext.setText(R.string.app_name);
        title.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE);
        title.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);

        builder.setCustomTitle(title);

        View messageBody = inflater.inflate(R.layout.dialog_message_rating, null);
        // The rate button lives in the inflated body, not among the AlertDialog buttons, so its
        // listener is attached after create(), once a Dialog reference exists to cancel.
        final Button button = (Button)messageBody.findViewById(R.id.rateButton);

        builder.setView(messageBody);

        builder.setNeutralButton(getString(R.string.rating_dialog_neutral_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Closes the prompt and leaves the rating preference as it was.
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.rating_dialog_negative_button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                AppPreferences.disableRatingDialog(getContext());
                dialog.cancel();
            }
        });

        // Together with setCanceledOnTouchOutside(false) below, this stops the back key and
        // outside taps from closing the prompt, so only the buttons can close it.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppPreferences.disableRatingDialog(getContext());
                dialog.cancel();
                try {
                    // The market scheme opens the store app; a device with no handler throws
                    // ActivityNotFoundException and gets the web listing for the same package name
                    // instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                }
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
