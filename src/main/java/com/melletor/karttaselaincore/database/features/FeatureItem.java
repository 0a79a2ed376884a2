/*
 * Holds one map feature read from the features database and maps its provider type code to a
 * drawable icon. getItemId does the mapping with a switch on providerTypeCode and returns 0 for
 * any code it does not list. FeatureDatabase.findFeatureById fills the remaining fields only when
 * that result is non-zero. getPosition supplies the coordinates, and equals and hashCode depend on
 * id alone.
 */
package com.melletor.karttaselaincore.database.features;

import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.GeoUtils.ClusterItem;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class FeatureItem implements ClusterItem {
    /**
     * isRoute compares the type column value against this.
     */
    public static String ROUTE_TYPE = "route";
    public static String POINT_TYPE = "point";

    public String id;
    public String name;
    public String typeName;
    public String type;
    public String info;
    public double latitude;
    public double longitude;
    /**
     * Holds the provider_type_code column value, which decides the icon that getItemId returns.
     */
    public int providerTypeCode;

    /**
     * Returns the drawable resource for providerTypeCode, or 0 when the code is not listed; for
     * example, 2242 gives ic_feature_hut and 9999 falls through to 0. Cases are not in numeric
     * order and one icon can be reached from several cases, so check every case that returns an
     * icon before changing it.
     */
    @Override
    public int getItemId() {

        switch (providerTypeCode) {

            case 201:
                return R.drawable.ic_feature_fishing;

            case 202:
                return R.drawable.ic_feature_campsite;

            case 203:
                return R.drawable.ic_feature_boating;

            case 204:
                return R.drawable.ic_feature_tower;

            case 205:
                return R.drawable.ic_feature_harbor;

            case 206:
                return R.drawable.ic_feature_campfire;

            case 207:
                return R.drawable.ic_feature_info;

            case 301:
                return R.drawable.ic_feature_laavu;

            // These eighteen codes share the hut icon. Codes 1615, 1911 and 2242 also return it,
            // from separate cases further down.
            case 302:
            case 304:
            case 1311:
            case 1317:
            case 1399:
            case 1212:
            case 1213:
            case 1214:
            case 1611:
            case 1612:
            case 1613:
            case 1217:
            case 1218:
            case 1219:
            case 1220:
            case 1313:
            case 1314:
            case 1315:
                return R.drawable.ic_feature_hut;

            // The tower icon is also returned for 204, 2226 and 2230.
            case 1614:
                return R.drawable.ic_feature_tower;

            case 1615:
                return R.drawable.ic_feature_hut;

            case 1911:
                return R.drawable.ic_feature_hut;

            case 2111:
            case 2112:
                return R.drawable.ic_feature_info;

            case 2211:
            case 2212:
            case 2213:
                return R.drawable.ic_feature_laavu;

            case 2214:
                return R.drawable.ic_feature_campfire;

            case 2215:
                return R.drawable.ic_feature_recycle;

            case 2216:
                return R.drawable.ic_feature_fishing;

            case 2217:
                return R.drawable.ic_feature_wc;

            case 2221:
                return R.drawable.ic_feature_wc;

            case 2222:
                return R.drawable.ic_feature_recycle;

            case 2223:
                return R.drawable.ic_feature_wc;

            case 2224:
                return R.drawable.ic_feature_wc;

            case 2225:
                return R.drawable.ic_feature_campfire;

            case 2226:
                return R.drawable.ic_feature_tower;

            case 2229:
                return R.drawable.ic_feature_nature_view;

            case 2230:
                return R.drawable.ic_feature_tower;

            case 2233:
            case 2234:
                return R.drawable.ic_feature_water_crossing;

            case 2238:
                return R.drawable.ic_feature_parking;

            case 2239:
                return R.drawable.ic_feature_caravan;

            case 2240:
                return R.drawable.ic_feature_laavu;

            case 2241:
                return R.drawable.ic_feature_campfire;

            case 2242:
                return R.drawable.ic_feature_hut;

            case 2243:
                return R.drawable.ic_feature_laavu;

            case 2244:
                return R.drawable.ic_feature_campfire;

            // The harbor icon is also returned for 205, 2311 and 8214 to 8217.
            case 2313:
            case 2314:
                return R.drawable.ic_feature_harbor;

            case 2317:
                return R.drawable.ic_feature_vetotaival;

            case 2311:
                return R.drawable.ic_feature_harbor;

            case 2411:
            case 2412:
            case 2413:
                return R.drawable.ic_feature_well;

            case 2499:
                return R.drawable.ic_feature_well;

            case 2513:
                return R.drawable.ic_feature_barrier;

            case 4401:
                return R.drawable.ic_feature_walking;

            case 4402:
                return R.drawable.ic_feature_skiing;

            case 4403:
                return R.drawable.ic_feature_walking;

            case 4404:
            case 4405:
                return R.drawable.ic_feature_trekking;

            case 4411:
            case 4412:
                return R.drawable.ic_feature_bicycle;

            case 4421:
            case 4422:
                return R.drawable.ic_feature_snowmobile;

            // The boating icon is also returned for 203, 5120 to 5150, 9125 and 9126.
            case 4451:
            case 4452:
                return R.drawable.ic_feature_boating;

            case 5120:
            case 5130:
            case 5140:
            case 5150:
                return R.drawable.ic_feature_boating;

            // The ten codes 7111 to 7120 and the separate 7199 all give the tourist attraction
            // icon.
            case 7111:
            case 7112:
            case 7113:
            case 7114:
            case 7115:
            case 7116:
            case 7117:
            case 7118:
            case 7119:
            case 7120:
                return R.drawable.ic_feature_tourist_attraction;
            case 7199:
                return R.drawable.ic_feature_tourist_attraction;

            case 8211:
                return R.drawable.ic_feature_campsite;

            case 8212:
                return R.drawable.ic_feature_campsite;

            case 8213:
                return R.drawable.ic_feature_campsite;

            case 9111:
                return R.drawable.ic_feature_trekking;

            case 9112:
                return R.drawable.ic_feature_trekking;

            case 9124:
                return R.drawable.ic_feature_walking;

            case 9125:
            case 9126:
                return R.drawable.ic_feature_boating;


            // The info icon is also returned for 207, 2111 and 2112.
            case 1699:
            case 2117:
                return R.drawable.ic_feature_info;

            case 3111:
                return R.drawable.ic_feature_playground;

            // These five codes share the swimming icon.
            case 3118:
            case 3210:
            case 3220:
            case 3230:
            case 3240:
                return R.drawable.ic_feature_swimming;


            case 9118:
                return R.drawable.ic_feature_skiing;

            case 9114:
                return R.drawable.ic_feature_bicycle;

            case 9120:
                return R.drawable.ic_feature_wheelchair;

            case 9121:
            case 9122:
                return R.drawable.ic_feature_snowmobile;

            case 4430:
                return R.drawable.ic_feature_walking;

            case 4440:
                return R.drawable.ic_feature_skiing;

            case 4460:
                return R.drawable.ic_feature_frisbeegolf;

            case 5118:
                return R.drawable.ic_feature_campfire;

            // These four codes give the same harbor icon as the earlier harbor cases.
            case 8214:
            case 8215:
            case 8216:
            case 8217:
                return R.drawable.ic_feature_harbor;

        }

        // Zero means no icon, and FeatureDatabase uses it to skip loading the other columns.
        return 0;
    }

    @Override
    public LatLng getPosition() {
        // Builds a new LatLng from the current latitude and longitude on every call.
        return new LatLng(latitude, longitude);
    }

    @Override
    public String toString() {
        // Returns name, which stays null until it is set.
        return name;
    }

    public boolean isRoute() {
        // Requires type to be non-null, and findFeatureById leaves type unset for codes without an
        // icon.
        return type.equals(ROUTE_TYPE);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FeatureItem) {
            FeatureItem featureItem = (FeatureItem) o;
            // TextUtils.equals treats two null ids as equal, so items without an id compare equal
            // to each other.
            return TextUtils.equals(id, featureItem.id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: equal ids give equal hashes, and a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
