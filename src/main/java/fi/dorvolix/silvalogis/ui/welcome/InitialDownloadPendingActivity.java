/*
 * Waiting screen that stays up until a map layer list exists in preferences. On creation it hands
 * MapManager an optional legacy installation id and starts a settings sync. It then moves on to
 * MainActivity either when the "map_layer_list" preference changes or, on resume, when the list is
 * already stored.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.utils.StorageFolders;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.migration.legacy.LegacyPreferences;
import fi.dorvolix.silvalogis.ui.main.MainActivity;

import java.util.HashMap;

public class InitialDownloadPendingActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_download_pending);
        // The listener is registered before the sync starts so that a change made by the sync is
        // not missed. It is unregistered in onDestroy.
        CorePreferences.registerPreferenceListener(this, this);
        // settings stays null unless the legacy preferences file exists and holds a non-empty
        // installation id, which is passed under the key "l_i".
        HashMap<String,String> settings = null;
        if(StorageFolders.getSharedPreferencesFile(this).exists() && !TextUtils.isEmpty(LegacyPreferences.getInstallationId(this))) {
            settings = new HashMap<>();
            settings.put("l_i", LegacyPreferences.getInstallationId(this));
        }
        MapManager.setSettings(settings);

        SyncManager.runSettingsSync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a list that was already stored before the listener could report a change.
        if(CorePreferences.getMapLayerList(this) != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CorePreferences.unregisterPreferenceListener(this, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change to this key moves on, without checking the new value.
        if(key.equals("map_layer_list")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
