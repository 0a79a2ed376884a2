package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.views.MapView;

/**
 * Marks the centre of the map with the given image while a new annotation, map feedback or
 * storage is placed, or a geometry is edited there. It is drawn only while active and visible.
 */
public class CenterMarkerOverlay extends Overlay {

    private final Bitmap bitmap;
    private boolean active;
    private boolean visible = true;
    private MapView mapView;

    public CenterMarkerOverlay(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Asks the map it is drawn on to draw again, which also decides again whether it is active.
     * Safe from any thread.
     */
    public void refresh() {
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        this.mapView = mapView;
        if (shadow || !active || !visible) {
            return;
        }
        PointF center = mapView.getProjection().toMapPixels(mapView.getCenter(), null);
        // Undo the map's scale so the marker keeps its size on screen
        float scaleFactor = 1.f / mapView.getScale();
        canvas.save();
        canvas.scale(scaleFactor, scaleFactor, center.x, center.y);
        canvas.drawBitmap(bitmap, center.x - bitmap.getWidth() / 2f, center.y - bitmap.getHeight() / 2f, null);
        canvas.restore();
    }
}
