/*
 * Shows a full-screen list of every stored notification, seen or unseen. The list reloads from
 * NotificationDatabase on creation, whenever a local sync-succeeded or journal-updated broadcast
 * arrives, and after the user confirms clearing. The clear menu item only opens a confirmation
 * dialog; the deletion happens in onPositiveClick, once that dialog reports back with the matching
 * tag.
 */
package com.melletor.karttaselaincore.database.sync.changes.change_notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

import java.util.List;

public class NotificationsActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    private static final String TAG = NotificationsActivity.class.getSimpleName();

    public static void start(Context context) {
        context.startActivity(new Intent(context, NotificationsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyKeepScreenOn(this);
        setContentView(R.layout.activity_notifications);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // enables the home button handled in onOptionsItemSelected
            ab.setDisplayHomeAsUpEnabled(true);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_journal_updated_succeeded");
        // Registered here and removed in onDestroy, so refreshes also happen while the activity is
        // stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        refreshNotifications();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * A field initializer runs at construction, so the receiver already exists when onCreate
     * registers it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions; the check repeats that rule before
            // refreshing.
            if (intent.getAction().equals("broadcast_sync_succeeded") || intent.getAction().equals("broadcast_journal_updated_succeeded")) {
                refreshNotifications();
            }
        }
    };

    private void refreshNotifications() {
        // Each refresh reads the whole table on the calling thread and attaches a new adapter in
        // place of the previous one.
        List<ChangeNotification> notifications = NotificationDatabase.getAllNotifications(this);
        ((ListView) findViewById(R.id.listview_notifications)).setAdapter(
                new NotificationAdapter(NotificationsActivity.this, R.layout.list_item_notification, notifications));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notifications_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home acts as up navigation by simply closing this screen.
            finish();
        } else if (item.getItemId() == R.id.menu_clear_notifications) {
            AlertDialogFragment.showDialog(
                    getSupportFragmentManager(),
                    "dialog_clear_notifications",
                    getString(R.string.confirm_clear_notifications),
                    getString(R.string.ok),
                    getString(R.string.cancel)
            );
        }
        // The superclass still sees every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveClick(String tag, String dialogId, String buttonName) {
        // The tag must equal the one given to showDialog above; callbacks from any other dialog
        // are ignored.
        if (tag.equals("dialog_clear_notifications")) {
            // Clearing happens first so the refresh below shows the now empty table.
            NotificationDatabase.getInstance(this).clearAll();
            refreshNotifications();
        }
    }

    /**
     * Declining or cancelling leaves the notifications untouched.
     */
    @Override
    public void onNegativeClick(String tag, String dialogId) {

    }

    @Override
    public void onCancel2(String tag, String dialogId) {

    }

    @Override
    public void onNeutralClick(String tag, String dialogId, String buttonName) {

    }
}
