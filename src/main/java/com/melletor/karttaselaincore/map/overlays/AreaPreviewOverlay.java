package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.PathOverlay;

import java.util.List;

/**
 * Draws the given points as one path in the offline preview area color at route line width, with
 * overlay index 20 against the marker overlay's 50.
 */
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
}
