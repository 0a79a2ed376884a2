/*
 * Edits one drawing at a time, whose id is kept in AppSettings as the edited geometry id, with the
 * original geometry id set when an existing drawing is being changed. activateCurrentDrawing or
 * startDrawingFrom sets up that state; addPoint, removeLastPoint, convertToPolygon and
 * setDrawingName each read the active drawing again from SyncDatabase, change it, save it and
 * broadcast an update. saveDrawing writes the result back, under the original id when there is
 * one, and starts a sync, while stopDrawing deletes the working row and clears both ids. Because
 * the stored ids are the shared state, a new manager on any Context sees the same drawing.
 */
package fi.dorvolix.silvalogis.draw_and_measure;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.google.android.gms.common.util.ArrayUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKBWriter;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class DrawAndMeasureManager {

    private Context context;
    /**
     * Coordinates are built from longitude and latitude, so this is in degrees: last (24.0, 60.0)
     * and new (24.000005, 60.000003) differ by less on both axes, so the new point is dropped.
     */
    final double SNAP_TOLERANCE = .00001;

    public DrawAndMeasureManager(Context context) {
        this.context = context;
    }

    public void activateCurrentDrawing() {
        // Does nothing while a drawing is already being edited.
        if (AppSettings.getEditedGeometryId(context) != null) {
            return;
        }
        MapFeature drawing = getActiveDrawing();

        if (drawing != null) {
            drawing.nameLocal = null;
        } else {
            drawing = createDrawing();
        }

        // Storing the id is what makes this feature the active drawing for the other methods.
        AppSettings.setEditedGeometryId(context, drawing.featureCode);

        Intent updatedIntent = new Intent("broadcast_draw_and_measure_update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    }

    public void startDrawingFrom(String drawingId) {
        if (AppSettings.getEditedGeometryId(context) != null) {
            return;
        }
        MapFeature drawing = SyncDatabase.getInstance(context).getWorksiteGeometryById(drawingId);
        // The copy gets a fresh UUID so the original row stays untouched until saveDrawing or
        // stopDrawing.
        drawing.featureCode = UUID.randomUUID().toString();
        drawing.nameLocal = null;
        SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);

        // The original id is what saveDrawing writes back to and what isPointDrawing,
        // removeLastPoint and applyStyle compare against.
        AppSettings.setOriginalGeometryId(context, drawingId);
        AppSettings.setEditedGeometryId(context, drawing.featureCode);

        Intent updatedIntent = new Intent("broadcast_draw_and_measure_update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    }

    public void stopDrawing() {
        // For a copy this drops only the working row; for a new drawing it drops the drawing
        // itself.
        SyncDatabase.getInstance(context).deleteWorksiteGeometry(AppSettings.getEditedGeometryId(context));

        AppSettings.setEditedGeometryId(context, null);
        AppSettings.setOriginalGeometryId(context, null);

        Intent updatedIntent = new Intent("broadcast_draw_and_measure_update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    }

    public void saveDrawing() {
        MapFeature drawing = getActiveDrawing();
        if (drawing != null) {

            // The change type is created when the description is empty and updated otherwise.
            if (TextUtils.isEmpty(drawing.description)) {
                drawing.nameLocal = SyncTypes.ChangeType.created.toString();
            } else {
                drawing.nameLocal = SyncTypes.ChangeType.updated.toString();
            }

            if (AppSettings.getOriginalGeometryId(context) != null) {
                // The working row is removed and the feature takes the original's id, so it is
                // saved under that id.
                SyncDatabase.getInstance(context).deleteWorksiteGeometry(drawing.featureCode);
                drawing.featureCode = AppSettings.getOriginalGeometryId(context);
                AppSettings.setOriginalGeometryId(context, null);
            }

            // A label "Tie" becomes "LOGIS: Tie", one already starting with "LOGIS: " is kept, and
            // an empty or null label becomes "LOGIS".
            if (!TextUtils.isEmpty(drawing.label) && !drawing.label.startsWith("LOGIS: ")) {
                drawing.label = "LOGIS: " + drawing.label;
            } else if (TextUtils.isEmpty(drawing.label)) {
                drawing.label = "LOGIS";
            }
            SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);
            AppSettings.setEditedGeometryId(context, null);

            Intent updatedIntent = new Intent("broadcast_draw_and_measure_update");
            LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);

            SyncManager.runSync(context);
        }
    }

    /**
     * Appends a new point to the currently drawn geometry.
     */
    public void addPoint(LatLng point) {
        MapFeature drawing = getActiveDrawing();
        // A drawing of type 77, the polygon type in applyStyle, takes no more points; an active
        // drawing must exist.
        if (drawing.featureType == 77) {
            return;
        }

        Geometry geometry = drawing.getGeometry();
        // Computed before appending: true when there is no geometry yet or the original being
        // edited is a point, and it picks the point style 206 over the line style 300.
        boolean isPointDrawing = !(geometry != null && !isPointDrawing());
        geometry = appendCoordinate(point, geometry);

        // WKBWriter(2) writes two-dimensional WKB.
        drawing.setGeometryBytes(new WKBWriter(2).write(geometry));
        applyStyle(drawing, isPointDrawing ? 206 : 300);
        SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);

        broadcastUpdate();
    }

    private Geometry appendCoordinate(LatLng point, Geometry geometry) {
        Coordinate newCoordinate = new Coordinate(point.getLongitude(), point.getLatitude());
        GeometryFactory f = new GeometryFactory();
        // With no geometry, or when editing a point, the point is replaced rather than extended;
        // otherwise a second tap turns one point into a two-coordinate line string.
        if (geometry == null || isPointDrawing()) {
            geometry = f.createPoint(newCoordinate);
        } else {
            Coordinate[] currentCoords = geometry.getCoordinates();
            Coordinate lastCoordinate = currentCoords[currentCoords.length - 1];

            if (Math.abs(lastCoordinate.x - newCoordinate.x) < SNAP_TOLERANCE && Math.abs(lastCoordinate.y - newCoordinate.y) < SNAP_TOLERANCE) {
                return geometry;
            }

            Coordinate[] newCoords = ArrayUtils.appendToArray(currentCoords, newCoordinate);
            geometry = f.createLineString(newCoords);
        }
        return geometry;
    }

    private boolean isPointDrawing() {
        MapFeature editedDrawing = getEditedDrawing();
        // Looks at the original being edited, not the active drawing, and is false when there is
        // none.
        return editedDrawing != null && (editedDrawing.featureType == 206 || editedDrawing.getGeometry() instanceof Point);
    }

    public void removeLastPoint() {
        MapFeature drawing = getActiveDrawing();
        Geometry geometry = drawing.getGeometry();
        if (geometry == null) {
            return;
        }

        MapFeature originalGeometry = getEditedDrawing();
        // When editing a point, undo restores the original's geometry, saving only if it differs.
        if (originalGeometry != null && originalGeometry.featureType == 206) {
            if (!Arrays.equals(originalGeometry.getGeometryBytes(), drawing.getGeometryBytes())) {
                drawing.setGeometryBytes(originalGeometry.getGeometryBytes());
                SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);
                broadcastUpdate();
            }
            return;
        }

        GeometryFactory f = new GeometryFactory();

        ArrayList<Coordinate> coords = ArrayUtils.toArrayList(geometry.getCoordinates());
        if (coords.size() > 0) {
            // A line of three coordinates becomes two, two becomes a point, and one leaves no
            // geometry. A polygon turns back into a line, since its ring's closing coordinate is
            // the one removed.
            coords.remove(coords.size() - 1);
        }

        boolean isPointDrawing = false;
        Coordinate[] coordinates = coords.toArray(new Coordinate[0]);
        if (coordinates.length == 1) {
            geometry = f.createPoint(coordinates[0]);
            isPointDrawing = true;
        } else if (coordinates.length > 1) {
            geometry = f.createLineString(coordinates);
        } else {
            geometry = null;
        }

        if (geometry == null) {
            drawing.setGeometryBytes((byte[]) null);
        } else {
            drawing.setGeometryBytes(new WKBWriter(2).write(geometry));
        }
        // With no geometry left, applyStyle returns at once and the old type stays.
        applyStyle(drawing, isPointDrawing ? 206 : 300);
        SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);

        broadcastUpdate();
    }

    private MapFeature getActiveDrawing() {
        // Looks the drawing up by the edited geometry id.
        return SyncDatabase.getInstance(context).getWorksiteGeometryById(AppSettings.getEditedGeometryId(context));
    }

    private MapFeature getEditedDrawing() {
        // Looks the original up by the original geometry id.
        MapFeature feature = SyncDatabase.getInstance(context).getWorksiteGeometryById(AppSettings.getOriginalGeometryId(context));
        return feature;
    }

    private MapFeature createDrawing() {
        String worksiteId = AppSettings.getActiveWorksiteId(context);
        MapFeature drawing = new MapFeature();

        // The worksite id must contain "/": "A/12" gives featureGroup "A" and styleCode 12.
        drawing.featureGroup = worksiteId.substring(0, worksiteId.indexOf("/"));
        drawing.reference = worksiteId;
        drawing.majorCode = 0;
        drawing.styleCode = Integer.valueOf(worksiteId.substring(drawing.featureGroup.length() + 1));
        drawing.priority = Integer.valueOf(CorePreferences.getOrganizationCertificationNumber(context));
        // The resource id is kept as text here; the list activity compares it when deleting.
        drawing.extraLabel = String.valueOf(AppSettings.getResourceId(context));
        drawing.featureCode = UUID.randomUUID().toString();

        // Saved at once so getActiveDrawing can find it by id.
        SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);

        return drawing;
    }

    protected void broadcastUpdate() {
        Intent updatedIntent = new Intent("broadcast_draw_and_measure_update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    }

    public boolean hasUnsavedChanges() {
        MapFeature activeDrawing = getActiveDrawing();
        String editedGeometryId = AppSettings.getOriginalGeometryId(context);
        // For an edited copy, any difference in label or geometry bytes from the original counts
        // as unsaved.
        if (editedGeometryId != null) {
            MapFeature originalDrawing = SyncDatabase.getInstance(context).getWorksiteGeometryById(AppSettings.getOriginalGeometryId(context));
            return !TextUtils.equals(originalDrawing.label, activeDrawing.label)
                    || !Arrays.equals(originalDrawing.getGeometryBytes(), activeDrawing.getGeometryBytes());
        }
        // Otherwise unsaved means no drawing or a nameLocal not yet set by saveDrawing.
        return activeDrawing == null || activeDrawing.nameLocal == null;
    }

    public double getLength() {
        MapFeature drawing = getActiveDrawing();
        if (drawing != null) {
            // Whether the feature is of type 77 is passed to the length calculation; 0 is returned
            // with no drawing.
            return SyncDatabase.getInstance(context).calculateRouteLength(drawing.getGeometryBytes(), drawing.featureType == 77);
        }
        return 0;
    }

    public double getArea() {
        MapFeature drawing = getActiveDrawing();
        if (drawing != null) {
            // Area comes only from getMultiPolygon, and is 0 when it gives nothing.
            Geometry geometry = drawing.getMultiPolygon();
            if (geometry != null) {
                return SyncDatabase.getInstance(context).calculateRouteArea(new WKBWriter(2).write(geometry));
            }
        }
        return 0;
    }

    public boolean hasDrawingData() {
        MapFeature drawing = getActiveDrawing();
        if (drawing != null) {
            return drawing.getGeometryBytes() != null;
        }
        return false;
    }

    /**
     * Turns the active drawing into polygon
     */
    public boolean convertToPolygon() {
        MapFeature drawing = getActiveDrawing();
        if (drawing.featureType == 77) {
            return false;
        }

        Geometry geometry = drawing.getGeometry();
        // A ring needs at least three distinct points, so two or fewer show a message and nothing
        // changes.
        if (geometry == null || geometry.getCoordinates().length <= 2) {
            Toast.makeText(context, context.getString(R.string.cant_snap_route), Toast.LENGTH_SHORT).show();
            return false;
        }

        GeometryFactory f = new GeometryFactory();
        Coordinate[] coordinates = geometry.getCoordinates();
        // Closing the ring: A, B, C becomes A, B, C, A, the four points a JTS ring needs at least.
        coordinates = ArrayUtils.appendToArray(coordinates, coordinates[0]);
        Polygon polygon = f.createPolygon(coordinates);

        drawing.setGeometryBytes(new WKBWriter(2).write(polygon));
        // Type 77 also makes addPoint refuse further points.
        applyStyle(drawing, 77);
        SyncDatabase.getInstance(context).saveWorksiteGeometry(drawing);

        broadcastUpdate();
        return true;
    }

    public void setDrawingName(String drawingName) {
        MapFeature featureWithStyle = getActiveDrawing();
        if (featureWithStyle != null) {
            // The label is stored as given; saveDrawing adds the prefix.
            featureWithStyle.label = drawingName;
            SyncDatabase.getInstance(context).saveWorksiteGeometry(featureWithStyle);

            broadcastUpdate();
        }
    }

    public String getDrawingName() {
        MapFeature activeDrawing = getActiveDrawing();
        // An active drawing must exist.
        return activeDrawing.getLabelText();
    }

    private void applyStyle(MapFeature featureWithStyle, int newStyle) {
        // Without geometry the style is left as it is.
        if (featureWithStyle.getGeometry() == null) {
            return;
        }

        MapFeature editedDrawing = getEditedDrawing();
        // An edited drawing keeps the original's style, rank and type while its geometry class or
        // type still matches; otherwise the defaults below are used.
        if (editedDrawing != null && (editedDrawing.getGeometry().getClass().equals(featureWithStyle.getGeometry().getClass())
                || editedDrawing.featureType == newStyle)) {
            featureWithStyle.setStyleJson(context, editedDrawing.getStyleJson());
            featureWithStyle.rank = editedDrawing.rank;
            featureWithStyle.featureType = (editedDrawing.featureType);

        } else {
            // A type outside these three cases only sets featureType.
            featureWithStyle.featureType = newStyle;
            switch (newStyle) {
                case 206: // point
                    featureWithStyle.rank = (22);
                    featureWithStyle.setStyleJson(context, null);
                    break;

                case 300: // line
                    featureWithStyle.rank = (21);
                    featureWithStyle.setStyleJson(context, "{\"lineWidth\":2,\"lineColor\":\"#ff9400\",\"lineType\":\"solid\"}");
                    break;

                case 77: // polygon
                    featureWithStyle.rank = (66);
                    featureWithStyle.setStyleJson(context, "{\"lineWidth\":3,\"lineColor\":\"#ff9400\",\"lineType\":\"solid\",\"fillColor\":\"#ff9400\",\"opacity\":\"0.5\"}");
                    break;
            }

        }
    }
}
