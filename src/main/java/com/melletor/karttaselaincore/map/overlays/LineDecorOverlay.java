/*
 * Draws keyed polylines on a Mapbox map view. Each line is made of several point lists and can
 * carry arrow heads, crosses, dashes, dots, a highlight underlay and a selection that draws it on
 * top. addLineWithFlags stores the points, a stroke Paint and a flag word per key, and at creation
 * can append arrow-head and cross geometry computed through the current projection. draw sends
 * each stored point once through the projection math and builds a flat array of line pairs per
 * segment at the current zoom. While building it drops points that lie close together and cuts
 * long steps into dashes. The arrays and their bounding boxes are cached until the zoom changes or
 * points are added, off-screen segments are skipped, and the mutators and draw are synchronized on
 * the overlay.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineSegment;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineDecorOverlay extends Overlay {
    /**
     * Stroke paint per line key. draw changes its width and colour for a moment, then restores the
     * width, so the stored width stays the one given to addLine.
     */
    protected Map<String, Paint> paints = new HashMap<>();
    /**
     * Point lists (segments) per key; a point starts with latitude in x and longitude in y. draw
     * later passes each point to latLongToPixelXY with the point itself as the output argument.
     */
    protected Map<String, ArrayList<ArrayList<PointF>>> lines = new HashMap<>();
    /**
     * Per line, how many leading points of each segment draw has already sent through
     * latLongToPixelXY. The loop resumes from this count, so points added later by addPoints are
     * converted on the next rebuild.
     */
    protected Map<String, SparseIntArray> drawnCounts = new HashMap<>();
    /**
     * Per line and segment index, the flat x1,y1,x2,y2,… array handed to Canvas.drawLines. It is
     * reused while the zoom equals the one in lastZoomLevels.
     */
    protected Map<String, SparseArray<float[]>> cachedPoints = new HashMap<>();
    /**
     * Zoom at which each line was last drawn. A missing entry (new line, addPoints, or a rebuild
     * in progress) forces draw to rebuild that line.
     */
    protected Map<String, Float> lastZoomLevels = new HashMap<>();
    /**
     * Per segment, a rectangle around the kept pixel points, tested against the screen rectangle
     * so that off-screen segments are skipped.
     */
    protected Map<String, SparseArray<Polygon>> cachedBounds = new HashMap<>();
    protected Map<String, Long> tags = new HashMap<>();
    /**
     * Flag bits per line: 0x01 arrow at end, 0x02 arrow at start, 0x04 dashed, 0x08 black
     * underlay, 0x10 accent underlay, 0x20 crosses added at creation, 0x40 tight dots.
     */
    protected Map<String, Integer> flags = new HashMap<>();
    /**
     * Line drawn last, so it is painted over the others. select only accepts stored keys and every
     * removal clears it, so it is null or names a stored line.
     */
    private String selectedKey;
    /**
     * Reused output points for toMapPixelsTranslated in draw, so no new PointF is made per point.
     */
    private final PointF pathFrom = new PointF();
    private final PointF pathTo = new PointF();
    private MapView mapView;
    private float arrowSize;
    private float crossSize;

    /**
     * Arrow and cross sizes come from dimension resources. Without a context they stay 0, and
     * arrow heads and crosses collapse onto their anchor point.
     */
    public LineDecorOverlay(int index, MapView mapView) {
        super();
        setOverlayIndex(index);
        this.mapView = mapView;
        if (mapView.getContext() != null) {
            arrowSize = mapView.getContext().getResources().getDimension(R.dimen.icon_map_line_arrow_size);
            crossSize = mapView.getContext().getResources().getDimension(R.dimen.icon_map_line_cross_size);
        }
    }

    public ArrayList<String> getLineKeys() {
        return new ArrayList<String>(lines.keySet());
    }

    /**
     * Returns 0 for an unknown key or for an index past the last segment. Arrow heads and crosses
     * count as segments of their own, with 3 and 2 points.
     */
    public int getPointCount(String lineKey, int segmentIndex) {
        if (lines.containsKey(lineKey) && lines.get(lineKey).size() > segmentIndex) {
            return lines.get(lineKey).get(segmentIndex).size();
        }
        return 0;
    }

    public Long getTag(String lineKey) {
        if (tags.containsKey(lineKey)) {
            return tags.get(lineKey);
        } else
            return null;
    }

    /**
     * Drops every per-key entry, so a later addLine with the same key starts with empty counts and
     * caches. The selection is cleared only when it pointed at this line.
     */
    public synchronized void removeLine(String lineKey) {
        if (lines.containsKey(lineKey))
            lines.remove(lineKey);
        if (drawnCounts.containsKey(lineKey))
            drawnCounts.remove(lineKey);
        if (cachedPoints.containsKey(lineKey))
            cachedPoints.remove(lineKey);
        if (lastZoomLevels.containsKey(lineKey))
            lastZoomLevels.remove(lineKey);
        if (cachedBounds.containsKey(lineKey))
            cachedBounds.remove(lineKey);
        if (paints.containsKey(lineKey))
            paints.remove(lineKey);
        if (tags.containsKey(lineKey))
            tags.remove(lineKey);
        if (flags.containsKey(lineKey))
            flags.remove(lineKey);
        if (lineKey.equals(selectedKey)) {
            selectedKey = null;
        }
    }

    public synchronized void clearLines() {
        lines.clear();
        drawnCounts.clear();
        cachedPoints.clear();
        lastZoomLevels.clear();
        cachedBounds.clear();
        paints.clear();
        tags.clear();
        flags.clear();
        selectedKey = null;
    }

    /**
     * Unknown keys are ignored.
     */
    public synchronized void select(String lineKey) {
        if (lines.containsKey(lineKey)) {
            selectedKey = lineKey;
        }
    }

    public synchronized void clearSelection() {
        selectedKey = null;
    }

    /**
     * Changes the existing paint object in place; without a paint for the key this does nothing.
     */
    public synchronized void setLineColor(String lineKey, int color) {
        Paint basePaint = paints.get(lineKey);
        if (basePaint != null) {
            basePaint.setColor(color);
            paints.put(lineKey, basePaint);
        }
    }

    /**
     * Replaces the paint draw uses for this key. Its stroke width also sets the thresholds for
     * dropping points and for dashing.
     */
    public synchronized void setPaint(String lineKey, Paint basePaint) {
        paints.put(lineKey, basePaint);
    }

    /**
     * The line and the segment must already exist. New points are latitude in x and longitude in
     * y. Dropping the zoom record makes the next draw rebuild this line, and drawnCounts limits
     * the conversion to the new points.
     */
    public synchronized void addPoints(String lineKey, ArrayList<PointF> pointsSubset, int segmentIndex) {
        lines.get(lineKey).get(segmentIndex).addAll(pointsSubset);
        lastZoomLevels.remove(lineKey);
    }

    /**
     * Same as addLineWithFlags with flags 0: a plain solid line.
     */
    public synchronized void addLine(String lineKey, ArrayList<ArrayList<PointF>> allPointsSets, int color, float lineWidth, Long tag) {
        addLineWithFlags(lineKey, allPointsSets, color, lineWidth, 0, tag);
    }

    /**
     * Replaces any line with the same key, including its selection. The caller's lists are stored,
     * not copied, and arrow and cross segments are appended to them. Those segments are added
     * after the paint is stored, because their code reads its stroke width.
     */
    public synchronized void addLineWithFlags(String lineKey, ArrayList<ArrayList<PointF>> allPointsSets, int color, float lineWidth, int flags, Long tag) {
        removeLine(lineKey);
        Paint basePaint = new Paint();
        basePaint.setColor(color);
        basePaint.setStrokeWidth(lineWidth);
        basePaint.setStyle(Paint.Style.STROKE);
        basePaint.setAntiAlias(true);
        basePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        basePaint.setDither(true);
        basePaint.setStrokeJoin(Paint.Join.ROUND);
        basePaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds corners with a radius of half the stroke width, for example 3 for a width of 6.
        basePaint.setPathEffect(new CornerPathEffect(basePaint.getStrokeWidth() / 2f));
        paints.put(lineKey, basePaint);
        this.flags.put(lineKey, flags);
        lines.put(lineKey, allPointsSets);
        drawnCounts.put(lineKey, new SparseIntArray());
        cachedPoints.put(lineKey, new SparseArray<float[]>());
        cachedBounds.put(lineKey, new SparseArray<Polygon>());
        tags.put(lineKey, tag);
        // 0x02 puts the head at the first point and 0x01 at the last; with both set it goes at the
        // start. Arrows come before crosses, so crosses are also placed along the arrow-head
        // segment.
        if ((flags & 0x01) == 0x01 || (flags & 0x02) == 0x02)
            addArrowHead(lineKey, (flags & 0x02) == 0x02);
        if ((flags & 0x20) == 0x20)
            addCrosses(lineKey);
    }

    /**
     * Only the first segment gets a head, and only if it has at least two points.
     */
    private void addArrowHead(String lineKey, boolean start) {
        ArrayList<ArrayList<PointF>> allPointsSets = lines.get(lineKey);
        if (allPointsSets.isEmpty())
            return;

        ArrayList<PointF> nowList = allPointsSets.get(0);
        if (nowList.size() < 2)
            return;

        PointF arrowAnchorPoint;
        PointF arrowHelperPoint;
        if (start) {
            arrowAnchorPoint = nowList.get(0);
            arrowHelperPoint = nowList.get(1);
        } else {
            arrowAnchorPoint = nowList.get(nowList.size() - 1);
            arrowHelperPoint = nowList.get(nowList.size() - 2);
        }

        // The head is built in screen pixels at the current zoom. The anchor is the end point and
        // the helper is its neighbour, and atan2 gives the direction from anchor to helper in
        // degrees, folded into 0–360.
        if (arrowAnchorPoint != null) {
            float arrowHeadLength = (float) arrowSizeAt((float) mapView.getZoomLevel(false));
            PointF anchorPx = mapView.getProjection().toPixels(new LatLng(arrowAnchorPoint.x, arrowAnchorPoint.y), null);
            PointF arrowHelpersPx = mapView.getProjection().toPixels(new LatLng(arrowHelperPoint.x, arrowHelperPoint.y), null);
            float offset = paints.get(lineKey).getStrokeWidth() / 2f;
            anchorPx.offset(offset, offset);
            arrowHelpersPx.offset(offset, offset);
            float angle = (float) Math.toDegrees(Math.atan2(arrowHelpersPx.y - anchorPx.y, arrowHelpersPx.x - anchorPx.x));
            if (angle < 0.0f)
                angle += 360;
            Matrix matrix = new Matrix();
            matrix.setRotate(angle, anchorPx.x, anchorPx.y);
            // Before rotation the wings sit at anchor+(L,+L) and anchor+(L,−L). Rotating by the
            // angle swings them toward the helper, so the tip points away from the line. With the
            // helper straight to the right (angle 0) and L=10, the wings lie 10 px right and 10 px
            // above and below the anchor.
            float[] points = new float[]{
                    anchorPx.x + arrowHeadLength, anchorPx.y + arrowHeadLength,
                    anchorPx.x, anchorPx.y,
                    anchorPx.x + arrowHeadLength, anchorPx.y - arrowHeadLength
            };
            matrix.mapPoints(points);
            ArrayList<PointF> pp = new ArrayList<>();
            // The three points go back to latitude/longitude and are stored as one more segment,
            // drawn as wing–tip–wing, so the head then moves and scales with the map.
            ILatLng ll1 = mapView.getProjection().fromPixels(points[0] - offset, points[1] - offset);
            ILatLng ll2 = mapView.getProjection().fromPixels(points[2] - offset, points[3] - offset);
            ILatLng ll3 = mapView.getProjection().fromPixels(points[4] - offset, points[5] - offset);
            pp.add(new PointF((float) ll1.getLatitude(), (float) ll1.getLongitude()));
            pp.add(new PointF((float) ll2.getLatitude(), (float) ll2.getLongitude()));
            pp.add(new PointF((float) ll3.getLatitude(), (float) ll3.getLongitude()));
            lines.get(lineKey).add(pp);
        }
    }

    /**
     * Places an X at the midpoint of every consecutive point pair in every segment. The new
     * segments are collected in toAdd and appended after the loop, because adding to the list
     * during the for-each loop would make its iterator throw.
     */
    private void addCrosses(String lineKey) {
        ArrayList<ArrayList<PointF>> allPointsSets = lines.get(lineKey);
        if (allPointsSets.isEmpty())
            return;

        ArrayList<ArrayList<PointF>> toAdd = new ArrayList<>();
        for (ArrayList<PointF> nowList : allPointsSets) {
            if (nowList.size() > 1)
                for (int i = 1; i < nowList.size(); i++) {
                    PointF anchorPoint = nowList.get(i - 1);
                    PointF helperPoint = nowList.get(i);

                    if (anchorPoint != null) {
                        float crossHalfLength = (float) crossSizeAt((float) mapView.getZoomLevel(false));
                        float offset = paints.get(lineKey).getStrokeWidth() / 2f;
                        PointF anchorPx = mapView.getProjection().toPixels(new LatLng(anchorPoint.x, anchorPoint.y), null);
                        PointF helperPx = mapView.getProjection().toPixels(new LatLng(helperPoint.x, helperPoint.y), null);
                        anchorPx.offset(offset, offset);
                        helperPx.offset(offset, offset);
                        // centerPx is half the anchor-to-helper vector, not a point. postTranslate
                        // by it moves the cross from the anchor to the midpoint: for anchor (0,0)
                        // and helper (100,0) the vector is (50,0) and the cross is centred at
                        // (50,0).
                        PointF centerPx = new PointF((helperPx.x - anchorPx.x) / 2f, (helperPx.y - anchorPx.y) / 2f);
                        float angle = (float) Math.toDegrees(Math.atan2(helperPx.y - anchorPx.y, helperPx.x - anchorPx.x));
                        if (angle < 0.0f)
                            angle += 360;
                        Matrix matrix = new Matrix();
                        matrix.setRotate(angle, anchorPx.x, anchorPx.y);
                        matrix.postTranslate(centerPx.x, centerPx.y);
                        // These are the two diagonals of a square of side 2h around the anchor.
                        // Rotated by the segment angle, the X keeps the same orientation relative
                        // to every segment, and each diagonal becomes its own 2-point segment.
                        float[] points = new float[]{
                                anchorPx.x - crossHalfLength, anchorPx.y - crossHalfLength,
                                anchorPx.x + crossHalfLength, anchorPx.y + crossHalfLength,

                                anchorPx.x + crossHalfLength, anchorPx.y - crossHalfLength,
                                anchorPx.x - crossHalfLength, anchorPx.y + crossHalfLength
                        };
                        matrix.mapPoints(points);


                        ArrayList<PointF> pp1 = new ArrayList<>(); //the 1st line of the cross
                        ILatLng ll1 = mapView.getProjection().fromPixels(points[0] - offset, points[1] - offset);
                        ILatLng ll2 = mapView.getProjection().fromPixels(points[2] - offset, points[3] - offset);
                        pp1.add(new PointF((float) ll1.getLatitude(), (float) ll1.getLongitude()));
                        pp1.add(new PointF((float) ll2.getLatitude(), (float) ll2.getLongitude()));

                        ArrayList<PointF> pp2 = new ArrayList<>(); //the 2nd line of the cross
                        ILatLng ll3 = mapView.getProjection().fromPixels(points[4] - offset, points[5] - offset);
                        ILatLng ll4 = mapView.getProjection().fromPixels(points[6] - offset, points[7] - offset);
                        pp2.add(new PointF((float) ll3.getLatitude(), (float) ll3.getLongitude()));
                        pp2.add(new PointF((float) ll4.getLatitude(), (float) ll4.getLongitude()));

                        toAdd.add(pp1);
                        toAdd.add(pp2);
                    }
                }
        }
        lines.get(lineKey).addAll(toAdd);
    }

    /**
     * Every branch equals arrowSize × 2^(zoom−13): for arrowSize 20, zoom 15 gives 80 px and zoom
     * 11 gives 5 px. Each zoom level halves the ground distance per pixel, so once the length is
     * converted to coordinates the head has the same ground size whatever the zoom at creation.
     */
    double arrowSizeAt(float zoomLevel) {
        if (zoomLevel < 13) {
            return arrowSize / Math.pow(2, 13 - zoomLevel);
        } else if (zoomLevel > 13)
            return arrowSize * Math.pow(2, zoomLevel - 13);
        else
            return arrowSize;
    }

    /**
     * Same scaling as arrowSizeAt, applied to crossSize; the result is half the side of the square
     * the cross fills.
     */
    double crossSizeAt(float zoomLevel) {
        if (zoomLevel < 13) {
            return crossSize / Math.pow(2, 13 - zoomLevel);
        } else if (zoomLevel > 13)
            return crossSize * Math.pow(2, zoomLevel - 13);
        else
            return crossSize;
    }

    @Override
    protected synchronized void draw(Canvas canvas, MapView view, boolean shadow) {
        if (shadow)
            return;

        float zoomLevel = (float) view.getZoomLevel(false);
        final GeometryFactory geometryFactory = new GeometryFactory();
        Projection projection = view.getProjection();
        Rect screenBounds = projection.getScreenRect();
        // The visible screen rectangle as a closed JTS ring, with the first corner repeated, used
        // only for the intersects test.
        Polygon viewLimitsPolygon = geometryFactory.createPolygon(new Coordinate[]{
                new Coordinate(screenBounds.left, screenBounds.top),
                new Coordinate(screenBounds.right, screenBounds.top),
                new Coordinate(screenBounds.right, screenBounds.bottom),
                new Coordinate(screenBounds.left, screenBounds.bottom),
                new Coordinate(screenBounds.left, screenBounds.top)
        });

        // The selected line is moved to the end of the list so it is painted over the rest.
        ArrayList<String> lineKeys = new ArrayList<>(lines.keySet());
        if (!TextUtils.isEmpty(selectedKey)) {
            lineKeys.remove(selectedKey);
            lineKeys.add(selectedKey);
        }
        for (String lineKey : lineKeys) {
            Paint basePaint = paints.get(lineKey);
            // flags.get is unboxed here. It has an entry for every key in lines, because
            // addLineWithFlags puts both together.
            boolean dashed = (flags.get(lineKey) & 0x04) == 4;
            boolean dashedTight = (flags.get(lineKey) & 0x40) == 64;
            boolean highlighted = (flags.get(lineKey) & 0x08) == 8;
            boolean allowArrows = ((flags.get(lineKey) & 0x02) == 0x02 || (flags.get(lineKey) & 0x01) == 0x01);
            // 0x10 only chooses the accent underlay below; the cross geometry itself was added at
            // creation under 0x20.
            boolean allowCrosses = ((flags.get(lineKey) & 0x10) == 0x10);


            Float previousZoomLevel = null;
            if (lastZoomLevels.containsKey(lineKey))
                previousZoomLevel = lastZoomLevels.get(lineKey);

            // True when the line has no recorded zoom or the zoom differs. Any fractional change
            // in zoom therefore triggers a rebuild.
            boolean sizeOrZoomChanged = !((previousZoomLevel != null && previousZoomLevel == zoomLevel));


            ArrayList<ArrayList<PointF>> allPointsSets = lines.get(lineKey);
            for (int segmentIndex = 0; segmentIndex < lines.get(lineKey).size(); segmentIndex++) {
                ArrayList<PointF> nowList = allPointsSets.get(segmentIndex);
                int nowListCount = nowList.size();
                if (nowListCount < 2)
                    continue;

                float[] pointsFloatArray = null;
                if (!sizeOrZoomChanged) {
                    pointsFloatArray = cachedPoints.get(lineKey).get(segmentIndex);
                } else {
                    // The old array and zoom record are dropped first, so if the rebuild keeps no
                    // points, nothing is drawn for this segment.
                    cachedPoints.get(lineKey).remove(segmentIndex);
                    lastZoomLevels.remove(lineKey);

                    //recalculate the mapPoints
                    while (drawnCounts.get(lineKey).get(segmentIndex) < nowListCount) {
                        // SparseIntArray.get returns 0 for a segment index it has not seen, so a
                        // new segment is converted from its first point.
                        PointF mp = nowList.get(drawnCounts.get(lineKey).get(segmentIndex));
                        ((com.melletor.karttaselaincore.map.projection.Projection) projection).getProjectionMath().latLongToPixelXY(mp.x, mp.y, com.mapbox.mapboxsdk.tileprovider.constants.TileLayerConstants.MAXIMUM_ZOOMLEVEL, mp);
                        //increment the number of points that have been projected
                        drawnCounts.get(lineKey).put(segmentIndex, drawnCounts.get(lineKey).get(segmentIndex) + 1);
                    }

                    // The rebuild walks the segment from its last point back to its first in
                    // current pixel coordinates and collects groups of x,y values. Every 4
                    // consecutive floats later form one drawLines line.
                    ArrayList<ArrayList<Float>> optimizedDashedArrayList = new ArrayList<>(); //ArrayList of ArrayLists [[x1,y1,ax1,ay1],[x2,y2,ax2,ay2],...]
                    ArrayList<Float> currentOptimizedDashedArrayList = new ArrayList<>();
                    PointF last = lines.get(lineKey).get(segmentIndex).get(nowListCount - 1);
                    PointF lastPxOptimized = null; //last mapPoint saved for measuring the Coordinate
                    Float minX = null;
                    Float minY = null;
                    Float maxX = null;
                    Float maxY = null;
                    for (int i = nowListCount - 2; i >= 0; i--) {
                        PointF next = lines.get(lineKey).get(segmentIndex).get(i);
                        if (lastPxOptimized == null) {
                            lastPxOptimized = projection.toMapPixelsTranslated(last, pathFrom);
                        }
                        PointF nextPx = projection.toMapPixelsTranslated(next, pathTo);

                        Coordinate[] coordinates = {
                                new Coordinate(lastPxOptimized.x, lastPxOptimized.y),
                                new Coordinate(nextPx.x, nextPx.y)
                        };
                        double distanceBetweenSelectedPoints = geometryFactory.createPoint(coordinates[0]).distance(geometryFactory.createPoint(coordinates[1]));
                        // A point closer than half the stroke width to the last kept point is
                        // skipped without moving lastPxOptimized, so a run of tiny steps is
                        // measured from the same point. With stroke 8, anything within 4 px is
                        // dropped.
                        if (distanceBetweenSelectedPoints < basePaint.getStrokeWidth() / 2f)
                            continue;

                        // The bounds grow only over kept pairs, starting from the first kept
                        // point.
                        minX = Math.min(lastPxOptimized.x, minX != null ? minX : lastPxOptimized.x);
                        minX = Math.min(nextPx.x, minX);
                        minY = Math.min(lastPxOptimized.y, minY != null ? minY : lastPxOptimized.y);
                        minY = Math.min(nextPx.y, minY);
                        maxX = Math.max(lastPxOptimized.x, maxX != null ? maxX : lastPxOptimized.x);
                        maxX = Math.max(nextPx.x, maxX);
                        maxY = Math.max(lastPxOptimized.y, maxY != null ? maxY : lastPxOptimized.y);
                        maxY = Math.max(nextPx.y, maxY);

                        LineString line = geometryFactory.createLineString(coordinates);
                        // isNow marks the last segment when an arrow flag is set, where
                        // addArrowHead appended the head; that segment is never dashed.
                        boolean isNow = ((allowArrows && segmentIndex == lines.get(lineKey).size() - 1));
                        // Only steps longer than 4 strokes are dashed; shorter ones stay solid in
                        // the current group. splitLine cuts the step into pieces 2 strokes long
                        // and keeps every 3rd piece, or every 2nd when tight. For stroke 5 and a
                        // 60 px step there are six 10 px pieces: normal keeps pieces 0 and 3,
                        // tight keeps 0, 2 and 4.
                        if ((dashed || dashedTight) && !isNow && distanceBetweenSelectedPoints > basePaint.getStrokeWidth() * 4) { //split long segments into dashes
                            if (currentOptimizedDashedArrayList.size() >= 4) //keep the points collected so far
                                optimizedDashedArrayList.add(currentOptimizedDashedArrayList);
                            currentOptimizedDashedArrayList = new ArrayList<>(); //set a new Dash
                            List<LineString> lstSplittedLines = splitLine(line, basePaint.getStrokeWidth() * 2);
                            int splitIndex = 0;
                            for (LineString lineToAdd : lstSplittedLines) {
                                if ((splitIndex++) % (dashedTight ? 2 : 3) != 0)
                                    continue;

                                currentOptimizedDashedArrayList.add((float) lineToAdd.getCoordinateN(0).getOrdinate(0));
                                currentOptimizedDashedArrayList.add((float) lineToAdd.getCoordinateN(0).getOrdinate(1));

                                // A tight dash stores the start of the piece twice, a zero-length
                                // line in place of the whole piece.
                                if (dashedTight) { //if it is tighter
                                    //add the point for 2 times (same point)
                                    currentOptimizedDashedArrayList.add(currentOptimizedDashedArrayList.get(currentOptimizedDashedArrayList.size() - 2));
                                    currentOptimizedDashedArrayList.add(currentOptimizedDashedArrayList.get(currentOptimizedDashedArrayList.size() - 2));
                                } else {
                                    currentOptimizedDashedArrayList.add((float) lineToAdd.getCoordinateN(1).getOrdinate(0));
                                    currentOptimizedDashedArrayList.add((float) lineToAdd.getCoordinateN(1).getOrdinate(1));
                                }

                                optimizedDashedArrayList.add(currentOptimizedDashedArrayList); //add the part to the dashes
                                currentOptimizedDashedArrayList = new ArrayList<>(); //new part
                            }
                        } else {
                            // A solid step adds both endpoints, so shared points appear twice,
                            // because drawLines draws separate pairs and not a connected path.
                            currentOptimizedDashedArrayList.add(lastPxOptimized.x);
                            currentOptimizedDashedArrayList.add(lastPxOptimized.y);

                            currentOptimizedDashedArrayList.add(nextPx.x);
                            currentOptimizedDashedArrayList.add(nextPx.y);
                        }

                        // The coordinates are copied rather than the reference, so lastPxOptimized
                        // stays a separate object from nextPx.
                        lastPxOptimized.x = nextPx.x;
                        lastPxOptimized.y = nextPx.y;
                        last = next;
                    }
                    // Flushes the trailing solid group; a group of fewer than 4 floats holds no
                    // complete line.
                    if (currentOptimizedDashedArrayList.size() >= 4) { //add the last on end to the dashes
                        optimizedDashedArrayList.add(currentOptimizedDashedArrayList);
                    }


                    ArrayList<Float> finalOptimizedArrayList = new ArrayList<>(); //the flattened mapPoints that get cached
                    // A non-empty group list means at least one pair was kept, so minX to maxY are
                    // all set when the box is built.
                    if (optimizedDashedArrayList.size() > 0) { //save the dashes to the finalOptimizedArrayList
                        for (ArrayList<Float> arrayToAdd : optimizedDashedArrayList) {
                            if (arrayToAdd.size() >= 4)
                                finalOptimizedArrayList.addAll(arrayToAdd);
                        }

                        pointsFloatArray = new float[finalOptimizedArrayList.size()];
                        int i = 0;
                        for (Float f : finalOptimizedArrayList) {
                            pointsFloatArray[i++] = f;
                        }
                        cachedPoints.get(lineKey).put(segmentIndex, pointsFloatArray);
                        // Closed ring around the kept points, with the first corner repeated to
                        // close it.
                        Coordinate[] coordinates = {
                                new Coordinate(minX, maxY),
                                new Coordinate(maxX, maxY),
                                new Coordinate(maxX, minY),
                                new Coordinate(minX, minY),
                                new Coordinate(minX, maxY),
                        };
                        cachedBounds.get(lineKey).put(segmentIndex, geometryFactory.createPolygon(coordinates));
                    }
                }

                Polygon cachedBoundingBox = null;
                if (cachedBounds.containsKey(lineKey)) {
                    cachedBoundingBox = cachedBounds.get(lineKey).get(segmentIndex);
                }
                if (pointsFloatArray != null && pointsFloatArray.length >= 4) {
                    // A segment whose box misses the screen rectangle is skipped; a segment
                    // without a box is drawn.
                    if (cachedBoundingBox != null && !cachedBoundingBox.intersects(viewLimitsPolygon))
                        continue;

                    float originalStrokeWidth = basePaint.getStrokeWidth();
                    int originalColor = basePaint.getColor();
                    // The underlay is drawn first and wider, under the normal line: accent colour
                    // at 3× width for 0x10, otherwise black at 1.5× for highlighted lines. Every
                    // drawn width is divided by view.getScale().
                    if (highlighted || allowCrosses) {
                        if (allowCrosses) {
                            basePaint.setColor(ContextCompat.getColor(mapView.getContext(), R.color.accent));
                            basePaint.setStrokeWidth(basePaint.getStrokeWidth() * 3);
                        } else {
                            basePaint.setColor(Color.BLACK);
                            basePaint.setStrokeWidth(basePaint.getStrokeWidth() * 1.5f);
                        }
                        basePaint.setStrokeWidth(basePaint.getStrokeWidth() / view.getScale());
                        canvas.drawLines(pointsFloatArray, 0, pointsFloatArray.length, basePaint);
                    }

                    //draw the lines composed of mapPoints
                    basePaint.setStrokeWidth(originalStrokeWidth / view.getScale());
                    basePaint.setColor(originalColor);
                    canvas.drawLines(pointsFloatArray, 0, pointsFloatArray.length, basePaint);
                    // The unscaled width is put back, so the thresholds and the next frame start
                    // from the stored value.
                    basePaint.setStrokeWidth(originalStrokeWidth);
                }
            }

            // Recorded after all segments, so the next draw at the same zoom reuses the arrays
            // built here.
            lastZoomLevels.put(lineKey, zoomLevel);
        }
    }

    /**
     * Cuts a line into consecutive pieces of segmentLength measured along it, with a shorter last
     * piece for any remainder. For 25 px and length 10: 10 (15 left), 10 (5 left), then the last 5
     * is added after the loop. For 20 px the second piece ends with remaining exactly 0, giving
     * two pieces.
     */
    private static ArrayList<LineString> splitLine(LineString line, double segmentLength) {
        ArrayList<LineString> result = new ArrayList<>();
        ArrayList<LineSegment> listSegments = new ArrayList<>();
        for (int i = 1; i < line.getCoordinates().length; i++) {
            listSegments.add(new LineSegment(line.getCoordinates()[i - 1], line.getCoordinates()[i]));
        }
        double remaining = segmentLength;
        LineString part = null;
        for (LineSegment ls : listSegments) {
            // Each segment is used up by moving its start forward with setCoordinates until its
            // length is 0. part and remaining carry over, so a piece can span segments.
            while (ls.getLength() > 0) {
                if (ls.getLength() > remaining) {
                    Coordinate p = ls.pointAlong(remaining / ls.getLength());
                    // A copy of ls.p0 is stored, because setCoordinates below moves that segment's
                    // start.
                    if (part == null)
                        part = new GeometryFactory().createLineString(new Coordinate[]{new Coordinate(ls.p0), p});
                    else {
                        Coordinate[] newPoints = new Coordinate[part.getCoordinates().length + 1];
                        System.arraycopy(part.getCoordinates(), 0, newPoints, 0, part.getCoordinates().length);
                        newPoints[newPoints.length - 1] = p;
                        part = new GeometryFactory().createLineString(newPoints);
                    }
                    result.add(part);
                    remaining = segmentLength;
                    ls.setCoordinates(p, ls.p1);
                    part = null;
                } else if (ls.getLength() <= remaining) {
                    if (part == null)
                        part = new GeometryFactory().createLineString(new Coordinate[]{new Coordinate(ls.p0), new Coordinate(ls.p1)});
                    else {
                        Coordinate[] newPoints = new Coordinate[part.getCoordinates().length + 1];
                        System.arraycopy(part.getCoordinates(), 0, newPoints, 0, part.getCoordinates().length);
                        newPoints[newPoints.length - 1] = new Coordinate(ls.p1);
                        part = new GeometryFactory().createLineString(newPoints);
                    }
                    remaining -= ls.getLength();
                    ls.setCoordinates(ls.p1, ls.p1);
                    // remaining reaches exactly 0 only when a segment ends on a piece boundary,
                    // which completes that piece.
                    if (remaining == 0) {
                        remaining = segmentLength;
                        result.add(part);
                        part = null;
                    }
                }
            }
        }
        // An unfinished piece, with remaining below segmentLength, is kept as the shorter last
        // piece.
        if (remaining < segmentLength)
            result.add(part);
        return result;
    }
}
