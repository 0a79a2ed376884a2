/*
 * Draws a JTS LineString or Polygon, holes included, as one Android path on the map, filled and
 * stroked with the given paints, and can add a direction arrow near the end of a line. The
 * constructor copies each coordinate as a lat/lon pair into PathPoints. On each draw, every
 * PathPoints converts its pairs to pixels at maximum zoom, once per point, then translates them to
 * the screen, grows a shared bounds rectangle and appends to the shared path. draw paints only if
 * those bounds meet the visible area, and a single tap inside the geometry calls the tap listener
 * when one is set.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;

public class GeometryOverlay extends Overlay {

    public interface TapListener {
        void onTap();
    }

    protected final Paint fillPaint;
    protected final Paint strokePaint;
    /**
     * Reused for every draw and shared by the exterior ring, holes and arrow; draw rewinds it
     * first.
     */
    private final Path path = new Path();
    private PathPoints exteriorPoints;
    private ArrayList<PathPoints> holes;
    /**
     * Bounds of all points in max-zoom pixel coordinates, rebuilt each draw.
     */
    private Rect bounds = new Rect();
    private Geometry geometry;
    /**
     * Set by projectPoints and kept across draws until it is overwritten.
     */
    private PointF arrowPosition;
    private float arrowRotation;
    private boolean showArrows;
    /**
     * Stays 0 when no context is given, which makes the arrow strokes zero length.
     */
    private float arrowSize;
    private TapListener tapListener;

    /**
     * Uses overlay index 1 and no arrows.
     */
    public GeometryOverlay(Geometry geometry, Paint strokePaint, Paint fillPaint) {
        this(geometry, strokePaint, fillPaint, 1, false, null);
    }

    public GeometryOverlay(Geometry geometry, Paint strokePaint, Paint fillPaint, int index, boolean showArrows, Context context) {

        this.showArrows = showArrows;
        if (context != null) {
            arrowSize = context.getResources().getDimension(R.dimen.icon_map_line_arrow_size);
        }
        setOverlayIndex(index);
        this.geometry = geometry;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;

        path.setFillType(Path.FillType.WINDING);

        exteriorPoints = new PathPoints();
        holes = new ArrayList<PathPoints>(0);

        // Other geometry types leave both point lists empty, so nothing is drawn.
        if (geometry instanceof LineString) {
            for (Coordinate c : ((LineString)geometry).getCoordinates()) {
                // JTS x is longitude and y is latitude; points are stored as (lat, lon), the order
                // latLongToPixelXY takes.
                exteriorPoints.addPoint(c.y, c.x);
            }
        } else if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon)geometry;
            Coordinate[] coords = polygon.getExteriorRing().getCoordinates();
            for (Coordinate c : coords) {
                exteriorPoints.addPoint(c.y, c.x);
            }
            for (int n = 0; n < polygon.getNumInteriorRing(); n++) {
                coords = polygon.getInteriorRingN(n).getCoordinates();
                PathPoints hole = new PathPoints();
                for (Coordinate c : coords) {
                    hole.addPoint(c.y, c.x);
                }
                holes.add(hole);
            }
        }
    }

    private void drawArrow(MapView mapView) {
        if (arrowPosition != null) {
            Path arrow = new Path();
            arrow.moveTo(arrowPosition.x, arrowPosition.y);
            // Two strokes leave the arrow point at 45° either side of the x axis, and then the
            // whole arrow is rotated by the segment angle about that point.
            float arrowSize = (float) scaledArrowSize(mapView.getZoomLevel(false));
            arrow.lineTo(arrowPosition.x + arrowSize, arrowPosition.y + arrowSize);
            arrow.moveTo(arrowPosition.x, arrowPosition.y);
            arrow.lineTo(arrowPosition.x + arrowSize, arrowPosition.y - arrowSize);
            Matrix matrix = new Matrix();
            matrix.setRotate(arrowRotation, arrowPosition.x, arrowPosition.y);
            arrow.transform(matrix);
            path.addPath(arrow);
        }
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * With arrowSize 24, zoom 11 gives 24 / 4 = 6, and zoom 14 gives 48.
     */
    double scaledArrowSize(float zoom) {
        // the base size applies at zoom 13 and doubles with every zoom level
        if (zoom  < 13.0f) {
            return arrowSize / Math.pow(2, (13.f - zoom));
        } else if (zoom > 13.f) {
            return arrowSize * Math.pow(2, (zoom - 13.f));
        }
        return arrowSize;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }

        path.rewind();
        // A fresh empty rectangle each draw lets the first projected point seed the bounds again.
        bounds = new Rect();

        exteriorPoints.projectPoints(mapView.getProjection(), false);
        // Closes the exterior contour before the holes start their own subpaths.
        path.close();
        for (PathPoints hole : holes) {
            hole.projectPoints(mapView.getProjection(), true);
            path.close();
        }

        if (showArrows) {
            drawArrow(mapView);
        }

        final Projection pj = mapView.getProjection();
        // Compares in projected max-zoom pixel space, the same space the bounds were built in.
        if (Rect.intersects(pj.fromPixelsToProjected(pj.getScreenRect()), bounds)) {
            if (fillPaint != null) {
                canvas.drawPath(path, fillPaint);
            }

            if (strokePaint != null) {
                float width = strokePaint.getStrokeWidth();
                // Dividing by the map scale keeps the on-screen line width constant when the
                // canvas is scaled; the width is restored afterwards because the paint object
                // belongs to the caller.
                strokePaint.setStrokeWidth(width / mapView.getScale());
                canvas.drawPath(path, strokePaint);
                strokePaint.setStrokeWidth(width);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        ILatLng iPoint = mapView.getProjection().fromPixels(e.getX(), e.getY());
        // Built as (lon, lat) to match the geometry's x/y order.
        Point point = getGeometry().getFactory().createPoint(new Coordinate(iPoint.getLongitude(), iPoint.getLatitude()));
        if (getGeometry().intersects(point)) {
            if (tapListener != null) {
                tapListener.onTap();
            }
        }
        // Returns false even on a hit, so the tap is not consumed.
        return false;
    }

    private class PathPoints {

        private final PointF tmpMapPoint = new PointF(); // reusable (just a buffer)
        private final PointF tmpPoint = new PointF(); // reusable (just a buffer)
        private ArrayList<PointF> points;
        /**
         * Number of points already converted; it persists across draws, so each point is converted
         * once and later draws skip the loop.
         */
        private int index;

        public PathPoints() {
            points = new ArrayList<PointF>();
        }

        public void addPoint(double x, double y) {
            points.add(new PointF((float)x, (float)y));
        }

        // NOT THREAD-SAFE
        public void projectPoints(Projection projection, boolean isHole) {
            int count = points.size();
            if (count == 0) {
                return;
            }
            // Converts in place, overwriting the stored lat/lon; the projection must be the app's
            // own Projection subclass or the cast fails.
            while (index < points.size()) {
                PointF point = points.get(index);
                ((com.melletor.karttaselaincore.map.projection.Projection) projection).getProjectionMath().latLongToPixelXY(point.x, point.y, com.mapbox.mapboxsdk.tileprovider.constants.TileLayerConstants.MAXIMUM_ZOOMLEVEL, point);
                index++;
            }

            // Move to first point (for a closed ring it equals the last point)
            PointF last = points.get(0);

            // Only the first ring drawn after a reset seeds the bounds; holes extend the same
            // rectangle.
            if (bounds.isEmpty()) {
                bounds.set((int)last.x, (int)last.y, (int)last.x, (int)last.y);
            }

            int start = 1;
            // os is the last drawn screen point, updated in place; the first point is moved to
            // only once a second point exists.
            PointF os = null;
            for (int a = start; a < count; a++) {
                PointF op;

                op = points.get(a);
                bounds.union((int)op.x, (int)op.y);
                if (os == null) {
                    os = projection.toMapPixelsTranslated(last, tmpMapPoint);
                    path.moveTo(os.x, os.y);
                }

                projection.toMapPixelsTranslated(op, tmpPoint);
                // Points within 1 px (summed x and y distance) of the last drawn point are skipped
                // while os stays put, so short steps add up until they pass a pixel.
                if (Math.abs(tmpPoint.x - os.x) + Math.abs(tmpPoint.y - os.y) <= 1f) {
                    continue;
                }

                path.lineTo(tmpPoint.x, tmpPoint.y);
                // The arrow goes at the start of the segment ending at the second-to-last point,
                // for 5 points the one reaching index 3; if that segment was skipped as too short,
                // the previous arrow remains.
                if (showArrows && !isHole && a == count - 2) {
                    arrowPosition = new PointF(os.x, os.y);
                    arrowRotation = (float) Math.toDegrees(Math.atan2(tmpPoint.y - os.y, tmpPoint.x - os.x));
                    // Normalises the angle to 0–360 degrees.
                    if (arrowRotation < 0) {
                        arrowRotation = 360 + arrowRotation;
                    }
                }

                os.x = tmpPoint.x;
                os.y = tmpPoint.y;

                last = op;
            }
        }
    }
}
