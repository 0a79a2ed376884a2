/*
 * Draws a centre icon at the middle of the map and, around it, an arrow with a distance label for
 * each navigation target. On every draw, rebuildEntries rebuilds the targets from preferences:
 * navigated markers that are also shown (plus the selected marker), navigated features and an
 * optional quick-navigation location. Entries that already exist are reused, so their armed flag
 * and tap bounds persist. Drawing records each arrow's tap area in view coordinates, and
 * onSingleTapConfirmed tests taps against those areas: the first tap moves the map to the target
 * and arms it, and a second tap clears its navigation. The centre icon fades out frame by frame,
 * with a handler redrawing every 50 ms while any alpha remains.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.features.FeatureDatabase;
import com.melletor.karttaselaincore.database.features.FeatureItem;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RouteDistanceOverlay extends Overlay {

    /**
     * Alpha of the centre icon, from 0 to 255. show() sets it to full and each draw lowers it
     * unless forceVisible is set.
     */
    private int fadeAlpha;

    private Context context;
    private Bitmap defaultIcon;
    private Bitmap arrowIcon;
    private Bitmap closeIcon;
    private Bitmap annotationIcon;
    private Bitmap feedbackIcon;
    private Paint textPaint = new Paint();
    private Paint fadePaint = new Paint();
    private String selectedId;
    private Matrix matrix = new Matrix();

    private boolean forceVisible = false;
    private boolean drawEnabled = true;
    /**
     * Keyed by target id; insertion order keeps markers first, then features, then the
     * quick-navigation entry.
     */
    private Map<String, RouteEntry> entries = new LinkedHashMap<>();
    private Handler handler = new Handler();
    private final int defaultColor;
    private final int selectedColor;

    private enum EntryType {
        Marker,
        Feature
    }

    /**
     * One navigation target. armed is set by the first tap on its arrow, and bounds is the arrow's
     * tap area from the last draw, in view pixels, which stays null until the arrow is drawn.
     */
    private class RouteEntry {
        EntryType type;
        LatLng location;
        String id;
        boolean armed;
        RectF bounds;

        /**
         * Identity is the id alone, and TextUtils.equals also treats two null ids as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof RouteEntry) {
                RouteEntry other = (RouteEntry) o;
                return TextUtils.equals(id, other.id);
            }

            return false;
        }

        /**
         * Clearing the navigated flag makes the next rebuildEntries leave the target out. For
         * markers the selected marker id is cleared too, because rebuildEntries would otherwise
         * add it back.
         */
        private void clearNavigation() {
            switch (type) {
                case Feature: {
                    CorePreferences.setFeatureNavigated(context, id, false);
                    break;
                }

                case Marker: {
                    CorePreferences.setMarkerNavigated(context, id, false);
                    CorePreferences.setSelectedMarkerId(context, null);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public RouteDistanceOverlay(Context context, Bitmap image) {
        super(context);
        this.defaultIcon = image;

        this.setOverlayIndex(70);
        this.arrowIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_navigation_arrow);
        this.closeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_close_white_24dp);
        this.annotationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_new_annotation_marker);
        this.feedbackIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_new_map_feedback_marker);
        this.defaultColor = context.getResources().getColor(R.color.directionArrowDefaultColor);
        this.selectedColor = context.getResources().getColor(R.color.directionArrowSelectedColor);
        this.context = context;
        this.textPaint.setTextSize(this.context.getResources().getDimension(R.dimen.navigation_distance_text_size));
        this.textPaint.setColor(Color.WHITE);
    }

    public void setForceVisible(boolean forceVisible) {
        this.forceVisible = forceVisible;
    }

    public void show() {
        fadeAlpha = 255;
    }

    public void setDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
    }

    /**
     * Uses the bounds from the previous draw; the first entry, in map order, whose area contains
     * the tap handles it and consumes the event.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        final float x = event.getX();
        final float y = event.getY();

        for (RouteEntry route : entries.values()) {
            if (route.bounds != null && route.bounds.contains(x, y)) {
                if (!route.armed) {
                    MapManager.getConfig().moveToLocation(route.location, null);
                    route.armed = true;

                } else {
                    route.clearNavigation();
                }

                mapView.invalidate();
                return true;
            }
        }

        return super.onSingleTapConfirmed(event, mapView);
    }

    @Override
    protected void draw(final Canvas canvas, final MapView mapView, boolean shadow) {
        // Nothing is drawn in the shadow pass.
        if (shadow) {
            return;
        }

        // Do not draw this icon while the map is scaled
        if (mapView.getScale() != 1) {
            return;
        }

        // Calculate the draw offsets
        Bitmap image = (CorePreferences.isCreatingAnnotation(context) ||
                AppSettings.hasCreatingStorage(context) || AppSettings.getEditedGeometryId(context) != null)
                ? annotationIcon :
                (CorePreferences.isMapFeedbackCreating(context))
                        ? feedbackIcon
                        : defaultIcon;

        // Centre of the current clip area, used as the pivot for undoing the map's scale and
        // rotation. The centre icon shows annotation-creation or storage-editing mode, map
        // feedback mode, or the default image.
        final Point supposedScreenCenter = new Point(canvas.getClipBounds().left + canvas.getWidth()/2, canvas.getClipBounds().bottom - canvas.getHeight()/2);
        final Point iconOffset = new Point(-image.getWidth() / 2, -image.getHeight() / 2);

        // Resize the icon based on the scale level
        canvas.save();
        // Scaling by the inverse of the map scale keeps the icons at a constant size; the rotation
        // makes everything below drawn in screen-up orientation.
        float scale = 1/mapView.getScale();
        canvas.scale(scale, scale, supposedScreenCenter.x, supposedScreenCenter.y);
        canvas.rotate(-mapView.getMapOrientation(), supposedScreenCenter.x, supposedScreenCenter.y);

        Point supposedScreenCenter2 = new Point(canvas.getClipBounds().left + canvas.getWidth()/2, canvas.getClipBounds().bottom - canvas.getHeight()/2);
        // From here the canvas origin is the view centre, so the arrow matrix and the centre icon
        // offset are relative to it.
        canvas.translate(supposedScreenCenter2.x, supposedScreenCenter2.y);

        // Rebuilt on every frame, so preference changes show on the next redraw.
        rebuildEntries();

        if (drawEnabled) {
            for (RouteEntry route : entries.values()) {
                // Arrows sit at most 1.5 arrow heights from the centre, even for far targets.
                float maxImageDistance = arrowIcon.getHeight() * 1.5f;
                final LatLng location = route.location;
                final Projection pj = mapView.getProjection();

                // draw to the right place...
                final PointF centerLocation2 = pj.toPixels(location, null);

                // Target position relative to the view centre, in pixels.
                float dx = (float) centerLocation2.x - (float) mapView.getWidth() / 2;
                float dy = (float) centerLocation2.y - (float) mapView.getHeight() / 2;

                // calculate the angle given center of screen as origo
                double distance = Math.sqrt(dx * dx + dy * dy);
                // atan2(dx, -dy) gives degrees clockwise from screen up: a target straight above
                // gives 0, and one directly to the right (dx > 0, dy = 0) gives 90.
                float angle = (float) Math.toDegrees((float) Math.atan2(dx, -dy));

                // Distance from the map centre, not from the user. Above 1000 it is divided by
                // 1000 for the kilometre format, so 2500 becomes 2.5; exactly 1000 still uses the
                // metre format.
                float distanceToTarget = location.distanceTo(mapView.getCenter());
                String distanceText;
                if (distanceToTarget > 1000) {
                    distanceText = String.format(context.getString(R.string.route_length_value_kilometers), distanceToTarget / 1000);
                } else {
                    distanceText = String.format(context.getString(R.string.route_length_value_meters), distanceToTarget);
                }

                float wpDistance = textPaint.measureText(distanceText);

                // Targets within a thirtieth of the arrow width of the centre get no arrow, and
                // their bounds keep their previous value.
                if (distance > (arrowIcon.getWidth() / 30.0f)) {

                    // Move the arrow to be near the selected marker
                    if (route.armed || distance == 0) angle = 0;

                    // The arrow is centred horizontally and its top placed min(distance,
                    // maxImageDistance) above the origin, then rotated about the origin toward the
                    // target.
                    matrix.setTranslate(-arrowIcon.getWidth() / 2.0f, (float) -Math.min(distance, maxImageDistance));
                    matrix.postRotate(angle, 0.0f, 0.0f);
                    if (selectedId != null && route.id.equals(selectedId)) {
                        // LightingColorFilter multiplies the arrow's colours by the tint, so the
                        // selected marker's arrow uses a different colour from the rest.
                        textPaint.setColorFilter(new LightingColorFilter(selectedColor, 1));
                    } else {
                        textPaint.setColorFilter(new LightingColorFilter(defaultColor, 1));
                    }
                    canvas.drawBitmap(arrowIcon, matrix, textPaint);
                    textPaint.setColorFilter(null);

                    float[] points = new float[9];
                    matrix.getValues(points);

                    // The arrow's centre, mapped through the same matrix, is where the distance
                    // label is centred.
                    points = new float[]{arrowIcon.getWidth() / 2.0f, arrowIcon.getHeight() / 2.0f};
                    matrix.mapPoints(points);

                    canvas.drawText(distanceText, points[0] - wpDistance / 2, points[1] + textPaint.getTextSize() / 2, textPaint);

                    // Rotating by the canvas rotation turns the label point back into screen axes,
                    // and adding half the view size moves it from centre-relative to view
                    // coordinates. The tap area is half the arrow's size: for a 48×48 arrow it is
                    // 24×24 around that point.
                    matrix.setRotate(-mapView.getMapOrientation());
                    matrix.mapPoints(points);

                    route.bounds = new RectF(
                            points[0] - arrowIcon.getWidth() / 4.0f + mapView.getWidth() / 2.0f,
                            points[1] - arrowIcon.getHeight() / 4.0f + mapView.getHeight() / 2.0f,
                            points[0] + arrowIcon.getWidth() / 4.0f + mapView.getWidth() / 2.0f,
                            points[1] + arrowIcon.getHeight() / 4.0f + mapView.getHeight() / 2.0f
                    );
                }
            }
        }

        // Each frame subtracts max(1, (255 - alpha) / 5), so the fade speeds up: 255 goes to 254,
        // while 100 drops by 31 to 69. forceVisible pins it at 255.
        if (fadeAlpha > 0 || forceVisible || !entries.isEmpty()) {
            if (forceVisible) {
                fadeAlpha = 255;
            } else {
                int delta = Math.max(1, (255 - fadeAlpha) / 5);
                fadeAlpha = Math.max(0, fadeAlpha - delta);
            }
            fadePaint.setAlpha(fadeAlpha);
            canvas.drawBitmap(image, iconOffset.x, iconOffset.y, fadePaint);
        }

        // Always refresh the view when fading out
        if (fadeAlpha > 0) {
            // Earlier pending redraws are removed first, so only one redraw is queued at a time.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mapView.invalidate();
                }
            }, 50L);
        }

        // Undoes the scale, rotation and translation applied after save().
        canvas.restore();
    }

    private void rebuildEntries() {
        Map<String, RouteEntry> newEntries = new LinkedHashMap<>();
        // Markers are candidates when navigated or currently selected, but they become entries
        // only if they are also among the shown annotation ids.
        Set<String> selectedMarkers = CorePreferences.getNavigatedMarkerIds(context);
        this.selectedId = CorePreferences.getSelectedMarkerId(context);
        if (selectedId != null) {
            selectedMarkers.add(selectedId);
        }
        Set<String> shownIds = CorePreferences.getShownAnnotationIds(context);
        if (CorePreferences.getSelectedMarkerId(context) != null) {
            shownIds.add(CorePreferences.getSelectedMarkerId(context));
        }

        for (String id : selectedMarkers) {
            if (shownIds.contains(id)) {
                RouteEntry entry;
                // Reusing the existing object keeps its armed flag and tap bounds across redraws.
                if (entries.get(id) != null) {
                    newEntries.put(id, entries.get(id));
                } else {
                    // New markers are looked up in the annotation database; ids it does not find
                    // are skipped.
                    SyncItem annotation = SyncDatabase2.getInstance(context).getAnnotation(id, true);

                    if (annotation != null) {
                        entry = new RouteEntry();
                        entry.type = EntryType.Marker;
                        entry.id = annotation.id;
                        entry.location = annotation.location;
                        newEntries.put(annotation.id, entry);
                    }
                }
            } else if (CorePreferences.getNavigatedMarkerIds(context).contains(id)) {
                // A navigated marker that is no longer shown has its navigated flag cleared, so it
                // stops being a target.
                CorePreferences.setMarkerNavigated(context, id, false);
            }
        }

        // Navigated features are added without the shown-ids check; ids missing from the feature
        // database are skipped.
        for (String id : CorePreferences.getNavigatedFeatureIds(context)) {
            RouteEntry entry;

            if (entries.get(id) != null) {
                newEntries.put(id, entries.get(id));
            } else {
                FeatureItem feature = FeatureDatabase.getInstance(context).findFeatureById(id);
                if (feature != null) {
                    entry = new RouteEntry();
                    entry.type = EntryType.Feature;
                    entry.id = feature.id;
                    entry.location = feature.getPosition();
                    newEntries.put(feature.id, entry);
                }
            }
        }

        // The quick-navigation target needs both a stored location and the feature enabled. Its
        // entry is created anew on each rebuild, under a fixed id.
        LatLng location = CorePreferences.getQuickNavigationLocation(context);
        if (location != null && CorePreferences.isQuickNavigationEnabled(context)) {
            RouteEntry entry = new RouteEntry();
            entry.type = EntryType.Feature;
            entry.id = "quick_navigtion_location";
            entry.location = location;
            newEntries.put("quick_navigtion_location", entry);
        } else {
            newEntries.remove("quick_navigtion_location");
        }

        // Replacing the map drops every target not rebuilt above, together with its bounds.
        entries = newEntries;
    }
}
