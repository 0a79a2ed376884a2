/*
 * Keeps a registration token in a private preferences file separate from the default preferences.
 * The SharedPreferences is cached in a static field on first use, so later calls ignore their
 * Context, and listeners registered here see only this file's changes.
 */
package com.melletor.karttaselaincore.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalPreferences {
    private static final String DEFAULT_NULL = null;
    /**
     * Set by the first getPreferences call and never reset.
     */
    private static SharedPreferences preferences;


    /**
     * Returns the SharedPreferences for global information.
     *
     * @param context A context
     * @return SharedPreferences
     */
    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("KsCoreGlobal", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    private static final String PREFS_KEY_DEFAULT = "a";

    /**
     * A null token removes the stored value.
     */
    public static void setGcmRegistrationToken(Context context, String token) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("gcm_registration_token", token);
        edit.apply();
    }

    public static String getGcmRegistrationToken(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Null until a token has been stored.
        return preferences.getString("gcm_registration_token", DEFAULT_NULL);
    }

    public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }
}
