package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;

import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;

/**
 * The track selected on the map view. A tap on the map clears the selection.
 */
public class TrackOverlay {

    private static String selectedTrackId;

    private final Context context;
    private final KsCoreMapView mapView;

    public TrackOverlay(Context context, KsCoreMapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * A non-null id selects that track. Null clears the selection, and the map overlays are
     * refreshed only when a track was selected before.
     */
    public static void setSelected(String trackId, Context context) {
        if (trackId != null) {
            selectedTrackId = trackId;
        } else if (selectedTrackId != null) {
            selectedTrackId = null;
            MapManager.getConfig().refreshOverlays();
        }
    }
}
