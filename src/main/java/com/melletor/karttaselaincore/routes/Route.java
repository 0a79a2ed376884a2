/*
 * Keeps one route's id and its ordered points, filled from a JTS LineString, from a stored GeoJSON
 * MultiLineString with a parallel timestamp array, or from a list set directly. When no list was
 * ever set, getPoints reads the route file through the RouteRecorder singleton. toGeoJson turns
 * the points back into a one-line MultiLineString, and start time and duration come from the first
 * and last point times. Equality and hash code depend on the id alone.
 */
package com.melletor.karttaselaincore.routes;

import android.content.Context;
import android.graphics.Paint;

import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.Position;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Route {
    private final String id;
    private List<RoutePoint> points;
    /**
     * -1 until setLength stores a value.
     */
    private double length = -1;
    private long lastUpdated;
    private Paint paint;
    private int color;

    public Route(String id) {
        this.id = id;
    }

    public void setPoints(List<RoutePoint> points) {
        this.points = points;
    }

    /**
     * A null geometry leaves the existing points untouched, and any geometry other than a
     * LineString yields an empty list; lastUpdated becomes the current time in every case. Points
     * get time 0, so getStartTime and getDuration return 0 for such a route.
     */
    public void loadFromGeometry(Geometry geometry) {
        if (geometry != null) {
            points = new ArrayList<>();
            if (geometry instanceof LineString) {
                for (Coordinate coordinate : ((LineString) geometry).getCoordinates()) {
                    // JTS keeps longitude in x and latitude in y, so they are swapped into LatLng
                    // order.
                    points.add(new RoutePoint(new LatLng(coordinate.y, coordinate.x), 0));
                }
            }
        }
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Only the first line of the MultiLineString is read. The timestamps text holds, in its first
     * element, one entry per position with the time at index 1, the shape saveToDatabase writes:
     * [[[0,1000,0],[0,2000,0]]] gives the first two points times 1000 and 2000. A position without
     * such an entry gets time 0. A JSON error stops parsing but keeps the points added so far.
     */
    public void loadFromResponse(String geoJson, String timestamps, long lastUpdated) {
        this.lastUpdated = lastUpdated;
        if (geoJson != null) {
            points = new ArrayList<>();

            try {
                JSONArray timestampJson = null;
                if (timestamps != null) {
                    timestampJson = new JSONArray(timestamps);
                }

                MultiLineString geometry = (MultiLineString) GeoJSON.parse(geoJson);
                List<com.cocoahero.android.geojson.LineString> list = geometry.getLineStrings();
                if (list.size() > 0) {
                    List<Position> lineStringList = list.get(0).getPositions();
                    int i = 0;
                    for (Position point : lineStringList) {
                        long time = 0;
                        if (timestampJson != null &&
                                timestampJson.getJSONArray(0).length() >= i + 1) {
                            JSONArray tsEntry = (timestampJson.getJSONArray(0)).getJSONArray(i);
                            if (tsEntry.length() >= 2) {
                                time = tsEntry.getLong(1);
                            }
                        }
                        points.add(new RoutePoint(new LatLng(point.getLatitude(), point.getLongitude()), time));
                        ++i;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public long getStartTime() {
        if (points != null && !points.isEmpty()) {
            RoutePoint firstPoint = points.get(0);
            return firstPoint.getTime();
        }
        return 0;
    }

    /**
     * Returns 0 when either end has time 0, which marks an unknown time; first 1000 and last 61000
     * give 60000.
     */
    public long getDuration() {
        if (points != null && !points.isEmpty()) {
            long first = (points.get(0)).getTime();
            long last = (points.get(points.size() - 1)).getTime();

            if (first > 0 && last > 0) {
                return last - first;
            }
        }
        return 0;
    }

    /**
     * The list must already exist, through setPoints or a load method.
     */
    public void addPoint(RoutePoint point) {
        points.add(point);
    }

    public void setLength(double potentialLength) {
        length = potentialLength;
    }

    public String getId() {
        return id;
    }

    /**
     * Without a stored list the file is read again on every call and the result is not kept.
     */
    public List<RoutePoint> getPoints(Context context) {
        if (points == null) {
            return RouteRecorder.getInstance().readPoints(RouteRecorder.getInstance().routeFile(context, id));
        }
        return points;
    }

    public List<LatLng> getLatLngs(Context context) {
        List<LatLng> result = new ArrayList<>();
        for (RoutePoint point : getPoints(context)) {
            result.add(new LatLng(point.getLatLng()));
        }
        return result;
    }

    /**
     * Longitude comes before latitude, as GeoJSON requires. With usePointTimes a point at
     * longitude 24.9, latitude 60.1 and time 1000 becomes [24.9,60.1,0.0,1000,0.0]; otherwise just
     * [24.9,60.1]. An empty list gives coordinates [[]].
     */
    public String toGeoJson(Context context, boolean usePointTimes) {
        List<RoutePoint> points = getPoints(context);
        if (points != null) {
            StringBuilder builder = new StringBuilder();

            // assume that lines are represented as linestrings, not polygons (disconnected or broken lines)
            builder.append("{ \"type\": \"MultiLineString\", \"coordinates\": [[");

            boolean first = true;
            for (RoutePoint point : points) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }

                builder.append("[");
                builder.append(point.getLongitude());
                builder.append(",");
                builder.append(point.getLatitude());
                if (usePointTimes) {
                    builder.append(",");
                    builder.append("0.0");
                    builder.append(",");
                    builder.append(point.getTime());
                    builder.append(",");
                    builder.append("0.0");
                }
                builder.append("]");
            }

            builder.append("]]}");

            return builder.toString();
        }

        return null;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Routes with a null id are never equal, not even to themselves; hashCode gives them 0.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (this.getClass() != o.getClass()) return false;
        Route other = (Route) o;
        return id != null && other.id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
