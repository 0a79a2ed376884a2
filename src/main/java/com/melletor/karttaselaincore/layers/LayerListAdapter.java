/*
 * Renders a flat list of LayerItem rows, mixing section titles and map layers. Each getView call
 * picks a layout by item type. For map rows it reads the current base map and overlays from
 * CorePreferences on every draw, so calling notifyDataSetChanged after a preference change is
 * enough to refresh the radio buttons and checkboxes. Base maps get a radio button and overlays
 * get a checkbox.
 */
package com.melletor.karttaselaincore.layers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;

import java.util.List;

public class LayerListAdapter extends ArrayAdapter<LayerItem> {
    private List<LayerItem> layers;
    private FragmentManager fragmentManager;

    private LayoutInflater inflater;

    /**
     * The same list is handed to ArrayAdapter and kept in layers, so the counts and positions
     * match the caller's list.
     */
    public LayerListAdapter(Context context, List<LayerItem> layers, FragmentManager fragmentManager) {
        super(context, 0, layers);
        this.fragmentManager = fragmentManager;
        this.layers = layers;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return layers.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayerItem item = layers.get(position);
        View view;

        // Any type other than Map falls through to the title layout.
        if (item.type.equals(LayerItem.ItemType.Map)) {
            MapLayer layer = item.map;

            view = inflater.inflate(R.layout.list_item_layer, null);

            // A Map item with a null layer still gets the inflated row, but its views are left
            // unfilled.
            if (layer != null) {
                TextView providerText = (TextView) view.findViewById(R.id.layer_provider_text);

                // Provider text is hidden only when it is null, while the description below is
                // hidden when it is null or empty.
                if (layer.providerText != null) {
                    providerText.setText(layer.providerText);
                    providerText.setVisibility(View.VISIBLE);
                } else {
                    providerText.setVisibility(View.GONE);
                }

                TextView titleText = (TextView) view.findViewById(R.id.layer_title_text);
                titleText.setText(layer.name);

                TextView descriptionText = (TextView) view.findViewById(R.id.layer_description_text);
                if (TextUtils.isEmpty(layer.description)) {
                    descriptionText.setVisibility(View.GONE);
                } else {
                    descriptionText.setVisibility(View.VISIBLE);
                    descriptionText.setText(layer.description);
                }
                RadioButton radioButton = (RadioButton) view.findViewById(R.id.layer_radiobutton);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.layer_checkbox);

                // Overlay rows use only the checkbox. It is checked when the stored overlay set
                // contains this layer, so the result depends on MapLayer equality.
                if (layer.isOverlayType()) {
                    checkBox.setChecked(CorePreferences.getMapOverlays(getContext()).contains(layer));

                    radioButton.setVisibility(View.GONE);
                    checkBox.setVisibility(View.VISIBLE);

                    // Overlays can only be toggled when they belong to the selected base map's category
                    checkBox.setEnabled(TextUtils.equals(CorePreferences.getMapType(getContext()).category, layer.category));
                } else {
                    // Base map rows use only the radio button, checked when this layer equals the
                    // stored map type. This makes at most the stored base map appear selected.
                    radioButton.setChecked(layer.equals(CorePreferences.getMapType(getContext())));

                    checkBox.setVisibility(View.GONE);
                    radioButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            view = inflater.inflate(R.layout.list_item_title, null);

            TextView textView = (TextView) view.findViewById(R.id.text);
            textView.setText(item.title);
        }

        return view;
    }
}
