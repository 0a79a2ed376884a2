/*
 * One search result row with display texts, an optional distance from the search origin, an icon
 * and a location. One constructor titles a row by its coordinate system and uses the raw query as
 * the subtitle; the other takes the title and subtitle from up to two address parts.
 */
package com.melletor.karttaselaincore.search;

import android.content.Context;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class SearchResult {
    protected enum CoordinateSystem{
        WGS86,
        ETRS,
        CoordinateType,
        MERCATOR
    }

    String title;
    String subtitle;
    String distance;
    int iconResId;
    LatLng location;
    CoordinateSystem coordinateSystem;

    public SearchResult(Context context, CoordinateSystem coordinateSystem, String address, LatLng location, LatLng origin){
        this.coordinateSystem = coordinateSystem;

        switch(this.coordinateSystem){
            case WGS86:
                this.title = context.getString(R.string.wgs84_coordinates);
                break;
            case ETRS:
                this.title = context.getString(R.string.etrs_coordinates);
                break;
            // CoordinateType leaves the title null, so the row shows no title.
            case CoordinateType:
                break;
            case MERCATOR:
                this.title = context.getString(R.string.mercator_coordinates);
                break;
        }

        this.subtitle = address;
        this.distance = formatDistance(context, location, origin);
        this.location = location;
        this.iconResId = R.drawable.ic_location_on_black_24dp;
    }

    public SearchResult(Context context, List<String> addressParts, LatLng location, LatLng origin){
        // An empty list gives a null title and subtitle, and createResultView then hides both
        // texts.
        this.title = addressParts.size() > 0 ? addressParts.get(0) : null;
        this.subtitle = addressParts.size() > 1 ? addressParts.get(1) : null;
        this.distance = formatDistance(context, location, origin);
        this.location = location;
        this.iconResId = R.drawable.ic_location_on_black_24dp;
    }

    /**
     * Returns null when either point is missing. Values above 1000 are divided by 1000 into the
     * kilometre format, so 2500 gives 2.5, while 800 stays 800 in the metre format.
     */
    private String formatDistance(Context context, LatLng location, LatLng origin){
        String distance = null;
        if(location != null && origin != null){
            double distanceKm = location.distanceTo(new LatLng(origin.getLatitude(), origin.getLongitude()));
            if(distanceKm > 1000){
                distance = String.format(context.getString(R.string.route_length_value_kilometers), distanceKm / 1000d);
            }else{
                distance = String.format(context.getString(R.string.route_length_value_meters), distanceKm);
            }
        }

        return distance;
    }

    public LatLng getLocation() {
        return location;
    }
}
