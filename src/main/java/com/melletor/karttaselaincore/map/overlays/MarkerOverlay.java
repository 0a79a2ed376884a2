/*
 * Map overlay that holds IconMarker items, creating them through addMarker and drawing and
 * hit-testing them with IconMarker data. Items are cast to IconMarker in both hit testing and
 * drawing, so every marker in the overlay must be one.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;

public class MarkerOverlay extends ItemizedIconOverlay
{

    public MarkerOverlay(Context ctx, OnItemGestureListener<Marker> pOnItemTapListener, int stackHeight) {
        super(ctx, new ArrayList<Marker>(), pOnItemTapListener);
        // stackHeight is passed on as the overlay index that orders this overlay among the map's
        // overlays.
        setOverlayIndex(stackHeight);
    }

    @Override
    protected boolean markerHitTest(Marker marker, Projection pj, float x, float y) {
        // Uses the IconMarker hit bounds, which are widened for icons below the minimum hit size,
        // so small icons still get a usable touch target.
        RectF rect = ((IconMarker)marker).getHitBounds(pj, null);
        return rect.contains(x, y);
    }

    public void addMarker(Context ctx, LatLng location, int icon, String text, int text_color, Object tag, int size_id) {
        // Alpha 1 draws the marker fully opaque, 255.
        addItem(new IconMarker(ctx, null, location, icon, text, text_color, tag, size_id, 1));
    }

    public void addMarker(Context ctx, LatLng location, int icon, String text, int text_color, Object tag, int size_id, double alpha) {
        addItem(new IconMarker(ctx, null, location, icon, text, text_color, tag, size_id, alpha));
    }

    @Override
    protected void onDrawItem(ISafeCanvas pCanvas, Marker item, Projection pj, float curZoom, RectF drawArea, float viewOffset) {

        Drawable d = item.getDrawable();
        IconMarker m = (IconMarker) item;
        // Alpha is set just for this draw and reset to 255 after it, because plain icons share one
        // cached drawable and a lasting change would fade every marker using that icon.
        d.setAlpha(m.getAlpha());
            super.onDrawItem(pCanvas, item, pj, curZoom, drawArea, viewOffset);
            d.setAlpha(255);
    }
}
