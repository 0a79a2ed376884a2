/*
 * Keeps map routes as named lines in the LineDecorOverlay base, storing each route's LatLng points
 * as PointF values with latitude in x and longitude in y. addRoute registers a whole route under
 * its id with a default color, the route color and its last-updated tag. updateRoute appends only
 * the points beyond those already stored. A Paint supplied by a route is remembered in routePaints
 * and wins over the selected/default colors when applyColors runs; redraw recolors and then asks
 * the map view to repaint.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.routes.Route;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteOverlay extends LineDecorOverlay {

    /**
     * Paints supplied by routes, keyed by route id; an entry here overrides the color choice in
     * applyColors until removeRoute drops it.
     */
    private Map<String, Paint> routePaints = new HashMap<>();
    private MapView mapView;

    public RouteOverlay(MapView mapView){
        super(30, mapView);
        this.mapView = mapView;
    }

    /**
     * The last update the route was added with, null for a route not in the overlay.
     */
    public Long getLastUpdated(String routeId) {
        return getTag(routeId);
    }

    public List<String> getRouteIds() {
        return getLineKeys();
    }

    public void removeRoute(String routeId) {
        removeLine(routeId);
        routePaints.remove(routeId);
    }

    public void selectRoute(String routeId) {
        select(routeId);
    }

    public void clearSelectedRoute() {
        clearSelection();
    }

    /**
     * Colors the routes again and redraws the map.
     */
    public void redraw(Context context) {
        applyColors(context);
        // postInvalidate queues the repaint through the view's message queue, so redraw can be
        // called from a non-UI thread.
        mapView.postInvalidate();
    }

    public void applyColors(Context context ) {
        // set line color for all routes
        for (String routeId : lines.keySet()) {
            if (routePaints.get(routeId) != null) {
                setPaint(routeId, routePaints.get(routeId));
            } else {
                // Both preference lookups run once per route, so a route matching either the
                // selected marker id or the recorded route id gets the selected color.
                if (
                        routeId.equals( CorePreferences.getSelectedMarkerId(context) ) ||
                        routeId.equals( CorePreferences.getRecordedRouteLocalId( context ))) {
                    setLineColor(routeId, ContextCompat.getColor(context, R.color.routeSelectedColor) );
                } else {
                    setLineColor(routeId, ContextCompat.getColor(context, R.color.routeDefaultColor) );
                }
            }
        }
    }

    public void addRoute(Context context, Route route) {

        // path to be rendered
        List<LatLng> routePoints = route.getLatLngs(context);

        // route points as (latitude, longitude) pairs
        ArrayList<PointF> renderPath = new ArrayList<>();

        for (LatLng point : routePoints) {
            // updateRoute builds its points in the same latitude-as-x order, so appended points
            // line up with these.
            renderPath.add(new PointF((float) point.getLatitude(), (float) point.getLongitude()));
        }

        ArrayList<ArrayList<PointF>> lineList = new ArrayList<ArrayList<PointF>>();
        lineList.add(renderPath);

        // Only a non-null paint is stored, so a route that later has no paint keeps the one
        // remembered earlier.
        if (route.getPaint() != null) {
            routePaints.put(route.getId(), route.getPaint() );
        }

        super.addLineWithFlags(
                route.getId(),
                lineList,
                ContextCompat.getColor(context, R.color.routeDefaultColor),
                (int) context.getResources().
                        getDimension(R.dimen.route_line_width),
                route.getColor(),
                route.getLastUpdated());
    }

    public void updateRoute(Context context, Route route) {
        int offset = getPointCount( route.getId(), 0 );

        List<LatLng> newRoutePoints = route.getLatLngs(context);

        ArrayList<PointF> pathToEncode = new ArrayList<>();
        for (int i = offset; i < newRoutePoints.size(); i++) {
            LatLng intCoord = newRoutePoints.get(i);
            pathToEncode.add(new PointF(
                    (float) intCoord.getLatitude(),
                    (float) intCoord.getLongitude()));
        }

        addPoints(route.getId(), pathToEncode, 0);
        if (route.getPaint() != null) {
            routePaints.put(route.getId(), route.getPaint() );
        }

    }
}
