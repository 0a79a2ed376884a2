/*
 * Map pin for an address: it shows a shared address icon anchored at its bottom centre, is
 * labelled with the address text, and opens a tooltip whose info section is hidden. Two markers
 * are equal only when both address and location are non-null and match.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class AddressMarker extends AbstractInfoMarker {

    public String address;
    public LatLng location;

    /**
     * Shared by all instances and loaded with the first constructor's context; later instances
     * reuse it.
     */
    private static Drawable icon;

    public AddressMarker(Context context, String address, LatLng location) {
        super(address, null, location, (int)context.getResources().getDimension(R.dimen.marker_pin_label_margin));

        if (icon == null) {
            icon = loadScaledIcon(context, R.drawable.ic_address_location);
        }

        setMarker(icon, false);
        setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        this.address = address;
        this.location = location;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        final InfoWindow tooltip = new InfoWindow(R.layout.annotation_marker_tooltip, mapView);

        View infoView = tooltip.getView().findViewById(R.id.tooltip_info);
        // Hides the info section so the tooltip shows only the label, and drops touch handling.
        infoView.setVisibility(View.GONE);

        tooltip.setOnTouchListener(null);

        return tooltip;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        AddressMarker ant = (AddressMarker)o;

        // A null address or location on either side makes the result false, even when a marker is
        // compared with itself.
        if (location != null && ant.location != null && location.equals(ant.location) &&
                address != null && ant.address != null && address.equals((ant.address))) {
            return true;
        }

        return false;
    }

    @Override
    protected String getIdentity() {
        // No stored identity or time exists for this marker, so it returns null here and 0 for the
        // timestamp.
        return null;
    }

    @Override
    public void prepareIcon(Context context) {
    }

    @Override
    protected void onBubbleBound(InfoWindow bubble) {
    }

    @Override
    protected long getTimeStamp() {
        return 0;
    }
}
