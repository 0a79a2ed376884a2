/*
 * Static accessors that read and write named values in the app's default SharedPreferences;
 * getters fall back to a constant default when a key is missing, and setters write through
 * apply(), which updates memory at once and writes to disk in the background. The
 * SharedPreferences instance is fetched once and cached in a static field, so every call after the
 * first reuses it whatever Context is passed. A few values are stored in derived forms: the
 * creating storage as Gson JSON, VAT suggestions as one comma-joined string, and dialog flags
 * under keys built from a hash code. Some results are computed rather than read: the
 * special-machine check comes from the machine type, and storage-marker visibility comes from
 * whether an active worksite id is set. Email, user level and the harvesting permission are read
 * from CorePreferences' store instead of the cached instance.
 */
package com.melletor.karttaselaincore.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.melletor.karttaselaincore.database.sync.Delivery;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A wrapper class for shared preferences.
 */
public class AppSettings {

    /**
     * Sentinel returned by getResourceId while no resource id is stored.
     */
    private static final Integer DEFAULT_RESOURCE_ID = -1;
    /**
     * Default machine type; 1 is neither of the two types isSpecialMachineType checks, so by
     * default shouldShowAllAssortmentsInStorageView returns true.
     */
    private static final Integer DEFAULT_MACHINE_TYPE = 1;
    /**
     * Null string defaults: the matching getters return null until a value has been stored, and
     * callers must handle that null.
     */
    private static final String DEFAULT_MACHINE_REGISTRATION_NUMBER = null;
    private static final String DEFAULT_ACTIVE_WORKSITE_ID = null;
    public static final String DEFAULT_CREATING_STORAGE = null;
    /**
     * getStringSet hands back these default instances themselves when a key is missing, so the
     * same object reaches every caller and must not be modified.
     */
    private static final Set<String> EMPTY_PTL_EXCLUDE_FILTERS = new HashSet<>();
    private static final Set<String> EMPTY_CUSTOMER_EXCLUDE_FILTERS = new HashSet<>();
    private static final Set<String> EMPTY_TRANSFER_CLASSES_EXCLUDE_FILTERS = new HashSet<>();
    private static final Set<String> EMPTY_DELIVERY_DESTINATIONS_EXCLUDE_FILTERS = new HashSet<>();
    private static final String DEFAULT_STORAGE_TEXT_FILTER = null;
    private static final String DEFAULT_SELECTED_GEOMETRY = null;
    private static final String DEFAULT_SELECTED_FORWARDER = null;
    private static final Set<String> EMPTY_SET = new HashSet<>();
    /**
     * Default for the shown route ids; the getter copies it before returning, and the setter
     * stores it when given null.
     */
    private static final Set<String> DEFAULT_SHOWN_MACHINE_ROUTE_IDS = new HashSet<>();
    private static final String DEFAULT_EDITED_GEOMETRY_ID = null;
    private static final String DEFAULT_ORIGINAL_GEOMETRY_ID = null;
    private static final String DEFAULT_VAT_SUGGESTIONS = null;

    /**
     * Filled on the first getDefaultPreferences call and never cleared, so every accessor shares
     * one instance and the contexts of later calls are ignored.
     */
    private static SharedPreferences preferences;

    /**
     * Lazily fetches the app-wide default preferences; the first call's context decides the cached
     * instance, and later calls return it unchanged.
     */
    public static SharedPreferences getDefaultPreferences(Context context) {
        if(preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * Listeners attach to the cached instance, so they are notified for keys written by the
     * setters here; removing one needs the same listener object.
     */
    public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getDefaultPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getDefaultPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Yields -1 until setResourceId has run, because getInt falls back to DEFAULT_RESOURCE_ID.
     */
    public static Integer getResourceId(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getInt("resourceId", DEFAULT_RESOURCE_ID);
    }

    /**
     * resourceId must not be null: putInt takes a primitive int, so a null Integer throws while
     * being unboxed.
     */
    public static void setResourceId(Context context, Integer resourceId) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("resourceId", resourceId);
        edit.apply();
    }

    /**
     * The boxed result is never null, because getInt returns a primitive that falls back to 1.
     */
    public static Integer getMachineType(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getInt("machineType", DEFAULT_MACHINE_TYPE);
    }

    /**
     * As with setResourceId, machineType must be non-null because putInt unboxes it.
     */
    public static void setMachineType(Context context, Integer machineType) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("machineType", machineType);
        edit.apply();
    }

    public static String getMachineRegistrationNumber(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getString("machineRegistrationNumber", DEFAULT_MACHINE_REGISTRATION_NUMBER);
    }

    public static void setMachineRegistrationNumber(Context context, String machineRegistrationNumber) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("machineRegistrationNumber", machineRegistrationNumber);
        edit.apply();
    }

    public static String getActiveWorksiteId(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getString("activeWorksiteId", DEFAULT_ACTIVE_WORKSITE_ID);
    }

    /**
     * Passing null removes the key, which leaves no active worksite and makes showStorageMarkers
     * return true.
     */
    public static void setActiveWorksiteId(Context context, String activeWorksiteId) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("activeWorksiteId", activeWorksiteId);
        edit.apply();
    }

    /**
     * The flag defaults to on when keepScreenOn was never written; the else branch is needed so
     * that turning the setting off clears a flag an earlier call set on the same window.
     */
    public static void applyKeepScreenOn(Activity activity) {
        if (getDefaultPreferences(activity).getBoolean("keepScreenOn", true)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A missing key returns null, while stored text that Gson cannot parse yields a new empty
     * Delivery instead of an exception, so a non-null result does not prove the stored data was
     * valid.
     */
    public static Delivery getCreatingStorage(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        String originalCustomerName = sharedPreferences.getString("creatingStorage", DEFAULT_CREATING_STORAGE);

        if (originalCustomerName != null) {
            Gson gson = new Gson();
            Delivery deliveryStorage = null;

            try {
                deliveryStorage = gson.fromJson(originalCustomerName, Delivery.class);
            } catch (JsonSyntaxException exception) {
                // Falling back to an empty Delivery keeps this getter in agreement with
                // hasCreatingStorage, which reports true whenever the key holds any string.
                deliveryStorage = new Delivery();
            }
            return deliveryStorage;
        } else {
            return null;
        }
    }

    /**
     * Null removes the key, so hasCreatingStorage turns false; any other Delivery is serialized
     * with a fresh Gson into the JSON that getCreatingStorage parses back.
     */
    public static void setCreatingStorage(Context context, Delivery creatingStorage) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        if (creatingStorage == null) {
            edit.putString("creatingStorage", null);
        } else {
            Gson gson = new Gson();
            String storageData = gson.toJson(creatingStorage);
            edit.putString("creatingStorage", storageData);
        }

        edit.apply();
    }

    /**
     * Checks only that a string is stored, without parsing it, so this can be true where
     * getCreatingStorage would fall back to an empty Delivery.
     */
    public static boolean hasCreatingStorage(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        String originalCustomerName = sharedPreferences.getString("creatingStorage", DEFAULT_CREATING_STORAGE);
        return originalCustomerName != null;
    }

    /**
     * With no stored set this returns the shared empty constant itself; with a stored set it
     * returns the instance getStringSet holds, which must not be modified in place.
     */
    public static Set<String> getPtlExcludeFilters(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getStringSet("ptlExcludeFilters", EMPTY_PTL_EXCLUDE_FILTERS);
    }

    /**
     * Pass a fresh set rather than a mutated copy of one obtained from the getter, because the set
     * returned by getStringSet must not be changed and written back.
     */
    public static void setPtlExcludeFilters(Context context, Set<String> ptlExcludeFilters) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("ptlExcludeFilters", ptlExcludeFilters);
        edit.apply();
    }

    public static Set<String> getCustomerExcludeFilters(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getStringSet("customerExcludeFilters", EMPTY_CUSTOMER_EXCLUDE_FILTERS);
    }

    public static void setCustomerExcludeFilters(Context context, Set<String> customerExcludeFilters) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("customerExcludeFilters", customerExcludeFilters);
        edit.apply();
    }

    public static Set<String> getTransferClassesExcludeFilters(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getStringSet("transferClassesExcludeFilters", EMPTY_TRANSFER_CLASSES_EXCLUDE_FILTERS);
    }

    public static void setTransferClassesExcludeFilters(Context context, Set<String> transferClassesExcludeFilters) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("transferClassesExcludeFilters", transferClassesExcludeFilters);
        edit.apply();
    }

    public static Set<String> getDeliveryDestinationsExcludeFilters(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getStringSet("deliveryDestinationsExcludeFilters", EMPTY_DELIVERY_DESTINATIONS_EXCLUDE_FILTERS);
    }

    public static void setDeliveryDestinationsExcludeFilters(Context context, Set<String> deliveryDestinationsExcludeFilters) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("deliveryDestinationsExcludeFilters", deliveryDestinationsExcludeFilters);
        edit.apply();
    }


    public static String getStorageTextFilter(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getString("storageTextFilter", DEFAULT_STORAGE_TEXT_FILTER);
    }

    public static void setStorageTextFilter(Context context, String storageTextFilter) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("storageTextFilter", storageTextFilter);
        edit.apply();
    }

    public static boolean isShowCompletedFilter(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getBoolean("showCompletedFilter", false);
    }

    public static void setShowCompletedFilter(Context context, boolean showCompletedFilter) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("showCompletedFilter", showCompletedFilter);
        edit.apply();
    }

    public static void setDemoMode(Context context, boolean value) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("demoMode", value);
        edit.apply();
    }

    public static boolean isDemoMode(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getBoolean("demoMode", false);
    }

    /**
     * True only for machine types 55 and 66. Comparing the Integer with int literals unboxes it,
     * which works because getMachineType never returns null. Example: the default type 1 gives
     * false.
     */
    public static boolean isSpecialMachineType(Context context) {
        Integer machineType = getMachineType(context);
        return machineType == 55 || machineType == 66;
    }

    public static void setShowAllAssortmentsInStorageView(Context context, boolean value) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("showAllAssortmentsInStorageView", value);
        edit.apply();
    }

    /**
     * Only the special machine types consult the stored flag, which defaults to false; every other
     * type gets true no matter what setShowAllAssortmentsInStorageView stored. Example: type 1
     * returns true, and type 55 returns the stored flag, or false if none.
     */
    public static boolean shouldShowAllAssortmentsInStorageView(Context context) {
        if (isSpecialMachineType(context)) {
            SharedPreferences sharedPreferences = getDefaultPreferences(context);
            return sharedPreferences.getBoolean("showAllAssortmentsInStorageView", false);
        }
        return true;
    }

    public static String getSelectedGeometry(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getString("selectedGeometry", DEFAULT_SELECTED_GEOMETRY);
    }

    public static void setSelectedGeometry(Context context, String selectedGeometry) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("selectedGeometry", selectedGeometry);
        edit.apply();
    }

    /**
     * Uses a snake_case key, unlike most keys above; renaming any key here would orphan values
     * already saved on devices.
     */
    public static String getSelectedForwarder(Context context) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        return sharedPreferences.getString("selected_forwarder", DEFAULT_SELECTED_FORWARDER);
    }

    public static void setSelectedForwarder(Context context, String selectedForwarder) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("selected_forwarder", selectedForwarder);
        edit.apply();
    }

    public static boolean isMapLegendVisible(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getBoolean("mapLegendVisible", false);
    }

    public static void setMapLegendVisible(Context context, boolean mapLegendVisible) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("mapLegendVisible", mapLegendVisible);
        edit.apply();
    }

    /**
     * Stores the list as one comma-joined string, so a suggestion that itself contains a comma
     * comes back from getVatSuggestions as several entries.
     */
    public static void setVatSuggestions(Context context, List<String> vatSuggestionList) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("vatSuggestions", TextUtils.join(",", vatSuggestionList));
        edit.apply();
    }

    /**
     * A missing key gives an empty list; otherwise the joined string is split on commas into a
     * new, modifiable list. Example: a stored "a,b" comes back as [a, b].
     */
    public static ArrayList<String> getVatSuggestions(Context context) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        String vatResults = sharedPreferences.getString("vatSuggestions", DEFAULT_VAT_SUGGESTIONS);
        if (vatResults == null) {
            return new ArrayList<>();
        } else {
            ArrayList<String> results = new ArrayList<>(Arrays.asList(vatResults.split(",")));
            // split never yields null, but adjacent commas produce empty pieces, and this line
            // removes them from the result.
            results.removeAll(Arrays.asList("", null));
            return results;
        }
    }

    /**
     * The key embeds dialogType.hashCode() rather than the text, so dialogType must not be null,
     * and two types with equal hash codes share one flag.
     */
    public static void setDialogDontShowAgain(Context context, boolean value, String dialogType) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("dontShowDialogAgain" + dialogType.hashCode(), value);
        edit.apply();
    }

    /**
     * Builds the key exactly as the setter does; reads false until the setter stores true for the
     * same dialogType.
     */
    public static boolean isDialogDontShowAgain(Context context, String dialogType) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);

        return sharedPreferences.getBoolean("dontShowDialogAgain" + dialogType.hashCode(), false);
    }

    public static void setLastShownWhatsNewVersion(Context context, int value) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("lastShownWhatsNewVersion", value);
        edit.apply();
    }

    /**
     * Returns -1 when nothing is stored, which is below any non-negative version passed to the
     * setter.
     */
    public static int getLastShownWhatsNewVersion(Context context) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        return sharedPreferences.getInt("lastShownWhatsNewVersion", -1);
    }

    /**
     * Removes the key and applies, then writes with the same editor and applies again. A null
     * argument stores the empty default rather than leaving the key absent.
     */
    public static void setShownMachineRouteIds(Context context, Set<String> shownMachineRouteIds) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("shown_machine_route_ids");
        edit.apply();
        if (shownMachineRouteIds == null) {
            edit.putStringSet("shown_machine_route_ids", DEFAULT_SHOWN_MACHINE_ROUTE_IDS);
        } else {
            // Storing a copy keeps later changes to the caller's set out of the saved value.
            edit.putStringSet("shown_machine_route_ids", new HashSet<>(shownMachineRouteIds));
        }
        edit.apply();
    }

    /**
     * Returns a copy, so callers may change it freely but must call the setter to persist those
     * changes.
     */
    public static Set<String> getShownMachineRouteIds(Context context) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        return new HashSet<>(sharedPreferences.getStringSet("shown_machine_route_ids", DEFAULT_SHOWN_MACHINE_ROUTE_IDS));
    }

    public static void setShownRecordedRoute(Context context, boolean shownRecordedRoute) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean("shown_recorded_route", shownRecordedRoute);
        edit.apply();
    }

    /**
     * Defaults to true, unlike mapLegendVisible, which defaults to false.
     */
    public static boolean isShownRecordedRoute(Context context) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        return sharedPreferences.getBoolean("shown_recorded_route", true);
    }

    public static String getEditedGeometryId(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getString("edited_geometry_id", DEFAULT_EDITED_GEOMETRY_ID);
    }

    public static void setEditedGeometryId(Context context, String editedGeometryId) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("edited_geometry_id", editedGeometryId);
        edit.apply();
    }

    public static String getOriginalGeometryId(Context context) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        return sharedPreferences.getString("original_geometry_id", DEFAULT_ORIGINAL_GEOMETRY_ID);
    }

    public static void setOriginalGeometryId(Context context, String originalGeometryId) {
        SharedPreferences sharedPreferences = getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("original_geometry_id", originalGeometryId);
        edit.apply();
    }

    public static long getWeightScaleSelectionLastShownTime(Context context) {
        SharedPreferences prefs = AppSettings.getDefaultPreferences(context);
        // Returns 0 until set; the stored long comes back exactly as given, and this class applies
        // no unit or clock to it.
        return prefs.getLong("weight_scale_selection_last_shown_time", 0);
    }

    public static void setWeightScaleSelectionLastShownTime(Context context, long value) {
        SharedPreferences sharedPreferences = AppSettings.getDefaultPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("weight_scale_selection_last_shown_time", value);
        edit.apply();
    }

    /**
     * The user's email; the server delivers it with the core settings. Null until it arrives.
     */
    public static String getEmail(Context context) {
        return CorePreferences.getCorePrefs(context).getString("email", null);
    }

    /**
     * The user's level in the organization, delivered with the core settings. Level 1 may edit
     * harvesting; 0 until the setting arrives.
     */
    public static int getUserLevel(Context context) {
        return CorePreferences.getCorePrefs(context).getInt("user_level", 0);
    }

    /**
     * Whether the organization lets users of other levels edit harvesting, delivered with the
     * core settings; false until the setting arrives.
     */
    public static boolean canEditHarvesting(Context context) {
        return CorePreferences.getCorePrefs(context).getBoolean("can_edit_harvesting", false);
    }

    /**
     * Storage markers are shown while no worksite is active: showing the filtered storages on the
     * map (DriverWorksitesActivity) clears the active worksite first.
     */
    public static boolean showStorageMarkers(Context context) {
        return getActiveWorksiteId(context) == null;
    }
}
