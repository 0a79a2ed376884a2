/*
 * Builds the routes drawn on the map from machine route features and the recorded route, giving
 * each resource id its own color. refreshRoutes collects and sorts the features, drops color
 * assignments for resources no longer present, and builds a Route with a paint for each feature.
 * It then diffs the routes into the route overlay through runWhenReady and broadcasts that the
 * colors changed. colorAssignments is the state kept between runs and is exposed through
 * getColorAssignments. The constructor registers a receiver and a preference listener and loads
 * the palette; unregisterReceiver removes both.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.Feature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.Route;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RouteManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "n";

    private Context context;
    private RouteOverlay routeOverlay;
    private KsCoreMapView map;
    /**
     * Palette in resource order; that order decides which color a newly seen resource gets first.
     */
    private ArrayList<Integer> routeColors = new ArrayList<Integer>();
    /**
     * Maps each rivi to its color and is kept across refreshes, so a resource keeps its color
     * while its routes stay in the list.
     */
    private Map<String, Integer> colorAssignments = new HashMap<String, Integer>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // marker_added rebuilds the routes, and broadcast_marker_selected moves the map to the
            // location extra.
            if (intent.getAction().equals("marker_added")) {
                refreshRoutes();
            } else if (intent.getAction().equals("broadcast_marker_selected")) {
                LatLng location = intent.getParcelableExtra("location");
                MapManager.getConfig().moveToLocation(location, null);
            }
        }
    };
    
    public RouteManager(Context context, KsCoreMapView map) {
        this.map = map;
        this.context = context;
        registerReceiver(this.context);
        CorePreferences.registerPreferenceListener(this.context, this);
        // Each entry must be a string that Color.parseColor accepts, or it throws
        // IllegalArgumentException and construction fails.
        final String[] colors = context.getResources().getStringArray(R.array.route_colors_array);
        for (int c=0, n=colors.length; c < n; c++) {
            routeColors.add(Color.parseColor(colors[c]));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) return;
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
     * Unregisters the broadcast receiver and the preference listener, once the map view is let go.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
        CorePreferences.unregisterPreferenceListener(context, this);
    }

    public void refreshRoutes() {
        // While a geometry is being edited, null routes make updateOverlay remove every route the
        // overlay holds. No colors broadcast is sent in this case.
        if (AppSettings.getEditedGeometryId(this.context) != null) {
            this.updateOverlay(null, null);
            return;
        }

        ArrayList<Feature> features = new ArrayList<Feature>();

        // First add all machine routes that should be shown
        Set<String> shownMachineRouteIds = AppSettings.getShownMachineRouteIds(this.context);
        // Each entry must contain a colon: for example, "12:A" splits into machine id 12 and trips
        // A. Only entries whose machine id equals the active worksite id are loaded.
        for (String machineIdAndCode : shownMachineRouteIds) {
            String machineId = machineIdAndCode.split(":")[0];
            String trips = machineIdAndCode.split(":")[1];
            if (machineId.equals(AppSettings.getActiveWorksiteId(this.context))) {
                features.addAll(
                        SyncDatabase.getInstance(this.context).getMachineRoutes(machineId, trips)
                );
            }
        }

        // Add the recorded route if such exists
        String recordedLocalId = CorePreferences.getRecordedRouteLocalId(this.context);
        // The recorded route is added only when it is shown and its row exists. It is skipped if
        // it is already among the machine routes, which relies on Feature's equals.
        if (AppSettings.isShownRecordedRoute(this.context) && recordedLocalId != null) {
            Feature recordedMachineRoute = SyncDatabase.getInstance(this.context).getMachineRoute(recordedLocalId);
            if (recordedMachineRoute != null) {
                if (!features.contains(recordedMachineRoute)) {
                    features.add(recordedMachineRoute);
                }
            }
        }

        final String currentMachineId = AppSettings.getResourceId(this.context).toString();
        // sort them so that the current machine's routes come first
        Collections.sort(features, new Comparator<Feature>() {
            @Override
            public int compare(Feature lhs, Feature rhs) {

                // Features of the current resource sort first, and the rest sort by rivi as an
                // integer. With current id 7, rivi values 3, 12 and 7 sort as 7, 3, 12. Every rivi
                // other than the current id must parse as an int. Because colors are then handed
                // out in this order, the current resource gets the first free color.
                if (lhs.rivi.equals(rhs.rivi)) return 0;

                // put the current resource route first
                if (lhs.rivi.equals(currentMachineId)) {
                    // comes first
                    return -1;
                } else if (rhs.rivi.equals(currentMachineId)) {
                    // comes after left
                    return 1;
                }

                // otherwise order by resource id
                int l = Integer.valueOf(lhs.rivi);
                int r = Integer.valueOf(rhs.rivi);
                return l-r;
            }
        });

        // Pruning before painting frees the colors of departed resources, so new resources in this
        // same pass can take them.
        pruneColors(features);

        Set<Route> routes = new HashSet<Route>();
        for (Feature feature : features) {
            Route route;
            // Features other than the recorded route are built from their stored geometry. The
            // recorded one uses RouteRecorder's live route and is skipped when that is null.
            if (!feature.uuid.equals(recordedLocalId)) {
                route = new Route(feature.uuid);
                route.loadFromGeometry(feature.getGeometry());
            } else {
                route = RouteRecorder.getInstance().getCurrentRoute(this.context);
            }

            if (route != null) {
                route.setPaint(createRoutePaint(feature));
                // A tsop of "2" sets color value 4, and any other tsop sets 0.
                route.setColor("2".equals(feature.tsop) ? 4 : 0);

                routes.add(route);
            }

        }

        // The overlay update is only queued here, so the broadcast below can go out before the
        // overlay is redrawn.
        updateOverlay(routes, recordedLocalId);

        // Notify other modules of the change in machine route colors.
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(
                new Intent("broadcast_route_colors_updated")
        );
    }

    /**
     * Removes each assigned resource id that no feature in the new list carries. The keys are
     * copied to an array first so removing entries cannot disturb the iteration.
     */
    private void pruneColors(ArrayList<Feature> newRoutes) {
        for (String resourceId : colorAssignments.keySet().toArray(new String[0])) {
            boolean contains = false;
            for (Feature feature : newRoutes) {
                if (feature.rivi.equals(resourceId)) {
                    contains = true;
                }
            }
            if (!contains) {
                colorAssignments.remove(resourceId);
            }
        }
    }

    /**
     * A resource that already has a color keeps it. A new one takes the first palette color not
     * yet in use. Once every color is taken, further resources share the last palette color: with
     * three colors, the fourth and fifth resources both get the third. That fallback is not
     * stored, so a later refresh may give such a resource a freed color.
     */
    private Paint createRoutePaint(Feature feature) {
        Integer color = colorAssignments.get(feature.rivi);

        if (color == null) {
            // get next available route color
            for (Integer candidate : routeColors) {
                if (!colorAssignments.values().contains(candidate)) {
                    colorAssignments.put(feature.rivi, candidate);
                    color = candidate;
                    break;
                }
            }
            if (color == null) {
                // fall back to the last color now that we ran out of available colors
                color = routeColors.get(routeColors.size() - 1);
            }
        }

        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth((int) this.context.getResources().getDimension(R.dimen.route_line_width));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        // setFlags replaces the whole flag set, so dithering is enabled after it in order to stay
        // on.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        return paint;
    }

    /**
     * A null route set leaves the keep-list empty, so every route is removed from the overlay.
     */
    private void updateOverlay(final Set<Route> routes, final String selectedRouteId) {

        MapManager.getConfig().runWhenReady(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    if (routeOverlay == null) {
                        routeOverlay = new RouteOverlay(map);
                        map.addOverlay(routeOverlay);
                    }
                    ArrayList<String> remove = new ArrayList<String>();
                    if (routes != null) {
                        for (Route route : routes) {
                            if (route != null) {
                                // A missing or changed route is added again. An unchanged route is
                                // updated only when it is the recorded route passed as
                                // selectedRouteId.
                                if (routeOverlay.getLastUpdated(route.getId()) == null || routeOverlay.getLastUpdated(route.getId()) != route.getLastUpdated()) {
                                    routeOverlay.addRoute(context, route);
                                } else if (route.getId().equals(selectedRouteId)) {
                                    routeOverlay.updateRoute(context, route);
                                }
                                remove.add(route.getId());
                            }
                        }
                    }
                    for (String rem : routeOverlay.getRouteIds()) {
                        if (!remove.contains(rem)) {
                            routeOverlay.removeRoute(rem);
                        }
                    }
                    refreshRouteLabel();
                }
            }
        });
    }

    /**
     * Selects the route matching the stored selected marker id, or clears the selection when that
     * id is empty, then redraws. Nothing happens before the overlay exists.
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

    /**
     * Returns the live map itself, so callers see later refreshes, and any change they make
     * affects future color choices.
     */
    public Map<String, Integer> getColorAssignments() {
        return colorAssignments;
    }

}
