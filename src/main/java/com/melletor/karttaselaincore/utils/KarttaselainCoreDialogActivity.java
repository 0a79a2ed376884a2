/*
 * Shows an AlertDialogFragment inside its own activity and reports the user's choice back to the
 * starter through a Messenger. createIntent packs the dialog texts into the intent and, when a
 * callback is given, adds a Messenger that wraps a DialogResultHandler. onCreate reads those
 * extras, shows the dialog and listens for a local dismiss broadcast. The button and cancel
 * callbacks send a Message with code 1, 2 or 3 and finish the activity. The handler on the
 * starter's side then dispatches each code to the matching callback method.
 */
package com.melletor.karttaselaincore.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class KarttaselainCoreDialogActivity extends android.support.v4.app.FragmentActivity implements AlertDialogFragment.DialogCallback {

    /**
     * Null when the intent carried no messenger, in which case sendResult sends nothing.
     */
    Messenger replyMessenger;
    private boolean cancellable;
    private String tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        replyMessenger = getIntent().getParcelableExtra("extra_messenger");
        // The dialog is cancellable unless the intent says otherwise.
        cancellable = getIntent().getBooleanExtra("cancellable", true);
        tag = getIntent().getStringExtra("extra_tag");

        AlertDialogFragment.showDialog(
                getSupportFragmentManager(), tag,
                getIntent().getStringExtra("dialog_title"),
                getIntent().getStringExtra("dialog_extra_data"),
                getIntent().getStringExtra("dialog_subtitle"),
                getIntent().getStringExtra("dialog_text"),
                getIntent().getStringExtra("positive_button_text"),
                getIntent().getStringExtra("negative_button_text"),
                getIntent().getStringExtra("neutral_button_text"),
                getIntent().getStringExtra("edit_text_hint"),
                getIntent().getBooleanExtra("show_progress", false),
                cancellable);

        // The receiver is registered here and removed in onDestroy, so it lives exactly as long as
        // the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_dismiss_dialog_activity");

        android.support.v4.content.LocalBroadcastManager.getInstance(this)
                .registerReceiver(dismissReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        android.support.v4.content.LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(dismissReceiver);
    }

    /**
     * Starts the dialog with no title; createIntent shows how the callback is wired.
     */
    public static void show(Context context, String tag, String text, String positiveBtnText, String negativeBtnText, AlertDialogFragment.DialogCallback callback) {
        context.startActivity(createIntent(context, tag, null, text, positiveBtnText, negativeBtnText, callback));
    }

    public static Intent createIntent(Context context, String tag, String title, String text, String positiveBtnText, String negativeBtnText, AlertDialogFragment.DialogCallback callback) {
        Intent intent = new Intent(context, KarttaselainCoreDialogActivity.class);
        intent.putExtra("extra_tag", tag);
        intent.putExtra("dialog_title", title);
        intent.putExtra("dialog_text", text);
        intent.putExtra("positive_button_text", positiveBtnText);
        intent.putExtra("negative_button_text", negativeBtnText);

        if (callback != null) {
            // Handler's no-argument constructor binds to the calling thread's Looper, so this must
            // run on a thread that has one. Results are then delivered on that thread.
            DialogResultHandler handler = new DialogResultHandler(callback);

            intent.putExtra("extra_messenger", new Messenger(handler));
        }
        return intent;
    }

    /**
     * This intent carries no messenger, so the choices made in this dialog are not reported
     * anywhere.
     */
    public static Intent createIntent(Context context, String tag, String text, String buttonText) {
        Intent intent = new Intent(context, KarttaselainCoreDialogActivity.class);
        intent.putExtra("extra_tag", tag);
        intent.putExtra("dialog_text", text);
        intent.putExtra("positive_button_text", buttonText);
        return intent;
    }

    @Override
    public void onPositiveClick(String tag, String value, String resultText) {
        sendResult(1, tag, value, resultText);
        finish();
    }

    /**
     * Neutral clicks neither report a result nor close the activity.
     */
    @Override
    public void onNeutralClick(String tag, String value, String text) {
    }

    @Override
    public void onNegativeClick(String tag, String value) {
        sendResult(2, tag, value, null);
        finish();
    }

    @Override
    public void onCancel2(String tag, String extraData) {
        sendResult(3, tag, extraData, null);
        finish();
    }

    /**
     * The third argument is stored under extra_extra_data and the fourth under
     * extra_edit_text_content. DialogResultHandler reads the same keys back, so the callback
     * receives the values in the order they were passed here.
     */
    private void sendResult(int messageCode, String tag, String dialogResultText, String extraText) {
        if (replyMessenger != null) {
            Message message = Message.obtain();
            message.what = messageCode;

            Bundle bundle = new Bundle();
            bundle.putString("extra_tag", tag);
            bundle.putString("extra_edit_text_content", extraText);
            bundle.putString("extra_extra_data", dialogResultText);

            message.setData(bundle);
            try {
                replyMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only on a dismiss broadcast whose tag matches this activity's own tag, so
            // one dialog activity can be dismissed without closing others.
            if (intent.getAction().equals("broadcast_dismiss_dialog_activity") &&
                    intent.hasExtra("extra_tag") &&
                    intent.getStringExtra("extra_tag").equals(tag)) {
                finish();
            }
        }
    };

    private static class DialogResultHandler extends Handler {
        AlertDialogFragment.DialogCallback listener;

        public DialogResultHandler(AlertDialogFragment.DialogCallback listener) {
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // The codes match those used by sendResult's callers: 1 for positive, 2 for negative
            // and 3 for cancel. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    listener.onPositiveClick(
                            msg.getData().getString("extra_tag"),
                            msg.getData().getString("extra_extra_data"),
                            msg.getData().getString("extra_edit_text_content"));
                    break;
                case 2:
                    listener.onNegativeClick(
                            msg.getData().getString("extra_tag"),
                            msg.getData().getString("extra_extra_data"));
                    break;
                case 3:
                    listener.onCancel2(
                            msg.getData().getString("extra_tag"),
                            msg.getData().getString("extra_extra_data"));
                    break;
            }
        }
    }
}
