/*
 * Keeps one map overlay of storage and worksite markers, and only for the special machine type.
 * refresh either removes the overlay, while a storage is being created or markers are hidden, or
 * rebuilds it. To rebuild, it searches storage amounts with the user's exclude filters, fetches
 * the matching geometries, adds one icon marker per feature, then swaps the new overlay in once
 * the map is ready. The overlay reference is static, so a refresh from any instance replaces the
 * overlay added by the last one. Taps on delivery markers are consumed and broadcast locally with
 * their vkoodi and pvt values.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StorageMarkerManager {
    private static final String TAG = "h";

    private KsCoreMapView mapView;
    private Context context;
    /**
     * Static, so every manager instance sees and replaces the same overlay.
     */
    private static MarkerOverlay storageOverlay;

    public StorageMarkerManager(Context context, KsCoreMapView mapView) {
        this.mapView = mapView;
        this.context = context;
    }

    /**
     * The database queries run on the calling thread; only the change to the map's overlay list is
     * deferred through runWhenReady.
     */
    public void refresh() {
        if (!AppSettings.isSpecialMachineType(context)) {
            return;
        }

        // Removal also clears the static reference, so the next rebuild does not try to remove it
        // again.
        if (AppSettings.getCreatingStorage(context) != null || !AppSettings.showStorageMarkers(context)) {
            MapManager.getConfig().runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (storageOverlay != null) {
                        mapView.getOverlays().remove(storageOverlay);
                        storageOverlay = null;
                    }
                }
            });
        } else {
            List<MapFeature> features = queryFeatures(context);

            final MarkerOverlay markerOverlay = new MarkerOverlay(context, new ItemizedIconOverlay.OnItemGestureListener() {
                @Override
                public boolean onItemLongPress(int index, Object item) {
                    return handleLongPress(index, (Marker) item);
                }

                @Override
                public boolean onItemSingleTapUp(int index, Object item) {
                    return handleSingleTap(index, (Marker) item);
                }

                public boolean handleSingleTap(int index, Marker item) {

                    IconMarker iconMarker = (IconMarker) item;
                    // Consumed taps are on markers tagged with a Delivery, or whose string tag
                    // equals the text form of 200, 211 or 212, matching the featureType key set
                    // below. Only a Delivery produces a broadcast.
                    if (iconMarker.getTag() != null && (
                            iconMarker.getTag() instanceof Delivery ||
                            iconMarker.getTag().equals(Integer.toString(200)) ||
                            iconMarker.getTag().equals(Integer.toString(211)) ||
                            iconMarker.getTag().equals(Integer.toString(212)))) {
                        broadcastStorageTapped(iconMarker.getTag() instanceof Delivery ?
                                (Delivery)iconMarker.getTag(): null);
                        return true;
                    }
                    return false;
                }

                public boolean handleLongPress(int index, Marker item) {
                    return false;
                }
            }, 40);

            for (MapFeature feature : features) {

                Delivery delivery = null;
                Geometry geometry = feature.getGeometry();

                // Features without geometry get no marker.
                if (geometry == null)
                    continue;

                // Storage-type features look up their delivery by reference and source; when one
                // is found, the icon reflects its state.
                if(feature.isStorageType()) {
                    SyncDatabase syncDatabase = SyncDatabase.getInstance(context);
                    delivery = syncDatabase.getStorage(feature.reference, feature.source);
                }

                int image;
                if(delivery == null)
                    image = feature.getIconResId();
                else
                    image = feature.getIconResIdByState(delivery);

                // An icon id of -1 means the feature gets no marker.
                if (image != -1) {

                    Coordinate coordinate = geometry.getCoordinate();

                    if (coordinate != null) {
                        // The JTS coordinate's y is used as latitude and its x as longitude.
                        LatLng point = new LatLng(
                                coordinate.y,
                                coordinate.x
                        );

                        // When there is no delivery, the feature type string becomes the marker
                        // tag, which handleSingleTap compares against.
                        String additionalKey = Integer.toString(feature.featureType);
                        // Anchor is 1.0 for non-storage features, and for storage features that
                        // have a reference, a source and a delivery; other storage features use
                        // 0.5.
                        double anchor = !feature.isStorageType() ||
                                (!TextUtils.isEmpty(feature.reference) &&
                                        !TextUtils.isEmpty(feature.source) &&
                                        delivery != null)
                                ? 1.0 : 0.5;

                        // The tag is the delivery or the type string; markers with a delivery use
                        // the large icon size and the rest the medium size.
                        markerOverlay.addMarker(context,
                                point,
                                image,
                                null,
                                -1,
                                delivery!= null ? delivery : additionalKey,
                                delivery != null ? R.dimen.icon_marker_size_large :
                                        R.dimen.icon_marker_size_medium,
                                anchor);
                    }

                }
            }

            // Runs once the map is ready: the previous overlay is removed before the new one is
            // added and recorded, so only one storage overlay stays on the map.
            MapManager.getConfig().runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (mapView != null) {
                        mapView.getOverlays().remove(storageOverlay);
                        mapView.addItemizedOverlay(markerOverlay);
                        storageOverlay = markerOverlay;
                    }
                }
            });
        }
    }

    /**
     * Two steps: the filtered storage search results pick out which worksite geometries are
     * loaded.
     */
    private List<MapFeature> queryFeatures(Context context) {
        return SyncDatabase.getInstance(context).getWorksiteGeometriesForStorages(querySearchResults(context));
    }

    /**
     * Each exclude filter and the show-completed flag come from app settings, and the search is
     * scoped to the configured resource id.
     */
    private static ArrayList<StorageAmountsSearchResult> querySearchResults(Context context) {
        Set<String> categories = AppSettings.getPtlExcludeFilters(context);
        Set<String> cTypes = AppSettings.getCustomerExcludeFilters(context);
        Set<String> transfers = AppSettings.getTransferClassesExcludeFilters(context);
        Set<String> deliveries = AppSettings.getDeliveryDestinationsExcludeFilters(context);
        boolean showAll = AppSettings.isShowCompletedFilter(context);

        SyncDatabase db = SyncDatabase.getInstance(context);
        int pvt = AppSettings.getResourceId(context);
        ArrayList<StorageAmountsSearchResult> list = db.searchStorageAmounts(
                pvt,
                categories,
                cTypes,
                transfers,
                deliveries,
                AppSettings.getStorageTextFilter(context),
                null,
                null,
                showAll);

        return list;
    }

    /**
     * Only a Delivery is broadcast; a null delivery sends nothing.
     */
    private void broadcastStorageTapped(Delivery delivery) {
        if (delivery != null) {
            Intent intent = new Intent("broadcast_storage_icon_tapped");
            intent.putExtra("vkoodi", delivery.vKoodi);
            intent.putExtra("pvt", delivery.pvt);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
