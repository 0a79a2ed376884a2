/*
 * Draws a list of LatLng points as an open outline in the offline preview area color on the map
 * view. The constructor gives PathOverlay the color, the route line width and the points. draw
 * builds its own Path from the kept list on every frame, so it always uses the list the overlay
 * was built with.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.List;

public class AreaPreviewOverlay extends PathOverlay {

    private List<LatLng> points;

    public AreaPreviewOverlay(Context context, List<LatLng> points) {
        super(ContextCompat.getColor(context, R.color.offlinePreviewAreaColor),
                (int) context.getResources().getDimension(R.dimen.route_line_width)
        );

        setOverlayIndex(20);

        this.points  = points;

        addPoints(this.points);

    }

    /**
     * PathOverlay puts its points in Mercator map pixels; the outline is drawn where the view's
     * projection, which follows the map layer, puts them, at the width PathOverlay draws.
     */
    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Shadow passes draw nothing. With fewer than two points there is no segment to stroke, so
        // an empty or single-point list leaves the map unchanged.
        if (shadow || points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            // Every point is projected again on each frame, so the outline follows panning and
            // zooming. The first point starts the subpath and each later point adds a straight
            // segment; the path is never closed.
            PointF point = mapView.getProjection().toMapPixels(points.get(i), null);
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        float width = mPaint.getStrokeWidth();
        // The stroke width is divided by the map scale, so a base width of 6 at scale 2 strokes 3
        // canvas units. It is restored right after drawing so the shared paint keeps its base
        // width for the next frame.
        mPaint.setStrokeWidth(width / mapView.getScale());
        canvas.drawPath(path, mPaint);
        mPaint.setStrokeWidth(width);
    }
}
