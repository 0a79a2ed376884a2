/*
 * Shows a dialog listing unseen notifications, opened through showIfUnseen only when there are
 * some. The fragment keeps one notifications list that its adapter reads directly, so
 * reloadNotifications refills that list in place and reattaches the adapter, or dismisses the
 * dialog once nothing unseen remains. Acknowledging marks exactly the loaded rows seen, while
 * showing all opens NotificationsActivity without marking anything, so the same rows come back on
 * the next check.
 */
package com.melletor.karttaselaincore.database.sync.changes.change_notifications;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationsDialog extends DialogFragment{
    private ListView listView;
    private NotificationAdapter adapter;
    /**
     * Shared with the adapter by reference; it must be refilled, never reassigned.
     */
    private List<ChangeNotification> notifications = new ArrayList<>();

    public static void showIfUnseen(AppCompatActivity activity) {
        List<ChangeNotification> unseen = NotificationDatabase.getInstance(activity).queryNotifications(true);
        if(!unseen.isEmpty()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // only while the fragment manager can still show the dialog
            if(!fm.isStateSaved()) {
                // An open dialog is refreshed rather than stacking a second one under the same
                // tag.
                Fragment existing = fm.findFragmentByTag("dialog_notifications");
                if(existing != null) {
                    ((NotificationsDialog)existing).reloadNotifications(activity);
                } else {
                    new NotificationsDialog().show(fm, "dialog_notifications");
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogUtils.createTitledDialog(getContext(), getContext().getString(R.string.title_dialog_notifications),
                null, null);

        listView = new ListView(getContext());
        listView.setFocusable(false);
        builder.setView(listView);

        adapter = new NotificationAdapter(getContext(), R.layout.list_item_notification, notifications);

        builder.setPositiveButton(R.string.acknowledge_notifications_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only rows loaded at the last reload are marked; any that arrived since stay
                // unseen.
                for(ChangeNotification n : notifications) {
                    NotificationDatabase.getInstance(getContext()).markSeen(n, true);
                }
            }
        });

        builder.setNeutralButton(R.string.show_all_notifications_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NotificationsActivity.start(getContext());
            }
        });

        // Runs after the adapter exists so it gets attached; with nothing unseen the dialog
        // dismisses straight away.
        reloadNotifications(getContext());

        // Back presses and outside taps cannot close it, leaving only the two buttons.
        setCancelable(false);
        return builder.create();
    }


    public void reloadNotifications(Context context) {
        notifications.clear();
        notifications.addAll(NotificationDatabase.getInstance(context).queryNotifications(true));
        if (!notifications.isEmpty()) {
            // The adapter is null until onCreateDialog has run; a reload before that only refills
            // the list.
            if(adapter != null) {
                listView.setAdapter(adapter);
            }
        } else {
            this.dismiss();
        }
    }
}
