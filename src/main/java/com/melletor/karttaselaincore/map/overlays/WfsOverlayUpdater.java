/*
 * Rebuilds the map's WFS overlays for the current viewport. Area layers get one GeometryOverlay
 * per feature, keyed by layer id and feature id and reused when already on the map; point items
 * and area features share one list that is clustered into a single marker overlay. The distance
 * threshold for clustering follows from the map's distance per pixel. The new set replaces
 * currentOverlays on the map inside a runWhenReady task, which removes every previous overlay and
 * adds every new one.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.wfs.MapFeatureStyle;
import com.melletor.karttaselaincore.wfs.WfsFeature;
import com.melletor.karttaselaincore.wfs.WfsFeatureCache;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WfsOverlayUpdater {

    private static final String TAG = "u";

    private Context context;
    private KsCoreMapView map;
    /**
     * Overlays currently placed on the map, keyed by layer/feature key plus "icons" for the marker
     * overlay; replaced wholesale when the swap task runs.
     */
    private Map<String,Overlay> currentOverlays = new HashMap<>();

    public WfsOverlayUpdater(Context context, KsCoreMapView map) {
        this.map = map;
        this.context = context;
    }

    /**
     * Update overlays and markers of WFS layers
     */
    public void updateWfsLayers() {

        // initial sync has to be done first
        if (!CorePreferences.isInitialSyncDone( context ))
            return;

        // if map has been shut down
        if (map == null)
            return;

        BoundingBox boundingBox = map.getBoundingBox();

        // bounding box is not initialized yet
        if (boundingBox == null)
            return;

        // The layers returned here are the ones this updater draws.
        List<MapLayer> mapLayers = CorePreferences.getHiddenOverlays( context );

        // no layers, remove previous overlays
        if (mapLayers.isEmpty()) {
            for (String k : currentOverlays.keySet()) {
                map.getOverlays().remove( currentOverlays.get( k ));
            }
            currentOverlays.clear();
            return;
        }

        final Map<String,Overlay> newOverlays = new HashMap<>();

        long startTime = System.currentTimeMillis();

        // diagonal distance of the bounding box per pixel of map width
        float p2d = (float) new LatLng(
                boundingBox.getLatSouth(),
                boundingBox.getLonWest()
        ).distanceTo(new LatLng(
                        boundingBox.getLatNorth(),
                        boundingBox.getLonEast())
        ) / map.getWidth();

        // Half the medium icon size in pixels turned into a distance; a 48 px icon at 2 per pixel
        // gives 96 / 2 × 2 = 48, used as the clustering threshold.
        double wfsMarkerSize =
                p2d * (context.getResources().
                        getDimension( R.dimen.icon_marker_size_medium ) / 2);

        List<GeoUtils.ClusterItem> allWfsItems = new ArrayList<>();

        for (MapLayer layer : mapLayers) {
            if (layer.type.equals( "wfs_area")) {
                // Below zoom 10 an area layer contributes neither polygons nor markers.
                if (map.getZoomLevel() >= 10) {
                    List<WfsFeature> features = WfsFeatureCache.
                            getInstance( context ).getFeatures( layer, boundingBox );
                    for (WfsFeature f : features) {
                        String uniqueKey = layer.mapId + "_poly_" + f.getFeatureId();

                        // Reusing the existing overlay object keeps its paints; the swap removes
                        // and re-adds it, so it is never on the map twice.
                        if (currentOverlays.get( uniqueKey ) == null) {
                            GeometryOverlay parsedPolygon = new GeometryOverlay(
                                f.getGeometry(),
                                f.createStrokePaint( context ),
                                f.createFillPaint( context ));

                            parsedPolygon.setOverlayIndex(9);
                            newOverlays.put( uniqueKey, parsedPolygon );
                        } else {
                            newOverlays.put( uniqueKey, currentOverlays.get( uniqueKey ));
                        }

                        // add a marker unless the feature has the sentinelA style
                        if (f.getItemId() != MapFeatureStyle.hiddenValue) {
                            allWfsItems.add( f );
                        }
                    }
                }
            }
            else if (layer.type.equals( "wfs_point")) {
                if (map.getZoomLevel() >= 10) {
                    allWfsItems.addAll( WfsFeatureCache.getInstance(context).
                            getFeatureItems( layer, boundingBox ));
                }
            }
        }

        // A new marker overlay is created on every update, even with no items, so the previous
        // "icons" overlay is always replaced.
        MarkerOverlay allWfsMarkers = new MarkerOverlay(context, null, 40 );
        newOverlays.put( "icons", allWfsMarkers );

        if (!allWfsItems.isEmpty()) {
            List<GeoUtils.Cluster> clusters = GeoUtils.clusterItems(allWfsItems, wfsMarkerSize);

            for (GeoUtils.Cluster cluster : clusters) {
                // A single item keeps its own icon at its position; a larger cluster gets the
                // cluster icon at its centroid labeled with the item count in white.
                if (cluster.items.size() == 1) {
                    // single icon at position
                    GeoUtils.ClusterItem item = cluster.items.get(0);
                    allWfsMarkers.addMarker(context, item.getPosition(),
                            item.getItemId(), null,  0, cluster, R.dimen.icon_marker_size_wfs_feature);
                } else if (cluster.items.size() > 1) {
                    // multiple, setup a cluster
                    allWfsMarkers.addMarker(context, cluster.getCentroid(),
                            R.drawable.ic_wfs_feature_cluster,
                            String.valueOf(cluster.items.size()),
                            Color.parseColor("#ffffff"), cluster, R.dimen.icon_marker_size_medium);
                }
            }
        }

        // Overlays are built now but swapped only when the map config is ready; the map check
        // inside guards against a shutdown in between.
        MapManager.getConfig().runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (map != null) {

                    // remove previous overlays
                    for (Overlay o : currentOverlays.values()) {
                        map.getOverlays().remove(o);
                    }
                    // add new overlays
                    for (Overlay o : newOverlays.values()) {
                        // Itemized overlays go through addItemizedOverlay, every other overlay
                        // through addOverlay.
                        if (o instanceof ItemizedIconOverlay) {
                            map.addItemizedOverlay((ItemizedIconOverlay) o);
                        } else {
                            map.addOverlay(o);
                        }
                    }

                    currentOverlays = newOverlays;
                }
            }
        });

        // Timing covers building the overlays only, not the deferred swap.
        Log.d(TAG,"WFS layer update task preparation took " + (System.currentTimeMillis() - startTime) + " ms.");
    }


}
