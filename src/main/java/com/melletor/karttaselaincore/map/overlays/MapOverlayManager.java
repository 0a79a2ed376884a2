/*
 * Keeps the map's marker overlay and route overlay in step with stored preferences and the sync
 * database. refreshMarkers reads the shown annotation and tracker ids, loads their rows and
 * unmarks ids that have no row. It passes routes to updateRoutes, then diffs the overlay's markers
 * against the loaded items by identity and timestamp inside runWhenReady. A local broadcast
 * receiver and a preference listener, both registered in the constructor, trigger these refreshes
 * and the route label updates. The selected address is static, so it is shared by every instance
 * and drawn as an extra marker on the next refresh.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.Route;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for updating all overlays on the map at once.
 */
public class MapOverlayManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "o";

    private KsCoreMapView map;
    private Context context;

    /**
     * Static so that setSelectedLocation needs no instance. Holds the place name and position that
     * each refresh draws as an AddressMarker.
     */
    private static Pair<String, LatLng> selectedLocation;
    private Marker selectedMarker;
    private Marker coordinateMarker;

    private MarkerOverlay2 markerOverlay;
    private RouteOverlay routeOverlay;

    /**
     * A marker_added broadcast rebuilds every marker. A broadcast_marker_selected broadcast moves
     * the map to the LatLng in its location extra.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("marker_added")) {
                refreshMarkers();
            } else if (intent.getAction().equals("broadcast_marker_selected")) {
                LatLng location = intent.getParcelableExtra("location");
                MapManager.getConfig().moveToLocation(location, null);
            }
        }
    };

    
    /**
     * The receiver and the preference listener are live as soon as the constructor returns, before
     * any overlay exists. refreshRouteLabel and the refresh runnable both handle the overlays
     * being absent.
     */
    public MapOverlayManager(Context context, KsCoreMapView map) {
        this.map = map;
        this.context = context;
        registerReceiver(this.context);
        CorePreferences.registerPreferenceListener(this.context, this);
    }

    /**
     * Removes the receiver from the same application-context LocalBroadcastManager that
     * registerReceiver used. The preference listener is left registered.
     */
    public void unregisterReceiver() {
        if (this.context != null && this.receiver != null) {
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this.receiver);
        }
    }

    /**
     * When both values are given, the pair is stored without a redraw and appears on the next
     * refreshMarkers. A null for either clears it, and only when something was selected does it
     * ask the map config to refresh overlays.
     */
    public static void setSelectedLocation(String placeName, LatLng location) {
        if (placeName != null && location != null) {
            selectedLocation = new Pair<>(placeName, location);
        } else if (selectedLocation != null) {
            selectedLocation = null;
            MapManager.getConfig().refreshOverlays();
        } else {
            selectedLocation = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is ignored so the equals calls below cannot fail.
        if (key == null) return;
        // A change to the selected marker or to the recorded route only re-applies the route
        // selection. A change to the shown id set passes the new set on to RouteRecorder.
        if (key.equals("selected_marker_id") || key.equals("recorded_route_local_id")) {
            refreshRouteLabel();
        } else if (key.equals("shown_annotation_ids")) {
            RouteRecorder.getInstance().onRouteIdsChanged(CorePreferences.getShownAnnotationIds(context));
        }
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("marker_added");
        filter.addAction("broadcast_marker_selected");
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    /**
     * Database and preference reads happen on the calling thread; only overlay changes are
     * deferred to runWhenReady. items, routes and trackers are final so the runnable can read them
     * later.
     */
    public void refreshMarkers() {
        Set<String> shownAnnotationIds = CorePreferences.getShownAnnotationIds(this.context);

        final Map<String, SyncItem> items = new HashMap<String, SyncItem>();
        final Set<Route> routes = new HashSet<Route>();

        final String recordedRouteId = CorePreferences.getRecordedRouteLocalId(this.context);
        // The recorded route's id joins the set so its row is fetched as a marker too. Its Route
        // comes from RouteRecorder's current route, not from that row.
        if (recordedRouteId != null) {
            shownAnnotationIds.add(recordedRouteId);
            routes.add(RouteRecorder.getInstance().getCurrentRoute(this.context));
        }


        /* Queries are limited by the number of input parameters so we will make multiple selects*/
        Set<SyncItem> annotations = new HashSet<SyncItem>();
        // Ids are sent in batches of 500: a full batch is queried and cleared, and the remainder
        // goes in the last call. For example, 1203 ids give calls of 500, 500 and 203, and exactly
        // 1000 ids end with a call on an empty set.
        Set<String> subSet = new HashSet<String>();
        for (String id : shownAnnotationIds) {
            subSet.add(id);
            if (subSet.size() == 500) {
                annotations.addAll(SyncDatabase2.getInstance(this.context).getAnnotations(subSet, true));
                subSet.clear();
            }
        }
        annotations.addAll(SyncDatabase2.getInstance(this.context).getAnnotations(subSet, true));

        for (SyncItem item : annotations) {
            if (item != null) {
                items.put(item.id, item);
                // Every other route row is converted here. The recorded route was already added
                // above, so this check keeps it from being built twice.
                if (!TextUtils.equals(item.id, recordedRouteId) && item.isRoute()) {
                    routes.add(RouteRecorder.getInstance().toRoute(this.context, item));
                }
                // Removing each found id leaves the set holding only ids with no row, which the
                // next loop unmarks.
                shownAnnotationIds.remove(item.id);
            }
        }

        // Cleans up non existent items from show list
        for (String id : shownAnnotationIds) {
            // The recorded route stays marked as shown even when it has no row yet.
            if (!TextUtils.equals(id, recordedRouteId)) {
                CorePreferences.setAnnotationShown(this.context, id, false);
            }
        }

        // Routes are queued before the markers, and each goes through its own runWhenReady
        // runnable.
        updateRoutes(routes, recordedRouteId);

        final Map<String, TrackerInfo> trackers = new HashMap<String, TrackerInfo>();
        // Trackers load only when enabled and are keyed by their tag. Ids with no row are skipped.
        // With trackers off, the empty map makes the loop below drop any tracker markers already
        // shown.
        if (CorePreferences.isTrackersEnabled(this.context)) {
            Set<String> shownTrackerIds = CorePreferences.getShownTrackerIds(this.context);
            for (String id : shownTrackerIds) {
                TrackerInfo info = SyncDatabase2.getInstance(this.context).getTracker(id);
                if (info != null) {
                    trackers.put(info.tag, info);
                }
            }
        }

        MapManager.getConfig().runWhenReady(new Runnable() {
            @Override
            public void run() {

                // The map is checked when the runnable runs, because that can be after
                // refreshMarkers has returned.
                if (map == null) {
                    return;
                }

                // On the first run the overlay is created empty, so there are no old markers to
                // compare against.
                Map<String, AbstractInfoMarker> markerMap = new HashMap<String, AbstractInfoMarker>();
                if (markerOverlay != null) {
                    markerMap = getMarkersById();
                } else {
                    markerOverlay = new MarkerOverlay2(context, new ArrayList<Marker>());
                }

                // Refresh the marker overlay
                List<AbstractInfoMarker> toBeRemoved = new ArrayList<AbstractInfoMarker>();
                for (AbstractInfoMarker marker : markerMap.values()) {
                    // A marker is dropped when its identity is neither a loaded item nor a shown
                    // tracker. It is also dropped when its timestamp differs from the row's
                    // updatedAt or the tracker's timestamp, so a changed row is rebuilt as a fresh
                    // marker.
                    if (!items.keySet().contains(marker.getIdentity()) && !trackers.keySet().contains(marker.getIdentity())) {
                        toBeRemoved.add(marker);
                    } else {
                        // Check if timestamp equals the one currently added, if it does not remove and re-add the marker
                        long ts = marker.getTimeStamp();

                        if (items.get(marker.getIdentity())!=null && ts != items.get(marker.getIdentity()).updatedAt) {
                            toBeRemoved.add(marker);
                        }

                        if (trackers.get(marker.getIdentity())!=null && ts != trackers.get(marker.getIdentity()).timestamp) {
                            toBeRemoved.add(marker);
                        }
                    }
                }


                markerOverlay.removeItems(toBeRemoved);

                // The lookup is rebuilt after removal, so a marker dropped for a stale timestamp
                // is missing from it and is re-created below.
                Map<String, AbstractInfoMarker> markersById = getMarkersById();

                List<Marker> toBeAdded = new ArrayList<Marker>();
                for (String identity : items.keySet()) {
                    if (!markersById.containsKey(identity)) {
                        toBeAdded.add(new SyncItemMarker(context, items.get(identity)));
                    }
                }

                for (String identity : trackers.keySet()) {
                    if (!markersById.keySet().contains(identity)) {
                        toBeAdded.add(new TrackerMarker(context, trackers.get(identity)));
                    }
                }


                markerOverlay.addItems(toBeAdded);

                // add a selected location marker if such exists
                if (selectedLocation != null) {
                    // The address and quick navigation markers are new objects on each run and are
                    // added without a diff step.
                    selectedMarker = new AddressMarker(MapOverlayManager.this.context, selectedLocation.first, selectedLocation.second);
                    markerOverlay.addItem(selectedMarker);
                }

                // add the quick navigation marker if such exists
                LatLng quickNavLocation = CorePreferences.getQuickNavigationLocation(MapOverlayManager.this.context);
                // The target marker appears only while a location is stored and no editing is
                // active. Its title is the coordinates in the app's WGS84 format under Locale.US,
                // so decimals use a point whatever the device language.
                if (quickNavLocation != null && CorePreferences.isNoActiveEditing(MapOverlayManager.this.context)) {
                    String title = String.format(
                            Locale.US,
                            MapOverlayManager.this.context.getString(R.string.wgs84_coordinate_format),
                            quickNavLocation.getLatitude(),
                            quickNavLocation.getLongitude()
                    );
                    coordinateMarker = new TargetMarker(MapOverlayManager.this.context, title, quickNavLocation);
                    markerOverlay.addItem(coordinateMarker);
                }

                map.removeOverlay(markerOverlay);
                map.addItemizedOverlay(markerOverlay);

                // Info windows of dropped markers are closed only after the overlay has been added
                // back to the map.
                for (AbstractInfoMarker m : toBeRemoved) {
                    m.closeInfoWindow(map);
                }

                // reselect the currently selected marker
                for (int c = 0; c < markerOverlay.size(); c++) {
                    // Each item is cast to AbstractInfoMarker. The first one whose identity equals
                    // the stored selected id is opened through selectMarker, which closes all the
                    // others. With no match no selection call is made.
                    AbstractInfoMarker marker = (AbstractInfoMarker) markerOverlay.getItem(c);
                    if (marker != null && marker.getIdentity() != null &&
                            marker.getIdentity().equals(CorePreferences.getSelectedMarkerId(context))) {
                        markerOverlay.selectMarker(map, marker);
                        break;
                    }
                }

                map.updateChildVisibility();
            }
        });
    }

    /**
     * Every item is cast to AbstractInfoMarker. Markers that share an identity collapse to the
     * last one in item order.
     */
    private Map<String, AbstractInfoMarker> getMarkersById() {
        Map<String, AbstractInfoMarker> map = new HashMap<String, AbstractInfoMarker>();
        if (markerOverlay != null) {
            for (int c = 0; c < markerOverlay.size(); c++) {
                AbstractInfoMarker marker = (AbstractInfoMarker) markerOverlay.getItem(c);
                map.put(marker.getIdentity(), marker);
            }
        }
        return map;
    }

    /**
     * The route overlay is created and added on first use. Each route is added or updated by
     * comparing its last-updated value with the overlay's, and overlay routes missing from the set
     * are removed.
     */
    private void updateRoutes(final Set<Route> routes, final String selectedRouteId) {
        MapManager.getConfig().runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    if (routeOverlay == null) {
                        routeOverlay = new RouteOverlay(map);
                        map.addOverlay(routeOverlay);
                    }
                    ArrayList<String> remove = new ArrayList<String>();
                    for (Route r : routes) {
                        if (r != null) {
                            // A route missing from the overlay, or with a different last-updated
                            // value, is added again. An unchanged route is updated only when it is
                            // the recorded route passed in as selectedRouteId.
                            if (routeOverlay.getLastUpdated(r.getId()) == null || routeOverlay.getLastUpdated(r.getId()) != r.getLastUpdated()) {
                                routeOverlay.addRoute(context, r);
                            } else if (r.getId().equals(selectedRouteId)) {
                                routeOverlay.updateRoute(context, r);
                            }
                            // remove collects every id present in this refresh. The loop below
                            // drops any overlay route id not in it.
                            remove.add(r.getId());
                        }
                    }
                    for (String rem : routeOverlay.getRouteIds()) {
                        if (!remove.contains(rem)) {
                            routeOverlay.removeRoute(rem);
                        }
                    }
                    // The selection is re-applied because routes may just have been added or
                    // removed.
                    refreshRouteLabel();
                }
            }
        });
    }

    /**
     * Does nothing until the marker overlay exists. Otherwise a null selection closes every info
     * window, and clearing a selected address also triggers an overlay refresh through
     * setSelectedLocation.
     */
    public void clearSelection() {
        if (markerOverlay != null) {
            markerOverlay.selectMarker(map, null);
            if (selectedLocation != null) {
                setSelectedLocation(null, null);
            }
        }
    }

    /**
     * Selects the route whose id equals the selected marker id, or clears the selection when that
     * id is null or empty, then redraws. This is a no-op until updateRoutes has created the route
     * overlay.
     */
    private void refreshRouteLabel() {
        if (routeOverlay != null) {
            String selectedRouteId = CorePreferences.getSelectedMarkerId(context);
            if (!TextUtils.isEmpty(selectedRouteId)) {
                routeOverlay.selectRoute(selectedRouteId);
            } else {
                routeOverlay.clearSelectedRoute();
            }
            routeOverlay.redraw(this.context);
        }
    }

}
