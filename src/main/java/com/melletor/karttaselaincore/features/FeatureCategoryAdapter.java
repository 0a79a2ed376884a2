/*
 * Binds each category row: name, optional description, a checkbox with the local feature count and
 * shown state, and a hint of how many more features the server has. Local counts come from
 * FeatureDatabase and shown state from CorePreferences each time a row is bound, so
 * notifyDataSetChanged picks up preference changes the fragment makes.
 */
package com.melletor.karttaselaincore.features;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.features.FeatureDatabase;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.util.List;
import java.util.Set;

public class FeatureCategoryAdapter extends ArrayAdapter<FeatureCategoriesFragment.FeatureCategory> {

    private boolean showUpdateHints;

    /**
     * fragmentManager is not kept; resource id 0 is passed because getView inflates its own
     * layout.
     */
    public FeatureCategoryAdapter(Context context, List<FeatureCategoriesFragment.FeatureCategory> categories,
                                  FragmentManager fragmentManager, boolean showUpdateHints) {
        super(context, 0, categories);
        this.showUpdateHints = showUpdateHints;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeatureCategoriesFragment.FeatureCategory category = getItem(position);
        if (category != null) {
            // Rows are recycled, so each branch below sets both text and visibility to clear what
            // a previous category left.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_feature_category, null);
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.feature_category_title_text);
            titleText.setText(category.name);

            TextView descriptionText = (TextView) convertView.findViewById(R.id.feature_category_description_text);
            if (category.description != null) {
                descriptionText.setText(category.description);
                descriptionText.setVisibility(View.VISIBLE);
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // Queried on every bind, so scrolling triggers a database count per row shown.
            int featuresCount = FeatureDatabase.getInstance(getContext())
                    .countByProviderTypes(getItem(position).featureTypeIds);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.feature_category_checkbox);
            Set<String> shownCategories = CorePreferences.getShownFeatureCategories(getContext());
            // A category with no local features is shown unchecked and disabled, whatever the
            // preferences say.
            if (featuresCount == 0) {
                checkBox.setChecked(false);
                checkBox.setEnabled(false);
                checkBox.setText(R.string.feature_gategory_list_no_items);
            } else {
                checkBox.setEnabled(true);
                checkBox.setText(String.format(getContext().getString(R.string.feature_gategory_list_x_items), featuresCount));
                checkBox.setChecked(shownCategories.contains(category.id));
            }

            // Example: server count 120 and local count 100 give 20, shown only while
            // showUpdateHints is true; zero or negative values hide the hint.
            int additionalAvailable = category.featuresCount - featuresCount;
            TextView updateNeededText = (TextView) convertView.findViewById(R.id.feature_category_download_needed);
            if (showUpdateHints && additionalAvailable > 0) {
                updateNeededText.setVisibility(View.VISIBLE);
                updateNeededText.setText(String.format(getContext().getString(R.string.feature_gategory_list_new_items_available), additionalAvailable));
            } else {
                updateNeededText.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
