/*
 * Shows the feature categories listed in a JSON string passed in the fragment arguments, above a
 * header that offers to download or cancel a newer feature database. onCreateView parses the JSON,
 * inflates the header and registers a local broadcast receiver, and onViewCreated attaches the
 * header and fills the list. Status broadcasts from FeaturesDbDownloadIntentService refresh the
 * header, and once the shared download state reports finished the list is rebuilt so its counts
 * come from the new database. Tapping a row toggles whether that category is shown, stored in
 * CorePreferences, or asks for a download when the local database holds none of its features.
 * featuresJson must be parsed before refreshUpdateState or populateCategories runs.
 */
package com.melletor.karttaselaincore.features;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.features.FeatureDatabase;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.NetworkUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureCategoriesFragment extends ListFragment {

    /**
     * Rebuilt in place by populateCategories; list positions map to this list shifted by one
     * because the header takes position 0.
     */
    private List<FeatureCategory> categories = new ArrayList<>();
    private FeatureCategoryAdapter adapter;
    /**
     * Kept across view recreation: parseFeaturesJson parses the argument only while this is still
     * null.
     */
    private JSONObject featuresJson;

    private TextView providerText;

    /**
     * Set by refreshUpdateState and handed to each new adapter, so rows show "new items" hints
     * only while the local database is outdated.
     */
    private boolean updateNeeded;

    private View headerView;
    private View updateLayout;
    private ProgressBar updateProgress;
    private TextView updateText;
    private Button updateButton;
    private TextView updateErrorText;

    /**
     * Every status broadcast refreshes the header; a broadcast seen while the shared state is
     * finished also rebuilds the list with fresh local counts.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("features_db_download_status")) {
                refreshUpdateState();
                if (FeaturesDbDownloadIntentService.getState() != null
                        && FeaturesDbDownloadIntentService.getState().finished) {
                    populateCategories();
                }
            }
        }
    };

    /**
     * One entry of the "feature_categories" array; featuresCount is the server's total, which the
     * adapter compares with the local count.
     */
    public static class FeatureCategory {
        public String id;
        public String name;
        public String description;
        public int featuresCount;
        public String downloadUrl;

        public List<String> featureTypeIds = new ArrayList<>();

        /**
         * A missing id, name or feature_type_ids makes a getter throw, so this returns null and
         * callers must skip null results.
         */
        public static FeatureCategory fromJson(JSONObject json) {
            try {
                FeatureCategory result = new FeatureCategory();
                result.id = json.getString("id");
                result.name = json.getString("name");
                result.featuresCount = json.optInt("features_count");
                // isNull is true for both an absent key and JSON null, so either leaves
                // description null and the adapter hides it; optString alone would give an empty
                // string.
                if (json.isNull("description")) {
                    result.description = null;
                } else {
                    result.description = json.optString("description");
                }
                // optString yields an empty string when the key is absent.
                result.downloadUrl = json.optString("download_url");

                JSONArray featureTypeIds = json.getJSONArray("feature_type_ids");
                for (int j = 0; j < featureTypeIds.length(); j++) {
                    result.featureTypeIds.add(featureTypeIds.getString(j));
                }
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * A parse error is only logged and leaves featuresJson null.
     */
    public void parseFeaturesJson() {
        try {
            if (featuresJson == null) {
                featuresJson = new JSONObject(getArguments().getString("features_json"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before refreshUpdateState below, which reads server_version from the parsed
        // JSON.
        parseFeaturesJson();

        // Inflated without a parent because it is only attached to the ListView in onViewCreated,
        // once that view exists.
        headerView = inflater.inflate(R.layout.header_feature_categories, null, false);
        updateLayout = headerView.findViewById(R.id.update_feature_db_layout);
        updateProgress = (ProgressBar) headerView.findViewById(R.id.update_feature_db_progress);
        updateText = (TextView) headerView.findViewById(R.id.update_feature_db_text);
        updateButton = (Button) headerView.findViewById(R.id.update_feature_db_button);
        updateErrorText = (TextView) headerView.findViewById(R.id.update_feature_db_update_error_text);
        providerText = (TextView) headerView.findViewById(R.id.feature_category_provider_text);
        providerText.setClickable(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("features_db_download_status");
        // Unregistered in onDestroyView, so broadcasts reach the views only while they exist.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);

        refreshUpdateState();

        // ListFragment's default layout supplies the ListView that the header is added to.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On older platform versions addHeaderView throws if an adapter is already set, so any
        // adapter is cleared first.
        setListAdapter(null);
        // The header is not selectable but still occupies position 0, which onListItemClick
        // accounts for.
        getListView().addHeaderView(headerView, null, false);

        populateCategories();
    }

    /**
     * Recomputes updateNeeded and puts the header into one of three states: hidden, update
     * offered, or download running with a cancel button.
     */
    private void refreshUpdateState() {
        int serverVersion = featuresJson.optInt("server_version");
        Pair latestDb = StorageFolders.findLatestFeaturesDb(getContext());
        FeaturesDbDownloadIntentService.DownloadState state = FeaturesDbDownloadIntentService.getState();

        // An update is needed when no database is found, when latestDb.second is below server_version,
        // or when the database has no updated date.
        updateNeeded = latestDb == null || ((Integer) latestDb.second).intValue() < serverVersion
                || FeatureDatabase.getInstance(getContext()).getUpdatedDate() == null;
        if (updateNeeded) {
            updateLayout.setVisibility(View.VISIBLE);
            if (FeaturesDbDownloadIntentService.isRunning()) {
                // A hidden progress bar means this is the first refresh since the download began,
                // so the list scrolls to the top only once rather than on every progress
                // broadcast.
                if (updateProgress.getVisibility() == View.GONE) {
                    //make sure updateLayout is visible
                    getListView().setSelection(0);
                }
                updateProgress.setVisibility(View.VISIBLE);
                updateText.setText(getText(R.string.feature_gategory_list_updating));
                updateButton.setText(R.string.cancel);
                // The click listener is replaced on each refresh so the button always acts on the
                // current state.
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeaturesDbDownloadIntentService.cancel(getContext());
                    }
                });
                // max and progress come from the service's progress listener, refreshed at most
                // every 300 ms.
                if (state != null) {
                    updateProgress.setMax(state.max);
                    updateProgress.setProgress(state.progress);
                }
            } else {
                updateProgress.setVisibility(View.GONE);
                updateText.setText(getText(R.string.feature_gategory_list_update_available));
                updateButton.setText(R.string.feature_gategory_list_update_feature_data);
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeatureCategoriesFragment.startFeatureDbDownload(getFragmentManager(), getContext());
                    }
                });
            }

            // The error stays in the shared state after the download ends, so it keeps showing
            // until start replaces that state.
            if (state != null && state.error != null) {
                updateErrorText.setVisibility(View.VISIBLE);
                updateErrorText.setText(getString(R.string.features_download_failed) + " " + state.error);
            } else {
                updateErrorText.setVisibility(View.GONE);
            }
        } else {
            updateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without a network connection a dialog is shown under the tag
     * "dialog_continue_feature_db_download_no_wifi" instead of starting the service.
     */
    public static void startFeatureDbDownload(FragmentManager fm, Context context) {
        if (!NetworkUtils.isNetworkConnected(context)) {
            //show dialog
            AlertDialogFragment.showDialog(fm, "dialog_continue_feature_db_download_no_wifi",
                    context.getString(R.string.feature_gategory_continue_download_no_wifi),
                    context.getString(R.string.download_without_wifi),
                    context.getString(R.string.back));
        } else {
            //start download
            FeaturesDbDownloadIntentService.start(context);
        }
    }

    /**
     * Rebuilds the category list and provider text from featuresJson, then sets a new adapter
     * carrying the current updateNeeded.
     */
    private void populateCategories() {
        categories.clear();

        try {
            JSONArray featureCategoriesArray = featuresJson.getJSONArray("feature_categories");
            for (int i = 0; i < featureCategoriesArray.length(); i++) {
                // Malformed entries come back null and are dropped, so list indices can differ
                // from JSON array indices.
                FeatureCategory category = FeatureCategory.fromJson(featureCategoriesArray.getJSONObject(i));
                if (category != null) {
                    categories.add(category);
                }
            }

            String providerTextResult = "";
            // optString gives an empty string for a missing key.
            String providerStr = featuresJson.optString("provider_text");
            if (providerStr != null) {
                providerTextResult += providerStr;
            }

            String updatedDateStr = FeatureDatabase.getInstance(getContext()).getUpdatedDate();
            if (!TextUtils.isEmpty(updatedDateStr)) {
                // java.sql.Date.valueOf takes a year-month-day string, which the format below
                // prints as month/year.
                Date updatedDate = Date.valueOf(updatedDateStr);
                if (updatedDate != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yyyy");
                    providerTextResult += "\n\n"
                            + String.format(getString(R.string.feature_category_list_updated_date),
                            dateFormat.format(updatedDate));
                }
            }

            // Set inside the try, so a missing "feature_categories" array leaves the provider text
            // unchanged.
            providerText.setText(providerTextResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even after a JSON error, so the list can end up partial or empty.
        adapter = new FeatureCategoryAdapter(
                getContext(),
                categories,
                getFragmentManager(),
                updateNeeded);

        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statusReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position 0 is the header view
        FeatureCategory clickedCategory = categories.get(position - 1);
        // A positive local count makes the tap toggle visibility, and hiding also clears the
        // selected feature id. With no local features but a positive server count, a download
        // prompt appears. When both counts are zero the tap does nothing.
        int featuresCount = FeatureDatabase.getInstance(getContext())
                .countByProviderTypes(clickedCategory.featureTypeIds);

        if (featuresCount > 0) {
            Set<String> shownCategories = CorePreferences.getShownFeatureCategories(getContext());

            if (shownCategories.contains(clickedCategory.id)) {
                CorePreferences.setFeatureCategoryShown(getContext(), clickedCategory.id, false);
                CorePreferences.setSelectedFeatureId(getContext(), null);
            } else {
                CorePreferences.setFeatureCategoryShown(getContext(), clickedCategory.id, true);
            }

            // Rows reread the shown set from preferences when rebound, so this updates the
            // checkboxes.
            adapter.notifyDataSetChanged();
        } else if (clickedCategory.featuresCount > 0) {
            //prompt user to download features DB
            AlertDialogFragment.showDialog(getFragmentManager(), "dialog_update_features_db",
                    getString(R.string.feature_gategory_update_query),
                    getString(R.string.feature_gategory_list_update_feature_data),
                    getString(R.string.back));
        }
    }
}
