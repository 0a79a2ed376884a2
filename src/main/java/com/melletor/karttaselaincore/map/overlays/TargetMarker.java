/*
 * Shows the quick navigation target as a pin at a given position with a label. Tapping it opens
 * the quick navigation dialog instead of an info window. Its identity is null and its timestamp
 * zero. Two instances are equal only when both have the same non-null label and location.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class TargetMarker extends AbstractInfoMarker {

    /**
     * Shared by all instances and loaded from the context of the first construction.
     */
    private static Drawable icon;
    public LatLng location;
    public String label;

    public TargetMarker(Context context, String label, LatLng location) {
        super(label, null, location,
                (int) context.getResources().getDimension(R.dimen.marker_pin_label_margin));

        if (icon == null) {
            icon = loadScaledIcon(context, R.drawable.ic_navigation_target);
        }

        setMarker(icon, false);
        // BOTTOM_CENTER places the bottom middle of the pin image at the location.
        setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        this.label = label;
        this.location = location;
    }

    /**
     * Tapping the marker therefore stores a null selected id. The reselect loop in
     * MapOverlayManager skips markers with a null identity.
     */
    @Override
    protected String getIdentity() {
        return null;
    }

    @Override
    protected long getTimeStamp() {
        return 0;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        // does not return a tooltip, see onBubbleBound()
        return null;
    }

    @Override
    protected void onBubbleBound(InfoWindow bubble) {
        // no tooltip created at click, instead starts the quick navigation dialog
        DialogUtils.showQuickNavigationDialog(bubble.getMapView().getContext(), location);
    }

    @Override
    public void prepareIcon(Context context) {
        // no tooltip created at click, instead starts the quick navigation dialog
        DialogUtils.showQuickNavigationDialog(context, location);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TargetMarker other = (TargetMarker) obj;
        // Both label and location must be non-null and equal. A marker with a null label or
        // location equals nothing, not even itself.
        return (this.location != null && other.location != null && this.location.equals(other.location))
                && (this.label != null && other.label != null && this.label.equals(other.label));
    }

}
