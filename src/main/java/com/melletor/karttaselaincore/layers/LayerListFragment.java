/*
 * Shows the layers of one map group as a list with section titles. A MapGroup is built from the
 * "mapGroup" argument JSON and the organization number, then flattened into a base-maps section
 * and an overlays section for LayerListAdapter. A click on an overlay toggles it in
 * CorePreferences. A click on a base map selects it through LayersActivity.selectLayer. Nautical
 * layers first require a disclaimer that is valid for two days. A local "map_type_changed"
 * broadcast redraws the rows so their checked states follow the preferences.
 */
package com.melletor.karttaselaincore.layers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LayerListFragment extends ListFragment {
    /**
     * Built at most once by loadMapGroup and then reused by every onCreateView.
     */
    private LayersActivity.MapGroup mapGroup;
    private List<LayerItem> items;
    private LayerListAdapter adapter;

    /**
     * Both selectLayer and notifyMapTypeChanged send this action, so selecting a base map or
     * toggling an overlay in any tab redraws this list.
     */
    private BroadcastReceiver mapTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("map_type_changed")) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("map_type_changed");
        // Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
        // fragment.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mapTypeReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mapTypeReceiver);
    }

    /**
     * Does nothing while no view has been created yet.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Called by the pager adapter right after the arguments are set, and again from onCreateView.
     * The null check keeps the first MapGroup.
     */
    public void loadMapGroup() {
        if (mapGroup == null) {
            mapGroup = new LayersActivity.MapGroup(
                    CorePreferences.getOrganizationCertificationNumber(getContext()),
                    getArguments().getString("mapGroup"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadMapGroup();

        List<MapLayer> maps = mapGroup.getBaseMaps();
        List<MapLayer> overlays = mapGroup.getOverlayMaps();

        // Rebuilt on every view creation. Click positions index into this same list, so they line
        // up with the adapter rows.
        items = new ArrayList<>();

        // A section with no layers is left out together with its title. For example, a group with
        // no overlays shows only the base-maps title and its layers.
        if (!maps.isEmpty()) {
            items.add(new LayerItem(getString(R.string.layer_list_base_maps_title)));
            for (MapLayer layer : maps) {
                items.add(new LayerItem(layer));
            }
        }

        if (!overlays.isEmpty()) {
            items.add(new LayerItem(getString(R.string.layer_list_overlays_title)));
            for (MapLayer layer : overlays) {
                items.add(new LayerItem(layer));
            }
        }

        adapter = new LayerListAdapter(getContext(), items, getFragmentManager());
        setListAdapter(adapter);
        refresh();

        // The list layout comes from ListFragment's default view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MapLayer layer = items.get(position).map;
        // Title rows carry no layer, so clicks on them are ignored.
        if (layer == null)
            return;

        // As the adapter's disabled checkbox shows, an overlay of another category than the
        // selected base map's can't be toggled.
        if (layer.isOverlayType() && !TextUtils.equals(CorePreferences.getMapType(getContext()).category, layer.category))
            return;

        if (layer.isNautical()) {
            long timeStamp = new Date().getTime();

            // The disclaimer is shown again when two days have passed since it was accepted
            long currentStamp = CorePreferences.getLastNauticalMapsDisclaimerTime(getContext());
            // -1 means the disclaimer was never accepted. Two days is 1000*60*60*24*2 =
            // 172,800,000 ms, so an acceptance 50 hours ago (180,000,000 ms) shows the dialog
            // again.
            if (currentStamp == -1 || (timeStamp - currentStamp) > (1000l * 60 * 60 * 24 * 2)) {
                // The selection stops here. The layer's JSON goes with the dialog, and the
                // activity selects the layer once the disclaimer is accepted.
                DialogUtils.showNauticalMapsDisclaimer(getFragmentManager(), getContext(), layer.getRawJson().toString());
                return;
            }
        }

        // Overlays toggle in the stored set and only trigger a redraw broadcast. Base maps replace
        // the stored map type through selectLayer.
        if (layer.isOverlayType()) {
            if (CorePreferences.getMapOverlays(getContext()).contains(layer)) {
                CorePreferences.removeMapOverlay(getContext(), layer);
            } else {
                CorePreferences.addMapOverlay(getContext(), layer);
            }
            LayersActivity.notifyMapTypeChanged(getContext());
        } else {
            LayersActivity.selectLayer(getContext(), layer);
        }
    }
}
