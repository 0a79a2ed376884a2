/*
 * Builds an alert dialog from string arguments and reports button clicks and cancels back to the
 * hosting activity through DialogCallback. The static showDialog overloads pack the arguments into
 * a Bundle and show the fragment under a tag, and onCreateDialog reads them back. The dialog can
 * have a custom title and sub-title, an edit text, or progress bars. onAttach casts the activity
 * to the callback and registers a local broadcast receiver that drives the progress bar, and
 * onDetach undoes both. The tag and extraData come back with every callback so the activity can
 * tell which dialog answered.
 */
package com.melletor.karttaselaincore.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.melletor.karttaselaincore.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach; every click handler skips the callback and the
     * cancel() call while this is null.
     */
    private DialogCallback listener;

    /**
     * Only assigned when a non-empty hint was given, so a null here is what makes the click
     * handlers pass null as the text.
     */
    private EditText editText;
    private ProgressBar indeterminateProgressBar;
    private ProgressBar progressBar;

    /**
     * Holds -1 until the first progress broadcast arrives; the receiver also falls back to -1 when
     * the intent lacks an extra.
     */
    private int progress = -1;
    private int progressMax = -1;

    private String extraData;

    private BroadcastReceiver progressReceiver;

    /**
     * The hosting activity must implement this, because onAttach casts it unconditionally.
     */
    public interface DialogCallback {
        void onPositiveClick(String tag, String extraData, String editText);
        void onNeutralClick(String tag, String extraData, String editText);
        void onNegativeClick(String tag, String extraData);
        /**
         * Called from onCancel, so it fires for back presses and outside touches as well as for
         * the cancel() calls in the button handlers.
         */
        void onCancel2(String tag, String extraData);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Enable hyper-links for the message
        TextView textView = (TextView) getDialog().findViewById(android.R.id.message);
        // The lookup can return null when the dialog has no standard message view, for example
        // when a custom view replaces it.
        if (textView != null) textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The tag both blocks a duplicate dialog and is handed back to every callback. extraData is
     * passed back untouched.
     */
    public static void showDialog(FragmentManager fragmentManager,
                                  String tag, String extraData, String title, String subTitle, String text,
                                  String positiveButtonText, String negativeButtonText, String neutralButtonText, String editText,
                                  boolean showProgress, boolean cancelable) {

        // Only show the fragment if it doesn't exist
        if (fragmentManager.findFragmentByTag(tag) == null) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            // These keys must match the ones read in onCreateDialog exactly, including the
            // spelling cancellable.
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", title);
            bundle.putString("dialog_extra_data", extraData);
            bundle.putString("dialog_subtitle", subTitle);
            bundle.putString("dialog_text", text);
            bundle.putString("positive_button_text", positiveButtonText);
            bundle.putString("negative_button_text", negativeButtonText);
            bundle.putString("neutral_button_text", neutralButtonText);
            bundle.putString("edit_text_hint", editText);
            bundle.putBoolean("show_progress", showProgress);
            bundle.putBoolean("cancellable", cancelable);
            fragment.setArguments(bundle);
            fragment.show(fragmentManager, tag);
        }
    }

    // Alert with sub-title
    public static void showDialog(FragmentManager fragmentManager,
                                  String tag, String title, String subTitle, String text,
                                  String positiveButtonText, String negativeButtonText) {
        // Defaults to no extra data, no neutral button, no edit text, no progress, and a
        // cancelable dialog.
        showDialog(fragmentManager, tag, null, title, subTitle, text, positiveButtonText, negativeButtonText, null, null, false, true);
    }

    // Alert with title but without extra data, sub-title
    public static void showDialog(FragmentManager fragmentManager,
                                  String tag, String title, String text,
                                  String positiveButtonText, String negativeButtonText) {
        // Passes a null sub-title, so the custom title shows without the sub-title line.
        showDialog(fragmentManager, tag, title, null, text, positiveButtonText, negativeButtonText);
    }

    // Alert without title and extra data, sub-title
    public static void showDialog(FragmentManager fragmentManager,
                                  String tag, String text,
                                  String positiveButtonText, String negativeButtonText) {
        // With a null title, onCreateDialog builds no custom title at all.
        showDialog(fragmentManager, tag, null, null, text, positiveButtonText, negativeButtonText);
    }

    // Dismiss
    public static void dismissDialog(FragmentManager fragmentManager, String listenerTag) {
        Fragment f = fragmentManager.findFragmentByTag(listenerTag);
        if (f != null) {
            // commitAllowingStateLoss lets the removal go through even after the activity saved
            // its state. executePendingTransactions applies it at once, so a showDialog with the
            // same tag straight afterwards no longer finds the old fragment.
            fragmentManager.beginTransaction().remove(f).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement DialogCallback.
        listener = (DialogCallback) activity;

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_dialog_progress");

        // The first update switches from the indeterminate spinner to the determinate bar. For
        // example, progress 30 with max 100 shows the bar 30% full.
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                progress = intent.getIntExtra("extra_dialog_progress", -1);
                progressMax = intent.getIntExtra("extra_dialog_progress_max", -1);

                // progressBar is only set in the showProgress branch, together with
                // indeterminateProgressBar, so this one check guards both.
                if (progressBar != null) {
                    indeterminateProgressBar.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(progressMax);
                    progressBar.setProgress(progress);
                }
            }
        };
        // Every attached instance listens for the same action, so each open progress dialog reacts
        // to the same broadcast.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(progressReceiver, filter);

    }

    @Override
    public void onDetach() {
        if (progressReceiver != null) {
            // Pairs with the registration in onAttach so no progress update reaches a fragment
            // that has been detached.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("dialog_title");
        // Kept in a field because the click handlers and onCancel return it long after this method
        // ends.
        extraData = getArguments().getString("dialog_extra_data");
        String subTitle = getArguments().getString("dialog_subtitle");
        String text = getArguments().getString("dialog_text");
        String positiveButtonText = getArguments().getString("positive_button_text");
        String neutralButtonText = getArguments().getString("neutral_button_text");
        String negativeButtonText = getArguments().getString("negative_button_text");
        String editTextHint = getArguments().getString("edit_text_hint");
        boolean showProgress = getArguments().getBoolean("show_progress");
        // Defaults to true when the key is absent, although showDialog always stores it.
        boolean cancelable = getArguments().getBoolean("cancellable", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Set the title if available
        if (title != null) {
            // The throwaway parent with attachToRoot false lets the root's layout parameters
            // resolve without attaching the view anywhere.
            View titleView = inflater.inflate(R.layout.dialog_custom_title, new LinearLayout(getContext()), false);
            ((TextView) titleView.findViewById(R.id.marker_dialog_title_text)).setText(title);

            TextView subTitleTextView = (TextView) titleView.findViewById(R.id.marker_dialog_subtitle_text);
            // The sub-title can only appear together with a title; without a title this whole
            // block is skipped.
            if (subTitle != null) {
                subTitleTextView.setText(subTitle);
            } else {
                // Hide the view if there is no text in the sub-title
                subTitleTextView.setVisibility(View.GONE);
            }

            builder.setCustomTitle(titleView);
        }

        // The edit text takes precedence: if both a hint and showProgress are given, only the
        // edit-text layout is used and no progress bar exists.
        if (!TextUtils.isEmpty(editTextHint)) {
            View dialogMessage = inflater.inflate(R.layout.dialog_message_edittext, new RelativeLayout(getContext()), false);
            // Add the text
            TextView textView = (TextView) dialogMessage.findViewById(R.id.dialog_message_text);
            textView.setText(Html.fromHtml(text));

            textView.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(dialogMessage);

            editText = (EditText) dialogMessage.findViewById(R.id.dialog_message_edit_text);
            editText.setHint(editTextHint);
        } else if (showProgress) {
            View dialogMessage = inflater.inflate(R.layout.dialog_message_progress, new RelativeLayout(getContext()), false);
            // Add the text
            TextView textView = (TextView) dialogMessage.findViewById(R.id.dialog_message_text);
            textView.setText(Html.fromHtml(text));

            textView.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setView(dialogMessage);

            progressBar = (ProgressBar) dialogMessage.findViewById(R.id.dialog_message_progress);
            indeterminateProgressBar = (ProgressBar) dialogMessage.findViewById(R.id.dialog_message_progress_indeterminate);
            // The spinner stays visible until the first broadcast swaps it for the determinate
            // bar.
            indeterminateProgressBar.setVisibility(View.VISIBLE);
        } else {
            // Set the message
            builder.setMessage(Html.fromHtml(text));
        }

        // Set the positive/negative click listeners

        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        String txt = null;
                        if (editText != null) {
                            // An empty field falls back to the hint, so the hint acts as the
                            // default value. A hint of "Track" with nothing typed returns "Track".
                            txt = editText.getText().length() > 0 ? editText.getText().toString() : editText.getHint().toString();
                        }
                        listener.onPositiveClick(getTag(), extraData, txt);
                        // cancel() also triggers onCancel, so the activity receives onCancel2
                        // right after onPositiveClick.
                        dialog.cancel();
                    }
                }
            });
        }

        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        listener.onNegativeClick(getTag(), extraData);
                        // As with the positive button, onCancel2 follows onNegativeClick through
                        // this cancel().
                        dialog.cancel();
                    }
                }
            });
        }

        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null) {
                        String txt = null;
                        if (editText != null) {
                            // Uses the same rule as the positive button: typed text if any,
                            // otherwise the hint.
                            txt = editText.getText().length() > 0 ? editText.getText().toString() : editText.getHint().toString();
                        }
                        listener.onNeutralClick(getTag(), extraData, txt);
                        dialog.cancel();
                    }
                }
            });
        }

        // Make sure to cancel the dialog when clicking on the background
        builder.setCancelable(cancelable);

        Dialog dialog = builder.create();
        // Makes touching outside the dialog follow the same flag as the back key.
        dialog.setCanceledOnTouchOutside(cancelable);
        // DialogFragment applies its own cancelable setting to the dialog, so the flag must also
        // be set on the fragment for it to hold.
        setCancelable(cancelable);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // When the listener is already cleared, the cancel still proceeds but nobody is told.
        if (listener != null)
            listener.onCancel2(getTag(), extraData);
        super.onCancel(dialog);
    }

}
