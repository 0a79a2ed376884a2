/*
 * Search provider that reads a query either as coordinates or as an address. search first tries
 * three coordinate formats: decimal latitude and longitude, ETRS integer pairs, and M-prefixed
 * Mercator pairs. The last two are converted to WGS84 through GeoUtils. It then asks the platform
 * Geocoder for up to five addresses, by reverse lookup when coordinates were recognised and by
 * name otherwise. The outcome is kept in fields that getResults reads later, so search must run
 * before getResults, and each search replaces the previous state.
 */
package com.melletor.karttaselaincore.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map.overlays.MapOverlayManager;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AddressSearchProvider extends SearchProvider{
    /**
     * The Geocoder output of the last search, or null when the lookup threw.
     */
    List<Address> addresses;
    String query;
    /**
     * The WGS84 position parsed from the query, or null when the query is not coordinates or its
     * conversion failed.
     */
    LatLng location;
    /**
     * The reference point used for each result's distance.
     */
    LatLng origin;
    SearchResult.CoordinateSystem coordinateSystem;

    @Override
    public String getTitle(Context context){
        return context.getString(R.string.search_results_addresses_title);
    }

    @Override
    public void search(final Context context, String query, LatLng origin) {
        this.query = query;
        this.origin = origin;
        // Drop the outcome of a previous search
        location = null;
        addresses = null;

        // Examples: "60.17, 24.94" matches the first pattern, "6672000, 385000" the second, and
        // "M2776000, 8437000" the third. A 6–7 digit pair cannot match the first pattern, because
        // its first number allows at most two integer digits.
        Pattern wgs84Pattern = Pattern.compile("^([-+]?\\d{1,2}([.]\\d+)?),\\s*([-+]?\\d{1,3}([.]\\d+)?)$");
        Pattern etrsPattern = Pattern.compile("^([-+]?\\d{6,7}),\\s*([-+]?\\d{6,7})$");
        Pattern mercatorPattern = Pattern.compile("^M([-+]?\\d{6,7}),\\s*([-+]?\\d{6,7})$");

        String geocodeQuery = query;

        try {
            if(wgs84Pattern.matcher(geocodeQuery).find()){
                // Double.valueOf tolerates the space after the comma, so no trim is needed here.
                String[] values = query.split(",");
                location = new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1]));
                coordinateSystem = SearchResult.CoordinateSystem.WGS86;
            }else if(etrsPattern.matcher(geocodeQuery).find()){
                String[] values = query.split(",");
                // The parts are trimmed because Integer.valueOf rejects surrounding whitespace.
                location = GeoUtils.etrsToWgs84(context, Integer.valueOf(values[0].trim()), Integer.valueOf(values[1].trim()));
                coordinateSystem = SearchResult.CoordinateSystem.ETRS;
            }else if(mercatorPattern.matcher(geocodeQuery).find()){
                // The prefix is stripped in geocodeQuery itself, so if the conversion throws, the
                // name lookup below runs on the text without the M.
                geocodeQuery = query.replace("M", "");
                String[] values = geocodeQuery.split(",");
                location = GeoUtils.mercatorToWgs84(context, Integer.valueOf(values[0].trim()), Integer.valueOf(values[1].trim()));
                coordinateSystem = SearchResult.CoordinateSystem.MERCATOR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Geocoder geocoder = new Geocoder(context);

        try {
            if(location != null) {
                // Reverse geocoding yields up to five addresses near the coordinates, listed after
                // the coordinate result.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
            }else{
                // The name lookup is limited to the rectangle with its lower-left corner at
                // latitude 59.30, longitude 19.09 and its upper-right corner at 70.13, 31.59.
                addresses = geocoder.getFromLocationName(geocodeQuery, 5, 59.30, 19.09, 70.13, 31.59);
            }
        } catch (IOException e) {
            // On IOException, addresses stays null and getResults returns only the coordinate row,
            // if there is one.
            e.printStackTrace();
        }
    }

    @Override
    public List<SearchResult> getResults(Context context){
        List<SearchResult> results = new ArrayList<>();

        // The coordinate row, when present, always comes before the address rows.
        if(location != null){
            // A custom location is provided as coodrdinate system specific coordinates
            results.add(new SearchResult(context, coordinateSystem, query, location, origin));
        }

        if(addresses != null){
            for (Address address : addresses) {
                List<String> adressParts = new ArrayList<>();

                // The first row is the street with its house number, the street alone, or the
                // feature name when there is no street.
                if(address.getThoroughfare() != null) {
                    if(address.getSubThoroughfare() != null) {
                        adressParts.add(address.getThoroughfare() + " " + address.getSubThoroughfare());
                    }else{
                        adressParts.add(address.getThoroughfare());
                    }
                }else if(address.getFeatureName() != null){
                    adressParts.add(address.getFeatureName());
                }

                String secondRow = "";
                if(address.getMaxAddressLineIndex() == 2 && !adressParts.contains(address.getAddressLine(1))){
                    secondRow = address.getAddressLine(1);
                }else if(address.getMaxAddressLineIndex() == 1 && !adressParts.contains(address.getAddressLine(0))){
                    secondRow = address.getAddressLine(0);
                }else if(address.getPostalCode() != null){
                    secondRow = address.getPostalCode();
                }

                // Then the sub-admin area is appended, or failing that the locality, whichever is
                // not already shown. For example, "12345" with area "Area" becomes "12345, Area".
                if(address.getSubAdminArea() != null && !adressParts.contains(address.getSubAdminArea()) && !secondRow.contains(address.getSubAdminArea())){
                    if(secondRow.length() > 0){
                        secondRow += ", ";
                    }

                    secondRow += address.getSubAdminArea();
                }else if(address.getLocality() != null && !adressParts.contains(address.getLocality()) && !secondRow.contains(address.getLocality())){
                    if(secondRow.length() > 0){
                        secondRow += ", ";
                    }

                    secondRow += address.getLocality();
                }

                if(secondRow.length() > 0){
                    adressParts.add(secondRow);
                }

                // Only addresses with both latitude and longitude above zero are kept; a
                // coordinate of zero or below drops the address.
                if(address.getLatitude() > 0 && address.getLongitude() > 0){
                    results.add(new SearchResult(context, adressParts, new LatLng(address.getLatitude(), address.getLongitude()), origin));
                }
            }
        }

        return results;
    }

    @Override
    public void onResultSelected(Context context, SearchResult result){
        // Results without a location do nothing; otherwise the map moves there at zoom 10 and
        // marks it with the result's title.
        if(result.getLocation() != null){
            // Move map to location
            MapManager.getConfig().moveToLocation(result.location, 10);
            MapOverlayManager.setSelectedLocation(result.title, result.location);
        }
    }
}
