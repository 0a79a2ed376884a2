/*
 * Base class for map markers that open a single info window bubble, scale their pin icon to a
 * fixed height, and compare equal by an identity string. Subclasses supply the timestamp, the
 * identity, icon preparation and a hook for a bound bubble.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public abstract class AbstractInfoMarker extends Marker {
    public AbstractInfoMarker(String title, String description, LatLng position, int res) {
        super(null, title, description, position);
    }

    /**
     * Nothing happens when there is no bubble or it is already bound to this marker, so opening
     * twice does not show it again.
     */
    public void openInfoWindow(MapView mapView) {
        InfoWindow bubble = getToolTip(mapView);
        if (bubble != null && bubble.getBoundMarker() != this) {
            showBubble(bubble, mapView, false);
            setToolTip(bubble);
        }
    }

    public void closeInfoWindow(MapView mapView) {
        InfoWindow bubble = getToolTip(mapView);
        if (bubble != null) {
            bubble.close();
        }
    }

    protected abstract long getTimeStamp();

    protected abstract String getIdentity();

    public abstract void prepareIcon(Context context);

    protected abstract void onBubbleBound(InfoWindow bubble);

    /**
     * Expects a bitmap drawable. The height comes from the marker_pin_height dimension and the
     * width keeps the aspect ratio: a 100×200 bitmap with height 60 becomes 30×60. Multiplying
     * before dividing stops the integer quotient from rounding to 0.
     */
    protected Drawable loadScaledIcon(Context context, int iconId) {
        Drawable resource = ContextCompat.getDrawable(context, iconId);
        Bitmap b = ((BitmapDrawable) resource).getBitmap();
        int newHeight = (int) context.getResources().getDimension(R.dimen.marker_pin_height);
        int newWidth = b.getWidth() * newHeight / b.getHeight();
        Bitmap bResized = Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
        bResized.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return new BitmapDrawable(context.getResources(), bResized);
    }

    /**
     * Markers are equal only when they have the same runtime class and equal non-null identities.
     * A marker with a null identity equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractInfoMarker other = (AbstractInfoMarker) obj;
        return getIdentity() != null
                && other.getIdentity() != null
                && getIdentity().equals(other.getIdentity());
    }
}
