/*
 * Reports whether device location is switched on in a mode that uses GPS. On API 19 and newer it
 * reads the secure location-mode setting; on older releases it searches the list of allowed
 * location providers.
 */
package com.melletor.karttaselaincore.utils;

import android.content.ContentResolver;
import android.provider.Settings;

public class LocationSettings {

    public static boolean isLocationEnabled(ContentResolver contentResolver) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
                // Only high-accuracy and device-only modes count, so battery-saving mode returns
                // false, as does location being off.
                return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // A missing location-mode setting is treated as location being off.
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // This is a substring match on the provider list, so any entry containing "gps"
            // counts.
            return locationProviders.contains("gps");
        }
    }

}
