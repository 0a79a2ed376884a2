/*
 * Holds the info markers on the map at overlay index 50 and controls which marker has its info
 * window open. A tap closes every other tooltip, shows or prepares the tapped marker and stores
 * its identity as the selected marker id. MapOverlayManager reads that id to reselect the marker
 * after a refresh. Every item is cast to AbstractInfoMarker, so only such markers may be added.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.view.animation.AnimationUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.List;

public class MarkerOverlay2 extends ItemizedIconOverlay {


    public MarkerOverlay2(Context context, List<Marker> items) {
        super(context, items, new DefaultGestureListener(), true);
        setOverlayIndex(50);
    }

    /**
     * Passes the library's item callbacks on and consumes every single tap and long press by
     * returning true.
     */
    private static class DefaultGestureListener implements OnItemGestureListener {
        @Override
        public boolean onItemSingleTapUp(int item, Object object) {
            return this.handleTap(item, (Marker)object);
        }

        @Override
        public boolean onItemLongPress(int item, Object object) {
            return this.handleLongPress(item, (Marker)object);
        }

        public boolean handleTap(int item, Marker object) {
            return true;
        }

        public boolean handleLongPress(int item, Marker object) {
            return true;
        }
    }

    @Override
    protected boolean onSingleTapUpHelper(int index, Marker marker, MapView mapView) {
        // The map's current tooltip and each other marker's tooltip are closed first, so only the
        // tapped marker's tooltip can stay open.
        if (mapView.getCurrentTooltip() != null) {
            mapView.getCurrentTooltip().close();
        }
        for (Marker m : mItemList) {
            if (m != marker && m != null) {
                InfoWindow toolTip = m.getToolTip(mapView);
                if (toolTip != null) {
                    toolTip.close();
                }
            }
        }

        AbstractInfoMarker infoMarker = (AbstractInfoMarker) marker;

        // When the tapped marker's tooltip is bound to a different marker, it is rebound, shown
        // and animated with tooltip_in. Otherwise the marker prepares its own icon, which
        // TargetMarker uses to open its dialog.
        if (marker.getToolTip(mapView) != null && marker.getToolTip(mapView).getBoundMarker() != marker) {
            InfoWindow tooltip = marker.getToolTip(mapView);
            if (tooltip != null) {
                marker.setToolTip(tooltip);
                marker.showBubble(tooltip, mapView, false);
                tooltip.getView().startAnimation(
                        AnimationUtils.loadAnimation(
                                mapView.getContext(),
                                R.anim.tooltip_in
                        )
                );
            }
        } else {
            infoMarker.prepareIcon(mapView.getContext());
        }

        // The identity is stored whatever branch ran, and refreshes use it to reselect the marker.
        CorePreferences.setSelectedMarkerId(mapView.getContext(), infoMarker.getIdentity());
        return true;
    }

    /**
     * Opens the info window of the marker that is the same object as selected and closes all
     * others. Passing null closes every one.
     */
    public void selectMarker(MapView mapView, Marker selected) {
        for (Marker m : mItemList) {
            AbstractInfoMarker infoMarker = (AbstractInfoMarker) m;
            if (m != selected) {
                infoMarker.closeInfoWindow(mapView);
            } else {
                infoMarker.openInfoWindow(mapView);
            }
        }
    }


}
