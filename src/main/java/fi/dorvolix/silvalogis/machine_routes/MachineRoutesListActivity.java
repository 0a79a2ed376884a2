/*
 * Hosts the machine routes list screen, which start opens from any Context. onCreate inflates the
 * layout, shows the up arrow and, when an active worksite is set, prefixes the title with its id.
 * It also registers a local receiver for the "broadcast_sync_succeeded" action. onDestroy
 * unregisters that receiver, pairing with the registration in onCreate.
 */
package fi.dorvolix.silvalogis.machine_routes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

public class MachineRoutesListActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, MachineRoutesListActivity.class);
        context.startActivity(intent);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals("broadcast_sync_succeeded");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_routes_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String activeWorksite = AppSettings.getActiveWorksiteId(this);
        if (activeWorksite != null) {
            setTitle(activeWorksite + " " + getString(R.string.title_activity_machine_routes));
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app through
        // the same manager reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so the broadcast manager keeps no reference to the
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }
}
