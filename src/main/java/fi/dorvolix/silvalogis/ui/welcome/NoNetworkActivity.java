/*
 * Tells the user a network connection is needed, with different wording on first start, and
 * schedules the network job. It leaves through three routes: a local broadcast, a preference
 * change, or the check in onResume. A restored connection leads to InitialDownloadPendingActivity.
 * A successful settings sync or an available map layer list leads to MainActivity.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.NetworkJobService;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.MainActivity;

public class NoNetworkActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * onCreate reads the flag through getExtras(), so the activity should be launched with this
     * extra present.
     */
    public static void start(Context context, boolean isFirstStart) {
        Intent intent = new Intent(context, NoNetworkActivity.class);
        intent.putExtra("is_first_start", isFirstStart);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_network_connection_restored");
        filter.addAction("broadcast_settings_sync_succeeded");
        // The broadcast receiver and the preference listener live from onCreate until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, filter);
        CorePreferences.registerPreferenceListener(this, this);
        boolean isFirstStart = getIntent().getExtras().getBoolean("is_first_start");
        setContentView(R.layout.activity_no_network);
        TextView textNetworkRequired = (TextView) findViewById(R.id.welcomePageText);
        if (isFirstStart) {
            textNetworkRequired.setText(getString(R.string.network_connection_required_text_first_use));
        } else {
            textNetworkRequired.setText(getString(R.string.network_connection_required_text));
        }

        NetworkJobService.scheduleNetworkJob(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A stored layer list is checked before connectivity, so an already-synced app goes
        // straight to the main screen. Otherwise a live connection skips the waiting screen.
        if (CorePreferences.getMapLayerList(this) != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if(NetworkJobService.isNetworkConnected(this)) {
            startActivity(new Intent(this, InitialDownloadPendingActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
        CorePreferences.unregisterPreferenceListener(this, this);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A restored connection only leads to the download waiting screen, while a successful
            // settings sync goes directly to the main screen.
            if(intent.getAction().equals("broadcast_network_connection_restored")) {
                NoNetworkActivity.this.startActivity(new Intent(NoNetworkActivity.this, InitialDownloadPendingActivity.class));
                finish();
            } else if(intent.getAction().equals("broadcast_settings_sync_succeeded")) {
                NoNetworkActivity.this.startActivity(new Intent(NoNetworkActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Same exit as in InitialDownloadPendingActivity: any change of the layer list key opens
        // MainActivity.
        if(key.equals("map_layer_list")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
