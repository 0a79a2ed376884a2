/*
 * Turns a map link delivered in an ACTION_VIEW intent into a map position and a pending marker.
 * For web links it reads the q parameter as name@lat,lng. For geo URIs it reads the part before
 * any ';' or '?'. A link without usable coordinates gets an error dialog. On success the
 * coordinate is saved as the map center and the live map is moved if a config exists. The name
 * goes into the static markerName field, and preference flags switch the map into annotation
 * creation. Separately from any link, an extra_retry_sync extra starts a sync.
 */
package fi.dorvolix.silvalogis.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.mapbox.mapboxsdk.geometry.LatLng;

import fi.dorvolix.silvalogis.R;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeepLinkHandler {
    /**
     * Name for the marker taken from the last handled link. It is reset to null on each call and
     * set only when a coordinate was found; being static, it holds the most recent call's result.
     */
    public static String markerName;

    public static void handleViewIntent(Context context, Intent intent) {
        markerName = null;
        LatLng latLng = null;
        String placeName = null;
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW) && intent.getData() != null) {
            Uri uri = intent.getData();
            // remove data so it won't be handled after this
            intent.setData(null);
            if (uri != null) {

                if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {

                    // The encoded query keeps its percent escapes, so the name part is decoded
                    // separately while the coordinates are parsed as they are.
                    String query = uri.getEncodedQuery();
                    if (query != null) {
                        int idxOfQ = query.indexOf("q=");
                        if (idxOfQ != -1) {
                            // the query value continues until the next '&'
                            int idxOfPlus = query.indexOf("&", idxOfQ+2);
                            if (idxOfPlus == -1) {
                                idxOfPlus = query.length();
                            }
                            String qString = query.substring(idxOfQ + 2, idxOfPlus);
                            // Exactly one '@' is required; a value with none or with several
                            // leaves latLng null, which leads to the error dialog.
                            String[] eleArr = qString.split("@");
                            if (eleArr.length == 2) {
                                try {
                                    // URLDecoder turns '+' into a space, so the example name
                                    // becomes Lake Cabin.
                                    placeName = URLDecoder.decode(eleArr[0]);
                                } catch (IllegalArgumentException ex) {
                                    // A name that cannot be decoded blanks the coordinate part,
                                    // which then splits into a single element and yields no
                                    // coordinate.
                                    eleArr[1] = "";
                                }
                                String[] coords = eleArr[1].split(",");
                                Float lat = null;
                                Float lng = null;
                                // If either number fails to parse, lat or lng stays null and no
                                // LatLng is built.
                                if (coords.length == 2) {
                                    try {
                                        lat = Float.parseFloat(coords[0]);
                                        lng = Float.parseFloat(coords[1]);
                                    } catch (NumberFormatException ex) {}
                                }
                                if (lat != null && lng != null) {
                                    latLng = new LatLng(lat, lng);
                                }
                            }
                        }
                    }
                    if (latLng == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.google_maps_uri_open_invalid))
                                .setCancelable(false)
                                .setNeutralButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else if (uri.getScheme().equals("geo")) {

                    // Example: for geo:61.5,23.7;u=35?z=10 the scheme-specific part first loses
                    // ?z=10 and then ;u=35, leaving 61.5,23.7.
                    String number = uri.getSchemeSpecificPart();
                    // strip params
                    if (number.contains("?")) {
                        String params = number.split("\\?")[0];
                        number = params;
                    }
                    if (number.contains(";")) {
                        number = number.split(";")[0];
                    }

                    Double lat = null;
                    Double lng = null;
                    if (number.contains(",")) {
                        String[] coords = number.split(",");
                        // A third comma-separated value is accepted and ignored; only the first
                        // two become latitude and longitude.
                        if (coords.length == 2 || coords.length == 3) {
                            try {
                                lat = Double.parseDouble(coords[0]);
                                lng = Double.parseDouble(coords[1]);
                            } catch (NumberFormatException ex) {}
                        }
                    }

                    // the coordinate is mandatory
                    if (lat == null || lng == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.geo_uri_open_invalid))
                                .setCancelable(false)
                                .setNeutralButton(context.getString(R.string.back), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        latLng = new LatLng(lat, lng);
                    }
                }
            }
        }
        // Runs for either scheme once a coordinate exists; nothing below depends on which branch
        // produced it.
        if (latLng != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy HH:mm");
            // A missing or empty place name falls back to the default marker name plus the current
            // time, written as day.month.year hours:minutes. The geo branch never sets a place
            // name, so geo links always use this fallback.
            markerName = !TextUtils.isEmpty(placeName) ? placeName
                    : String.format("%s %s", context.getString(R.string.geo_marker_default_name), sdf.format(new Date()));
            // The center is saved to preferences before the config check, so the coordinate is
            // kept even when there is no map config to move.
            CorePreferences.setMapCenter(context, latLng);
            if(MapManager.getConfig() != null) {
                MapManager.getConfig().moveToLocation(latLng, null);
            }
            // Switches the map into annotation creation, with feedback creation turned off.
            CorePreferences.setMapFeedbackCreating(context, false);
            CorePreferences.setCreatingAnnotation(context, true);
        }
        // Checked for every intent, including intents that are not ACTION_VIEW and links that
        // failed to parse.
        if (intent != null && intent.hasExtra("extra_retry_sync")) {
            SyncManager.runSync(context);
        }
    }
}
