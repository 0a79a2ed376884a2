/*
 * Extends the projected map view with the app's overlays, its own event handling, a center marker
 * and tile tinting. The constructor builds the overlay helpers around this view. It registers an
 * internal listener whose tap and long-press handlers update selection and navigation preferences,
 * then forward each event to any listener set later through setMapViewListener. The center marker
 * is switched active on every invalidate from creation and editing preferences. Unless location
 * tracking is on, the marker and the child views are hidden while the map animates. Orientation
 * changes can be eased in steps posted on a Handler, and tiles get a color filter when the lighten
 * preference is on.
 */
package com.melletor.karttaselaincore.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.map.overlays.CenterMarkerOverlay;
import com.melletor.karttaselaincore.map.overlays.MapOverlayManager;
import com.melletor.karttaselaincore.map.overlays.StorageMarkerManager;
import com.melletor.karttaselaincore.map.overlays.OverlayRenderer;
import com.melletor.karttaselaincore.map.overlays.RouteManager;
import com.melletor.karttaselaincore.map.overlays.TrackOverlay;
import com.melletor.karttaselaincore.map.overlays.WfsOverlayUpdater;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.MapTileLayerBase;
import com.melletor.karttaselaincore.map.tilelayer.SourceTileLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.MapViewListener;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;

import java.util.Map;

public class KsCoreMapView extends ProjectedMapView {
    public String getSubscriptionToken() {
        return subscriptionToken;
    }
    /**
     * Token chosen by MapManager from the free-use and subscription tokens; stored here for other
     * code to read through the getter.
     */
    String subscriptionToken;
    MapOverlayManager annotationOverlay;
    TrackOverlay trackOverlay;
    StorageMarkerManager markerOverlay;
    WfsOverlayUpdater locationOverlay;
    RouteManager machineRouteOverlay;
    OverlayRenderer waypointOverlay;
    MapViewListener listener;
    /**
     * The animator reads this target on every step, so a new call to setMapOrientationSmooth
     * redirects a running animation.
     */
    float targetOrientation;
    private CenterMarkerOverlay centerOverlay;

    public KsCoreMapView(Context context, String tileSource, final int tileSize, String subscriptionToken, IProjectionMath projectionMath) {
        super(context, tileSize, null, tileSource, null, null, projectionMath);
        this.subscriptionToken = subscriptionToken;

        // Each overlay helper is handed this view; the refresh and clear methods below call into
        // them.
        annotationOverlay = new MapOverlayManager(context, this);
        trackOverlay = new TrackOverlay(context, this);
        waypointOverlay = new OverlayRenderer(context, this);
        markerOverlay = new StorageMarkerManager(context, this);
        locationOverlay = new WfsOverlayUpdater(context, this);
        machineRouteOverlay = new RouteManager(context, this);

        // Registered through super because this class overrides setMapViewListener to only store
        // the outside listener; each callback forwards to that listener when one is set.
        super.setMapViewListener(new MapViewListener() {
            @Override
            public void onShowMarker(MapView mapView, Marker marker) {
                if (listener != null) {
                    listener.onShowMarker(mapView, marker);
                }
            }

            @Override
            public void onHideMarker(MapView mapView, Marker marker) {
                if (listener != null) {
                    listener.onHideMarker(mapView, marker);
                }
            }

            @Override
            public void onTapMarker(MapView mapView, Marker marker) {
                if (listener != null) {
                    listener.onTapMarker(mapView, marker);
                }
            }

            @Override
            public void onLongPressMarker(MapView mapView, Marker marker) {
                if (listener != null) {
                    listener.onLongPressMarker(mapView, marker);
                }
            }

            @Override
            public void onTapMap(MapView mapView, ILatLng loc) {
                // A tap while creating an annotation only ends the creation mode
                if (CorePreferences.isCreatingAnnotation(getContext())) {
                    CorePreferences.setCreatingAnnotation(getContext(), false);
                } else if (MapManager.isStarted()) {
                    CorePreferences.setSelectedMarkerId(getContext(), null);
                    clearAnnotations();
                }
                // Whichever branch ran, the quick navigation point, the navigated features and the
                // selected location and track are all cleared before the event is forwarded.
                CorePreferences.setQuickNavigationLocation(getContext(), null);
                CorePreferences.setNavigatedFeatureIds(getContext(), null);
                MapOverlayManager.setSelectedLocation(null, null);
                TrackOverlay.setSelected(null, mapView.getContext());

                if (listener != null) {
                    listener.onTapMap(mapView, loc);
                }

                // Other components learn of the tap through a local broadcast carrying the tapped
                // point; the cast requires the point to be Parcelable.
                Intent intent = new Intent("broadcast_map_tapped");
                intent.putExtra("location", (Parcelable) loc);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            @Override
            public void onLongPressMap(MapView mapView, ILatLng loc) {
                // A long press sets the quick navigation point only while no editing is active;
                // the point must be a LatLng for the cast.
                if (CorePreferences.isNoActiveEditing(getContext())) {
                    CorePreferences.setQuickNavigationLocation(getContext(), (LatLng) loc);
                }

                if (listener != null) {
                    listener.onLongPressMap(mapView, loc);
                }
            }
        });

        // The center marker overlay is added once here; invalidate and updateChildVisibility later
        // change its state.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_center);
        centerOverlay = new CenterMarkerOverlay(getContext(), bitmap);
        getOverlays().add(centerOverlay);
    }

    // Despite its name, this lets the overlays' receivers go; the map screen calls it when it is
    // done with this view.
    public void refreshAnnotations() {
        annotationOverlay.unregisterReceiver();
        machineRouteOverlay.unregisterReceiver();
    }

    public void refreshMarkers() {
        // the places and trackers are read from the sync database, there once a sync has brought it
        if (SyncDatabase.getInstance(getContext()).isDatabaseFile()) {
            annotationOverlay.refreshMarkers();
        }
    }

    public void refreshTrackOverlays() {
        waypointOverlay.updateOverlays();
        markerOverlay.refresh();
        locationOverlay.updateWfsLayers();
        machineRouteOverlay.refreshRoutes();
    }

    public void clearAnnotations() {
        annotationOverlay.clearSelection();
    }

    @Override
    protected MapTileLayerBase getDefaultTileProvider(Context context, String tileSource, MapView mapView) {
        // Tiles from the default source go through the tinting layer below.
        return new TintedTileLayer(context, tileSource, mapView);
    }

    @Override
    protected void setIsAnimating(boolean animating) {
        // Every animation start and end re-applies the visibility of the center marker and the
        // child views.
        super.setIsAnimating(animating);
        updateChildVisibility();
    }

    public void updateChildVisibility() {
        // With location tracking on, the marker and children keep whatever visibility they had;
        // otherwise both are hidden while animating and shown when it stops.
        if (!CorePreferences.isTrackLocationEnabled(getContext())) {
            centerOverlay.setVisible(!isAnimating());
            for (int i = 0; i < getChildCount(); i++) {
                if (isAnimating()) {
                    getChildAt(i).setVisibility(View.GONE);
                } else {
                    getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }
    @Override
    public void setMapViewListener(MapViewListener listener) {
        // The internal listener stays registered and forwards events to this one
        this.listener = listener;
    }

    /**
     * Non-null while an orientation animation runs, which lets setMapOrientationSmooth start only
     * one animator at a time.
     */
    private Handler handler;
    private Runnable orientationAnimator = new Runnable() {
        @Override
        public void run() {
            // The difference is wrapped into -180..180 to turn the short way: from 350° to a
            // target of 10°, the raw difference of -340 becomes +20.
            float diff = targetOrientation - getMapOrientation();
            if (diff < -180) {
                diff += 360;
            } else if (diff > 180) {
                diff -= 360;
            }
            // Within 0.1° of the target, or with auto-rotation off, the target is set directly and
            // the animator stops; otherwise each step covers a fifth of the remaining angle, every
            // 30 ms.
            if (Math.abs(diff) < 0.1f || !CorePreferences.isMapAutoRotationEnabled(getContext())) {
                setMapOrientation(targetOrientation);
                handler = null;
                return;
            }
            setMapOrientation(getMapOrientation() + diff / 5);
            handler.postDelayed(this, 30);
        }
    };
    /**
     * The Handler binds to the calling thread's Looper, so this must be called on a thread that
     * has one; while an animation runs, only the target changes.
     */
    public void setMapOrientationSmooth(float orientation) {
        targetOrientation = orientation;
        if (handler == null) {
            handler = new Handler();
            handler.post(orientationAnimator);
        }
    }

    public boolean isWithinBounds(LatLng point) {
        // A tile source without bounds, or a null point, counts as within bounds.
        if (getTileProvider().getBoundingBox() == null || point == null) {
            return true;
        }
        return getTileProvider().getBoundingBox().contains(point);
    }

    @Override
    public void invalidate() {
        // The marker's active state is recomputed from the creation and editing flags on every
        // invalidate, so a changed flag shows after the next redraw.
        if (CorePreferences.isCreatingAnnotation(getContext()) || CorePreferences.isMapFeedbackCreating(getContext()) ||
                AppSettings.hasCreatingStorage(getContext()) || AppSettings.getEditedGeometryId(getContext()) != null) {
            centerOverlay.setActive(true);
        } else {
            centerOverlay.setActive(false);
        }
        super.invalidate();
    }

    public void refreshCenterOverlay() {
        centerOverlay.refresh();
    }

    public Map<String, Integer> getMachineRouteColorMap() {
        return machineRouteOverlay.getColorAssignments();
    }

    /**
     * Default tile layer that applies a color filter to each tile it returns while the lighten-map
     * preference is on; the preference is read for every tile.
     */
    private static class TintedTileLayer extends SourceTileLayer {
        Context context;

        public TintedTileLayer(Context context, String tileSource, MapView aMapView) {
            super(context, null, tileSource, aMapView);
            this.context = context;
        }

        @Override
        public Drawable getMapTile(MapTile aTile, boolean forceVectorTiles) {
            Drawable tile = super.getMapTile(aTile, forceVectorTiles);
            if (tile != null) {
                if (CorePreferences.isLightenMapEnabled(context)) {
                    tile.setColorFilter(new PorterDuffColorFilter(0x96ffffff, PorterDuff.Mode.SRC_OVER));
                }
            }
            return tile;
        }
    }
}
