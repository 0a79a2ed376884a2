/*
 * Handles taps on icon markers: a single tap on a marker whose tag is a Cluster opens the feature
 * dialog for that cluster, and all other taps and every long press go unconsumed. A static
 * selected feature is shared by all instances. Clearing it through selectFeature also clears the
 * map configuration's selection and the stored selected-feature id when that id matches.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.database.features.FeatureItem;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.GeoUtils.Cluster;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;

public class MarkerGestureListener implements ItemizedIconOverlay.OnItemGestureListener {
    private static final String TAG = "g";

    private KsCoreMapView mapView;
    private Context context;
    /**
     * Static, so one selection is shared by every listener instance.
     */
    private static FeatureItem selectedFeature;

    public MarkerGestureListener(Context context, KsCoreMapView mapView) {
        this.mapView = mapView;
        this.context = context;
    }

    /**
     * A null feature clears the current selection. The stored preference is cleared only when it
     * refers to that same feature; a non-null feature simply replaces the selection.
     */
    public static void selectFeature(FeatureItem feature, Context context) {
         if (feature == null && selectedFeature != null) {
            if (TextUtils.equals(selectedFeature.id, CorePreferences.getSelectedFeatureId(context))) {
                CorePreferences.setSelectedFeatureId(context, null);
            }
            selectedFeature = null;
            MapManager.getConfig().clearSelection();
        } else {
            selectedFeature = feature;
        }
    }

    public boolean handleSingleTap(int index, Marker item) {
        // Every marker routed here is cast to IconMarker; its tag tells cluster markers apart from
        // the rest.
        IconMarker iconMarker = (IconMarker) item;
        Object icon = iconMarker.getTag();
        if (icon instanceof Cluster) {
            DialogUtils.showFeatureDialog(mapView.getContext(), (Cluster) icon);
            return true;
        }
        // Returning false lets the tap go on to the overlay's other handling.
        return false;
    }

    public boolean handleLongPress(int index, Marker item) {
        return false;
    }

    @Override
    public boolean onItemLongPress(int i, Object o) {
        return handleLongPress(i, (Marker) o);
    }

    @Override
    public boolean onItemSingleTapUp(int i, Object o) {
        return handleSingleTap(i, (Marker) o);
    }
}
