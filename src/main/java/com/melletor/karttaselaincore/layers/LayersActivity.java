/*
 * Screen for choosing map layers, laid out as tabs over a ViewPager. Each category in the stored
 * layer list JSON that has "maps" becomes a MapGroup tab backed by a LayerListFragment. A category
 * with "feature_categories" becomes a FeatureCategoriesFragment at page 0, which shifts every map
 * page by one. Layer choices go through selectLayer and notifyMapTypeChanged, which send the local
 * "map_type_changed" broadcast. Clearing the tile cache is confirmed in a dialog, then run as a
 * ClearCacheTask under the tag "task_clear_cache". Leaving the screen is blocked while that task
 * is attached, and finishing or cancelling it restores the button and broadcasts
 * "map_cache_cleared".
 */
package com.melletor.karttaselaincore.layers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.features.FeatureCategoriesFragment;
import com.melletor.karttaselaincore.features.FeaturesDbDownloadIntentService;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.BackgroundTask;
import com.melletor.karttaselaincore.utils.TaskFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayersActivity extends android.support.v7.app.AppCompatActivity
        implements TaskFragment.TaskListener, AlertDialogFragment.DialogCallback {

    private static final String TAG = "LayersActivity";

    private ViewPager viewPager;
    private Button clearCacheButton;
    private LayersPagerAdapter pagerAdapter;

    private FeatureCategoriesFragment featuresFragment;
    /**
     * Non-null exactly when a feature categories tab exists. The pager adapter checks it on every
     * call to compute the page offset.
     */
    private JSONObject featuresJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_layers);

        viewPager = (ViewPager)findViewById(R.id.pager);
        clearCacheButton = (Button)findViewById(R.id.clearCacheButton);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);

        String organizationNumber = CorePreferences.getOrganizationCertificationNumber(this);
        List<MapGroup> mapGroups = new ArrayList<>();
        JSONObject json = CorePreferences.getMapLayerList(this);
        // Without a stored layer list, the screen has no map tabs. A JSON error stops the scan at
        // that point but keeps the groups already added.
        if (json != null) {
            try {
                JSONArray categories = json.getJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject item = categories.getJSONObject(i);
                    if (item.has("maps")) {
                        // The category object is serialized and parsed again inside MapGroup. Tabs
                        // are added in the same order as mapGroups.
                        MapGroup mapGroup = new MapGroup(organizationNumber, categories.getJSONObject(i).toString());
                        mapGroups.add(mapGroup);
                        tabLayout.addTab(tabLayout.newTab().setText(mapGroup.name));
                    } else if (item.has("feature_categories")) {
                        // If several categories have feature_categories, the last one is kept.
                        featuresJson = item;
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        boolean showFeaturesFragment = (featuresJson != null);

        if (showFeaturesFragment) {
            // The feature categories tab always comes first
            tabLayout.addTab(tabLayout.newTab().setText("Lisäaineistot"), 0);

            featuresFragment = new FeatureCategoriesFragment();
            Bundle args = new Bundle();
            args.putString("features_json", featuresJson.toString());
            featuresFragment.setArguments(args);
            featuresFragment.parseFeaturesJson();
        }

        // Created only after featuresJson is settled, because the page count and offsets depend on
        // it.
        pagerAdapter = new LayersPagerAdapter(getSupportFragmentManager(), mapGroups);

        viewPager.setAdapter(pagerAdapter);
        // This listener and the tab listener below keep the pager and the tabs in sync both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // The clear-cache button is hidden on page 0 and shown on every other page.
                if(viewPager.getCurrentItem() == 0){
                    clearCacheButton.setVisibility(View.GONE);
                } else {
                    clearCacheButton.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        final TextView clearCacheText = (TextView)findViewById(R.id.clearCacheButton);
        // If a clear-cache task is still attached, the button gets its disabled "clearing" look
        // back, so a second run can't be started.
        if (TaskFragment.isAttached(this, "task_clear_cache")) {
            clearCacheText.setEnabled(false);
            clearCacheText.setTextColor(getResources().getColor(R.color.secondaryText));
            clearCacheText.setText(getString(R.string.layers_clearing_cache));
        }

        // Open the page of the group that contains the selected base map
        for (MapGroup group : mapGroups) {
            // The index is shifted when the features tab is present. For example, with features,
            // the base map found in mapGroups[1] opens page 2.
            for (MapLayer layer : group.getBaseMaps()) {
                if (layer != null && layer.equals(CorePreferences.getMapType(this))) {
                    int index = mapGroups.indexOf(group);
                    if (showFeaturesFragment) index++;
                    viewPager.setCurrentItem(index);
                }
            }
        }

        clearCacheText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The answer comes back through onPositiveClick with the tag
                // "dialog_confirm_clear_cache".
                AlertDialogFragment.showDialog(
                        getSupportFragmentManager(),
                        "dialog_confirm_clear_cache",
                        getString(R.string.clear_cache_confirm),
                        getString(R.string.yes),
                        getString(R.string.no)
                );
            }
        });
    }

    /**
     * Serves the features fragment at page 0 when it exists, then one prebuilt LayerListFragment
     * per group, in mapGroups order.
     */
    public class LayersPagerAdapter extends FragmentStatePagerAdapter {

        List<MapGroup> groups;
        List<Fragment> fragments = new ArrayList<>();

        public LayersPagerAdapter(FragmentManager fm, List<MapGroup> mapGroups) {
            super(fm);
            this.groups = mapGroups;


            for (MapGroup group : groups) {
                LayerListFragment fragment = new LayerListFragment();
                Bundle args = new Bundle();
                // Each fragment gets its group's JSON as the "mapGroup" argument, and loadMapGroup
                // builds its MapGroup from it.
                args.putString("mapGroup", group.json.toString());
                fragment.setArguments(args);
                fragment.loadMapGroup();
                fragments.add(fragment);
            }
        }

        @Override
        public Fragment getItem(int position) {
            boolean showFeaturesFragment = (featuresJson != null);
            int offset = showFeaturesFragment ? 1 : 0;

            if (position == 0 && showFeaturesFragment) {
                return featuresFragment;
            }
            // For example, with features, page 2 maps to fragments.get(1). Without features, page
            // 2 maps to fragments.get(2).
            return fragments.get(position - offset);
        }

        @Override
        public int getCount() {
            boolean showFeatures = (featuresJson != null);
            return groups.size() + (showFeatures ? 1 : 0);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            boolean showFeaturesFragment = (featuresJson != null);

            if (position == 0 && showFeaturesFragment)
                return "Lisäaineistot";

            // Map page titles come from MapGroup.toString, which is the group name.
            return groups.get(showFeaturesFragment ? position - 1 : position).toString();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Persists the layer as the base map, then broadcasts "map_type_changed" with the layer's raw
     * JSON in "map_type_layer_item". LayerListFragment redraws on this action.
     */
    protected static void selectLayer(Context context, MapLayer layer) {

        CorePreferences.setMapType(context, layer);

        Intent intent = new Intent("map_type_changed");
        intent.putExtra("map_type_layer_item", layer.getRawJson().toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same action as selectLayer but with no extra. It is used after an overlay is toggled, when
     * the base map did not change.
     */
    protected static void notifyMapTypeChanged(Context context) {

        Intent intent = new Intent("map_type_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // The up button is consumed in both cases. While clearing, a toast is shown
                // instead of finishing.
                if (TaskFragment.isAttached(this, "task_clear_cache")) {
                    Toast.makeText(this, getString(R.string.toast_cache_clearing_cant_exit), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    finish();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (TaskFragment.isAttached(this, "task_clear_cache")) {
            Toast.makeText(this, getString(R.string.toast_cache_clearing_cant_exit), Toast.LENGTH_SHORT)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTaskFinished(BackgroundTask task, String tag) {
        // Only the clear-cache task is handled: the button is re-enabled and listeners are told
        // that the cache changed.
        if ("task_clear_cache".equals(tag)) {
            TextView clearCacheText = (TextView)findViewById(R.id.clearCacheButton);
            clearCacheText.setText(getString(R.string.layers_clear_cache));
            clearCacheText.setEnabled(true);
            clearCacheText.setTextColor(getResources().getColor(R.color.primary));

            Intent cacheCleared = new Intent("map_cache_cleared");
            LocalBroadcastManager.getInstance(this).sendBroadcast(cacheCleared);

            Toast.makeText(this, getString(R.string.toast_cache_cleared), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onTaskCancelled(BackgroundTask task, String tag) {
        // A cancel restores the button and still sends "map_cache_cleared", but shows no toast.
        if ("task_clear_cache".equals(tag)) {
            TextView clearCacheText = (TextView)findViewById(R.id.clearCacheButton);
            clearCacheText.setText(getString(R.string.layers_clear_cache));
            clearCacheText.setEnabled(true);
            clearCacheText.setTextColor(getResources().getColor(R.color.primary));

            Intent cacheCleared = new Intent("map_cache_cleared");
            LocalBroadcastManager.getInstance(this).sendBroadcast(cacheCleared);
        }
    }

    @Override
    public void onPositiveClick(String tag, String data1, String data2) {
        if ("dialog_confirm_clear_cache".equals(tag)) {

            final TextView clearCacheText = (TextView)findViewById(R.id.clearCacheButton);

            // A null subdirectory makes the task delete the whole tiles_cache directory. The tag
            // is the one that isAttached checks elsewhere.
            ClearCacheTask clearCacheTask = new ClearCacheTask(this, null);
            TaskFragment.getOrAdd(this, clearCacheTask, "task_clear_cache");

            clearCacheText.setEnabled(false);
            clearCacheText.setTextColor(getResources().getColor(R.color.secondaryText));
            clearCacheText.setText(getString(R.string.layers_clearing_cache));

        } else if ("dialog_continue_feature_db_download_no_wifi".equals(tag)) {
            FeaturesDbDownloadIntentService.start(this);
        } else if ("dialog_update_features_db".equals(tag)) {
            FeatureCategoriesFragment.startFeatureDbDownload(getSupportFragmentManager(), this);
        } else if ("dialog_nautical_maps_disclaimer".equals(tag)) {
            // data1 is read as a MapLayer JSON object. The acceptance time is stored before the
            // layer is selected, and the screen then closes.
            long timeStamp = new Date().getTime();

            try {
                JSONObject json = new JSONObject(data1);
                MapLayer layer = MapLayer.parseJson(json);

                CorePreferences.setLastNauticalMapsDisclaimerTime(this, timeStamp);

                selectLayer(this, layer);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        // Runs after onCreate, so the "show_feature_categories" extra overrides the page chosen
        // for the selected base map.
        super.onAttachedToWindow();
        if (getIntent().hasExtra("show_feature_categories")) {
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * Cancelling, declining or a neutral answer in any of these dialogs leaves the state
     * unchanged.
     */
    @Override
    public void onCancel2(String tag, String data1) {

    }

    @Override
    public void onNegativeClick(String tag, String data1) {
    }

    @Override
    public void onNeutralClick(String tag, String data1, String data2) {
    }

    /**
     * Parsed view of one map category. Every base map is kept, but an overlay is kept only if
     * isAvailableForOrganization accepts the given organization number.
     */
    protected static class MapGroup {
        ArrayList<MapLayer> baseMaps = new ArrayList<>();
        ArrayList<MapLayer> overlayMaps = new ArrayList<>();

        JSONObject json;
        String id;
        String name;

        public MapGroup(String organizationNumber, String rawJson) {
            try {
                // On a JSONException, the layers parsed before the failure stay in the lists.
                // optString gives "" for a missing id or name.
                json = new JSONObject(rawJson);

                id = json.optString("id");
                name = json.optString("name");

                JSONArray array = json.getJSONArray("maps");

                for (int i = 0; i < array.length(); i++) {
                    MapLayer layer = MapLayer.parseJson(array.getJSONObject(i));
                    if (layer.isOverlayType()) {
                        if (layer.isAvailableForOrganization(organizationNumber))
                            overlayMaps.add(layer);
                    } else {
                        baseMaps.add(layer);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Both getters return the internal lists themselves, not copies.
         */
        public List<MapLayer> getBaseMaps() {
            return baseMaps;
        }

        public List<MapLayer> getOverlayMaps() {
            return overlayMaps;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
