/*
 * Builds the map overlays for the active worksite from its synced features and swaps them onto the
 * map view. updateOverlays reads each feature's geometry and turns it into map overlays. Line and
 * polygon outlines become entries on two shared line-decoration overlays. Polygon fills become
 * geometry overlays, and point features become text labels or icon markers; all of these except
 * the line overlays go into a fresh list. The swap runs through MapManager's config once it is
 * ready, replacing the previous list and re-adding the two line overlays last. Static state
 * remembers the rendered worksite, so repeated calls for it do nothing until resetSelection clears
 * it.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines all overlays to be rendered on the map.
 *
 */
public class OverlayRenderer {

    private static final String TAG = "v";

    private Context context;

    /**
     * Overlays this instance last put on the map, not counting the two line-decoration overlays;
     * the deferred swap replaces it wholesale so the next call knows what to remove.
     */
    private List<Overlay> overlays = new ArrayList<>();
    private KsCoreMapView mapView;

    /**
     * Static, so every renderer instance shares it; it is created lazily together with holeOverlay
     * on the first build and reused afterwards, with its lines cleared on each build.
     */
    private static LineDecorOverlay fillOverlay;
    /**
     * Receives the interior rings of polygons, keyed the same way as their exterior rings in
     * fillOverlay.
     */
    private static LineDecorOverlay holeOverlay;
    /**
     * Worksite id whose overlays were last placed on the map; it is written only inside the
     * deferred swap, so it stays unchanged until the map is ready and mapView is non-null.
     */
    private static String lastSelectedId;

    /**
     * Keeps both references; no overlays are built until updateOverlays is called.
     */
    public OverlayRenderer(Context context, KsCoreMapView mapView) {
        this.mapView = mapView;
        this.context = context;
    }

    /**
     * Rebuilds overlays only when the initial sync has finished and the active worksite differs
     * from lastSelectedId; with no active worksite it removes everything instead. Building happens
     * on the calling thread, while attaching to the map is deferred.
     */
    public void updateOverlays() {

        if (!CorePreferences.isInitialSyncDone(context)) {
            return;
        }

        // With no active worksite, everything this renderer added is removed at once, including
        // the shared line overlays, which are set to null so the next build creates them again.
        if (AppSettings.getActiveWorksiteId(context) == null) {
            // No selected worksite, remove all overlays that exist
            for (Overlay o : overlays) {
                mapView.getOverlays().remove(o);
            }
            overlays.clear();
            if (holeOverlay != null) {
                mapView.getOverlays().remove(holeOverlay);
                holeOverlay = null;
            }
            if (fillOverlay != null) {
                mapView.getOverlays().remove(fillOverlay);
                fillOverlay = null;
            }
            return;
        }

        // Don't re-render overlays for the same worksite
        if (AppSettings.getActiveWorksiteId(context).equals(lastSelectedId)) {
            // Same worksite as the one already shown, so the current overlays stay.
            return;
        }

        // Filled first and handed to the map only in the deferred swap, so the old overlays stay
        // visible meanwhile.
        final List<Overlay> newOverlays = new ArrayList<>();

        // When this returns null, only the line overlays, emptied below, are re-attached.
        WorkSite selectedWorkSite = SyncDatabase.getInstance(context).getLohko(AppSettings.getActiveWorksiteId(context));

        // Both are created together, so checking one covers the other.
        if (fillOverlay == null) {
            fillOverlay = new LineDecorOverlay(11, mapView);
            holeOverlay = new LineDecorOverlay(10, mapView);
        }
        // Cleared right away, so previous lines leave these reused overlays before the new
        // overlays are swapped in.
        fillOverlay.clearLines();
        holeOverlay.clearLines();

        if (selectedWorkSite != null) {

            MarkerOverlay markerOverlay = null;

            for (MapFeature shape : selectedWorkSite.getShapes(context)) {

                // Skips the feature matching the stored original geometry id and any feature whose
                // extraLabel equals the resource id; featureCode must be non-null here because
                // equals is called on it.
                if (shape.featureCode.equals(AppSettings.getOriginalGeometryId(context)) ||
                        shape.extraLabel != null && shape.extraLabel.equals(AppSettings.getResourceId(context))) {
                    continue;
                }

                Geometry geometry = shape.getGeometry();

                if (geometry == null) {
                    continue;
                }

                // Paintable features become lines, fills and labels; the rest are drawn as icon
                // markers in the else branch.
                if (shape.isPaintable()) {
                    Paint paint = shape.getStrokePaint(context);
                    // Each member line of a MultiLineString is added under the same featureCode,
                    // each as a single-ring entry.
                    if (geometry instanceof MultiLineString) {
                        MultiLineString mls = (MultiLineString) geometry;
                        for (int j = 0; j < mls.getNumGeometries(); j++) {
                            LineString l = (LineString) mls.getGeometryN(j);
                            ArrayList<PointF> ring = new ArrayList<>();
                            for (Coordinate c : l.getCoordinates()) {
                                // PointF gets y as its x and x as its y, the same latitude-first
                                // order that LatLng(point.getY(), point.getX()) uses below.
                                ring.add(new PointF((float) c.y, (float) c.x)); //reversed
                            }
                            ArrayList<ArrayList<PointF>> line = new ArrayList<>();
                            line.add(ring);
                            fillOverlay.addLine(shape.featureCode, line, paint.getColor(), shape.getLineWidth(context), 0L);
                        }
                    } else if (geometry instanceof MultiPolygon || geometry instanceof Polygon) {
                        // A single Polygon is wrapped in a one-element list so both cases share
                        // the loop below.
                        List<Polygon> polygons = new ArrayList<>();
                        if (geometry instanceof MultiPolygon) {
                            MultiPolygon mls = (MultiPolygon) geometry;
                            for (int j = 0; j < mls.getNumGeometries(); j++) {
                                polygons.add((Polygon) mls.getGeometryN(j));
                            }
                        } else {
                            polygons.add((Polygon) geometry);
                        }

                        // Counter appended to featureCode to make per-polygon keys; for example,
                        // featureCode "K" with two polygons gives "K0" and "K1". The same key is
                        // used in fillOverlay and holeOverlay.
                        int i = 0;
                        for (Polygon p : polygons) {

                            // A fill is drawn for area features, and also for feature type 70
                            // while the map legend is visible.
                            if (shape.isArea() || (shape.featureType == 70 && AppSettings.isMapLegendVisible(context))) {
                                GeometryOverlay geometryOverlay = new GeometryOverlay(p, null, shape.getFillPaint(context));
                                geometryOverlay.setOverlayIndex(9);
                                newOverlays.add(geometryOverlay);
                            }

                            ArrayList<ArrayList<PointF>> line = new ArrayList<>();
                            // Get exterior ring for outside
                            LineString exteriorRing = p.getExteriorRing();
                            ArrayList<PointF> newr = new ArrayList<>();
                            for (Coordinate c : exteriorRing.getCoordinates()) {
                                newr.add(new PointF((float) c.y, (float) c.x)); //reversed
                            }
                            line.add(newr);
                            // Uses addLineWithFlags so the feature's line style flags apply to the
                            // outline, unlike the MultiLineString branch, which uses addLine.
                            fillOverlay.addLineWithFlags(shape.featureCode + i, line, paint.getColor(), shape.getLineWidth(context), shape.getLineStyleFlags(context), 0L);

                            // Get interior rings for holes
                            ArrayList<ArrayList<PointF>> lines = new ArrayList<>();
                            for (int j = 0; j < p.getNumInteriorRing(); j++) {
                                LineString line2 = p.getInteriorRingN(j);
                                ArrayList<PointF> ring = new ArrayList<>();
                                for (Coordinate c : line2.getCoordinates()) {
                                    ring.add(new PointF((float) c.y, (float) c.x)); //reversed
                                }
                                lines.add(ring);
                            }

                            // Interior rings of each polygon use the same indexed key as its
                            // exterior ring. A polygon with no holes passes an empty list.
                            holeOverlay.addLineWithFlags(shape.featureCode + i, lines, paint.getColor(), shape.getLineWidth(context), shape.getLineStyleFlags(context), 0L);
                            // Advanced only after both the exterior and interior entries have used
                            // the current key.
                            i++;
                        }
                    } else if (geometry instanceof LineString) {
                        LineString l = (LineString) geometry;
                        ArrayList<PointF> ring = new ArrayList<>();
                        for (Coordinate c : l.getCoordinates()) {
                            ring.add(new PointF((float) c.y, (float) c.x)); //reversed
                        }
                        ArrayList<ArrayList<PointF>> line = new ArrayList<>();
                        line.add(ring);
                        // Plain line strings take their color from getLineColor rather than from
                        // the stroke paint used for the other line kinds.
                        fillOverlay.addLineWithFlags(shape.featureCode, line, shape.getLineColor(context), shape.getLineWidth(context), shape.getLineStyleFlags(context), 0L);
                    } else if (geometry instanceof Point) {
                        // Paintable points get a text label of majorCode, with ".minorCode"
                        // appended when minorCode is positive; for example, 12 and 3 give "12.3",
                        // while 12 and 0 give "12".
                        Point point = (Point) geometry;

                        int color = ContextCompat.getColor(context, R.color.mapDefaultTextColor);

                        String text = String.valueOf(shape.majorCode);
                        if (shape.minorCode > 0) {
                            text += "." + shape.minorCode;
                        }

                        newOverlays.add(new TextLabelOverlay(context, new LatLng(point.getY(), point.getX()), text,
                                paint.getColor(), true, context.getResources().getDimensionPixelSize(R.dimen.map_stand_text_size),
                                true, 0.0f, 0.0f, Paint.Align.CENTER, null, 45, null));
                    }

                    // Adds a centroid label for any non-empty label text, except for feature type
                    // 999.
                    if (!TextUtils.isEmpty(shape.getLabelText()) && shape.featureType != 999) {
                        float pixelOffsetY = 0;
                        // Labels of non-area features are raised by one medium icon size in
                        // pixels; area labels sit on the centroid.
                        if (!shape.isArea()) {
                            pixelOffsetY -= context.getResources().getDimensionPixelSize(R.dimen.icon_marker_size_medium);
                        }

                        // Add text label overlay
                        newOverlays.add(new TextLabelOverlay(context, shape.getCentroidLatLng(),
                                shape.getLabelText(), ContextCompat.getColor(context, R.color.mapDefaultTextColor),
                                true, context.getResources().getDimensionPixelSize(R.dimen.map_text_size), true, 0.0f, pixelOffsetY, Paint.Align.CENTER, null, 45, null));
                    }

                } else {
                    // Draw icons
                    if (shape.getIconResId() != -1) {
                        // Only the geometry's first coordinate is used as the marker position.
                        Coordinate coordinate = geometry.getCoordinate();

                        if (coordinate != null) {

                            // One marker overlay is created lazily per build and shared by all
                            // icon features of the worksite; if no feature has an icon, none is
                            // added.
                            if (markerOverlay == null) {

                                final WorkSite finalSelectedWorkSite = selectedWorkSite;
                                // Create marker overlay on the fly
                                markerOverlay = new MarkerOverlay(context, new ItemizedIconOverlay.OnItemGestureListener() {
                                    @Override
                                    public boolean onItemSingleTapUp(int i, Object item) {
                                        return handleSingleTap(i, (Marker) item);
                                    }

                                    @Override
                                    public boolean onItemLongPress(int i, Object item) {
                                        return handleLongPress(i, (Marker) item);
                                    }

                                    public boolean handleSingleTap(int position, Marker item) {
                                        IconMarker marker = (IconMarker) item;
                                        // A tap is consumed only when the marker tag is a Delivery
                                        // or one of the feature type strings "200", "211" or
                                        // "212", matching the tags set in addMarker below; other
                                        // taps fall through.
                                        if (marker.getTag() != null && (marker.getTag() instanceof Delivery ||
                                                marker.getTag().equals(Integer.toString(200)) ||
                                                marker.getTag().equals(Integer.toString(211)) ||
                                                marker.getTag().equals(Integer.toString(212)))) {

                                            // A Delivery tag passes the storage so its code goes
                                            // into the broadcast; for the type-string tags the
                                            // storage is null.
                                            broadcastIconTap(finalSelectedWorkSite.worksiteCode, marker.getTag() instanceof Delivery ? (Delivery)marker.getTag() : null);

                                            // Consume the event
                                            return true;
                                        }

                                        return false;
                                    }

                                    public boolean handleLongPress(int position, Marker item) {
                                        return false;
                                    }
                                }, 40);
                            }

                            // Latitude is the coordinate's y and longitude its x, as in the other
                            // conversions.
                            LatLng latlng = new LatLng(coordinate.y, coordinate.x);

                            // Add tag, used for more identification
                            String tag = Integer.toString(shape.featureType);

                            // Bottom is by default
                            double anchorV = 1;

                            // Look up the storage for storage type features by their reference and source
                            Delivery storage = null;
                            // Storage-type features start with a centered anchor of 0.5 and switch
                            // back to the bottom anchor only when their storage record is found by
                            // reference and source.
                            if (shape.isStorageType()) {
                                anchorV = 0.5;

                                if (!TextUtils.isEmpty(shape.reference) && !TextUtils.isEmpty(shape.source)) {
                                    storage = SyncDatabase.getInstance(context).getStorage(shape.reference, shape.source);

                                    if (storage != null) {
                                        anchorV = 1;

                                        // Create a text label also
                                        if (!TextUtils.isEmpty(storage.vSeli)) {
                                            // Places the storage label right of and above the
                                            // icon; for example, with a 20 px storage icon size,
                                            // offsetX is 12 and offsetY is -36.
                                            float offsetX = context.getResources().getDimensionPixelSize(R.dimen.icon_marker_size_medium_storage) * 0.6f;
                                            float offsetY = -context.getResources().getDimensionPixelSize(R.dimen.icon_marker_size_medium_storage) * 1.8f;
                                            addTextLabel(newOverlays, geometry, shape, storage.vSeli, offsetX, offsetY);
                                        }
                                    }
                                }
                            }

                            // With a found storage, the icon comes from the storage's state and
                            // the storage itself becomes the tag, so taps on it broadcast its
                            // code; otherwise the feature type string is the tag. Storage-type
                            // features use the large icon size even when no storage was found.
                            markerOverlay.addMarker(context, latlng, storage != null ? shape.getIconResIdByState(storage) : shape.getIconResId(), null, -1, storage != null ? storage : tag,
                                    storage != null || shape.isStorageType() ? R.dimen.icon_marker_size_large : R.dimen.icon_marker_size_medium, anchorV);
                        }
                    }




                    // Draw text label
                    if (!TextUtils.isEmpty(shape.getLabelText()) && geometry instanceof Point && TextUtils.isEmpty(shape.source) && !shape.isStorageType()) {
                        // Icon features get their own label only for points without a source that
                        // are not storage types; storage points get the storage label above
                        // instead.
                        float pixelOffsetY = 0;
                        if (shape.getIconResId() != -1) {
                            // The label sits 2.8 icon sizes above a point with an icon, or 1.5
                            // without one; for example, with a 20 px medium icon size the offsets
                            // are -56 and -30.
                            pixelOffsetY -= context.getResources().getDimensionPixelSize(R.dimen.icon_marker_size_medium) * 2.8;
                        } else {
                            pixelOffsetY -= context.getResources().getDimensionPixelSize(R.dimen.icon_marker_size_medium) * 1.5;
                        }

                        // addTextLabel casts the geometry to Point, which this branch already
                        // checked.
                        addTextLabel(newOverlays, geometry, shape, shape.getLabelText(), 0, pixelOffsetY);
                    }
                }
            }

            // Draw all markers at once, as its an overlay itself
            if (markerOverlay != null) {
                // Added last to newOverlays, so markers are attached after fills and labels in the
                // swap.
                newOverlays.add(markerOverlay);
            }
        }

        // Add the new overlays to the map
        MapManager.getConfig().runWhenReady(new Runnable() {
            @Override
            public void run() {

                // When mapView is null, nothing is swapped and lastSelectedId stays the same, so
                // the next call for the same worksite rebuilds.
                if (mapView != null) {
                    // Remove previously added overlays
                    for (Overlay o : overlays) {
                        mapView.getOverlays().remove(o);
                    }

                    // Add all new overlays
                    for (Overlay o : newOverlays) {

                        // Itemized overlays go through addItemizedOverlay; all others use
                        // addOverlay.
                        if (o instanceof ItemizedIconOverlay) {
                            mapView.addItemizedOverlay((ItemizedIconOverlay)o);
                        } else {
                            mapView.addOverlay(o);
                        }
                    }

                    // Assign as current set of overlays
                    overlays = newOverlays;

                    // Line decorations overlays are added in the end
                    mapView.getOverlays().remove(fillOverlay);
                    mapView.getOverlays().remove(holeOverlay);

                    // Removed just before, so each line overlay appears once and ends up after
                    // every overlay added above.
                    mapView.addOverlay(fillOverlay);
                    mapView.addOverlay(holeOverlay);

                    // Read again here, so it records whichever worksite is active when the swap
                    // actually runs.
                    lastSelectedId = AppSettings.getActiveWorksiteId(context);
                }
            }
        });
    }

    /**
     * Requires a Point geometry, since it is cast without a check; the label uses the feature's
     * font color and size, shifted by the given pixel offsets.
     */
    private void addTextLabel(List<Overlay> overlays, Geometry geometry, MapFeature shape, String text, float pixelOffsetX, float pixelOffsetY) {
        Point point = (Point) geometry;

        // Use font color and size from the shape
        int color = shape.getFontColor(context);
        int size = shape.getFontSize(context);

        overlays.add(new TextLabelOverlay(context, new LatLng(point.getY(), point.getX()),
                text, color, true, size, true, pixelOffsetX, pixelOffsetY, Paint.Align.CENTER, null, 45, null));
    }

    /**
     * Sends broadcast when a storage icon is tapped
     * @param pvt The active worksite
     * @param storage The storage that was tapped on
     */
    private void broadcastIconTap(String pvt, Delivery storage) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app for this
        // action get it.
        Intent intent = new Intent("broadcast_storage_icon_tapped");
        intent.putExtra("pvt", pvt);
        if (storage != null) {
            intent.putExtra("vkoodi", storage.vKoodi);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Forces the next updateOverlays call to rebuild even if the active worksite has not changed.
     */
    public static void resetSelection() {
        lastSelectedId = null;
    }
}
