/*
 * Map pin for a stored sync item, using a route pin or a plain pin depending on the item, labelled
 * with its notes and anchored at the bottom centre. Tapping its tooltip, or calling prepareIcon,
 * opens the location options dialog for the item. The item's id and update time serve as the
 * marker's identity and timestamp.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class SyncItemMarker extends AbstractInfoMarker {

    /**
     * Cached statically, one icon per kind, each loaded with the first context that needs it.
     */
    private static Drawable pinIcon;
    private static Drawable routePinIcon;
    private final SyncItem syncItem;

    public SyncItemMarker(Context context, SyncItem si) {
        super(si.notes, null, si.location,
                (int)context.getResources().getDimension(R.dimen.marker_pin_label_margin));

        if (si.isRoute()) {
            if (routePinIcon == null) {
                routePinIcon = loadScaledIcon(context, R.drawable.ic_map_route_pin);
            }
            setMarker(routePinIcon, false);
        } else {
            if (pinIcon == null) {
                pinIcon = loadScaledIcon(context, R.drawable.ic_map_pin);
            }
            setMarker(pinIcon, false);
        }
        setHotspot(Marker.HotspotPlace.BOTTOM_CENTER);
        syncItem = si;
    }

    @Override
    protected void onBubbleBound(InfoWindow bubble) {
        DialogUtils.showLocationOptions(bubble.getView().getContext(), syncItem);
    }

    @Override
    protected String getIdentity() {
        return syncItem.id;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        final InfoWindow tooltip = new InfoWindow(R.layout.annotation_marker_tooltip, mapView);

        // The whole tooltip view is clickable and routes through onBubbleBound.
        tooltip.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBubbleBound(tooltip);
            }
        });
        tooltip.setOnTouchListener(null);
        return tooltip;
    }

    @Override
    protected long getTimeStamp() {
        // The item's update time serves as the marker timestamp.
        return syncItem.updatedAt;
    }

    @Override
    public void prepareIcon(Context context) {
        // Opens the same dialog as a tooltip tap, rather than preparing a drawable.
        DialogUtils.showLocationOptions(context, syncItem);
    }
}
