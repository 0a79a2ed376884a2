/*
 * Map pin for a tracker, using a pin icon shared by every TrackerMarker and anchored at its bottom
 * center, with identity, timestamp and description taken from the TrackerInfo. Tapping the
 * tooltip, or calling prepareIcon, opens the recorded-route options dialog for the tracker. The
 * tooltip refreshes its description text every five seconds from creation until it is closed.
 */
package com.melletor.karttaselaincore.map.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class TrackerMarker extends AbstractInfoMarker {

    /**
     * Static, so the first marker loads it with its own context and all later markers share that
     * drawable.
     */
    private static Drawable icon;
    private final TrackerInfo tracker;
    private Context context;

    public TrackerMarker(Context context, TrackerInfo tracker ) {
        super(tracker.title, null, tracker.position,
                (int) context.getResources().getDimension( R.dimen.marker_pin_label_margin) );

        if (icon == null) {
            icon = loadScaledIcon(context, R.drawable.ic_map_pin_tracker );
        }
        setMarker(icon, false);
        // Bottom-center hotspot puts the pin's tip on the tracker position.
        setHotspot( Marker.HotspotPlace.BOTTOM_CENTER);
        this.tracker = tracker;
        this.context = context;
    }

    @Override
    protected void onBubbleBound(InfoWindow tooltip) {
        DialogUtils.showRecordedRouteOptions( tooltip.getView().getContext(), tracker );
    }

    @Override
    protected String getIdentity() {
        return tracker.tag;
    }

    @Override
    protected InfoWindow createTooltip(MapView mapView) {
        final InfoWindow beelTooltip = new TrackerTooltip( R.layout.tracker_marker_tooltip, mapView );
        beelTooltip.getView().setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBubbleBound(beelTooltip);
            }
        });
        // Clears any touch listener on the tooltip, leaving taps to the click listener set above.
        beelTooltip.setOnTouchListener(null);
        return beelTooltip;
    }

    @Override
    public void prepareIcon(Context context) {
        DialogUtils.showRecordedRouteOptions(context, tracker );
    }

    @Override
    public String getDescription() {
        return tracker.describeLastUpdate( context );
    }

    @Override
    protected long getTimeStamp() {
        return tracker.timestamp;
    }

    private class TrackerTooltip extends InfoWindow {

        /**
         * Handler() binds to the Looper of the thread that creates the tooltip, so refreshTask
         * runs on that thread.
         */
        Handler handler = new Handler();

        /**
         * Field initializers run after the InfoWindow constructor, so mView already exists here.
         */
        TextView descriptionView = (TextView)mView.findViewById( R.id.tooltip_description);

        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // Clearing pending callbacks before reposting keeps exactly one refresh queued,
                // then the task repeats itself every 5000 ms.
                descriptionView.setText( tracker.describeLastUpdate(context) );
                handler.removeCallbacksAndMessages( null );
                handler.postDelayed( this, 5000 );
            }
        };

        public TrackerTooltip(int layoutResId, MapView mapView) {
            super(layoutResId, mapView);
            this.descriptionView = (TextView)mView.findViewById( R.id.tooltip_description);
            // The first refresh is scheduled at construction, before the tooltip is opened.
            handler.postDelayed( refreshTask, 5000 );
        }

        @Override
        public void onOpen(Marker overlayItem) {
            super.onOpen(overlayItem);
            // Clearing first means reopening restarts the five-second cycle instead of stacking a
            // second one.
            handler.removeCallbacksAndMessages( null );
            handler.postDelayed( refreshTask, 5000 );
        }

        @Override
        public InfoWindow close() {
            // Closing stops the refresh loop; without this the task would keep rescheduling
            // itself.
            handler.removeCallbacksAndMessages( null );
            return super.close();
        }
    }
}
