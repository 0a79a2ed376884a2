/*
 * Static accessors that read and write the app's core state in one private SharedPreferences file
 * named "KsCore", plus a second file, "KsCorePermanent", that holds only the remembered login
 * username and password. The state covers map layers, map position and zoom, selection and
 * visibility id sets, timers, account fields, subscription fields and sync bookkeeping. Preference
 * accessors reach the files through getCorePrefs or getPermanentPrefs, which create a static
 * handle from the first Context they get and reuse it afterwards. Set-valued settings are read as
 * a set, changed in memory and then written back whole. applyServerSettings writes server-sent
 * values straight into the core file by key and drops the cached map layer list.
 */
package com.melletor.karttaselaincore.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melletor.karttaselaincore.utils.DeviceIdGenerator;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePreferences {
    /**
     * Handle to the "KsCore" file, shared by every caller in the process. getCorePrefs creates it
     * lazily, and the listener methods assign it again.
     */
    private static SharedPreferences corePrefs;
    /**
     * Handle to the "KsCorePermanent" file. Only the remember-me username and password methods use
     * it.
     */
    private static SharedPreferences permanentPrefs;

    /**
     * In the code shown, this field is only ever set back to null, in setShownFeatureCategories.
     */
    private static List<String> cachedFeatureCategories;
    /**
     * Parsed copy of the stored "map_layer_list" string, filled by the first successful
     * getMapLayerList call. clearMapLayerList and applyServerSettings reset it to null.
     */
    private static JSONObject cachedMapLayerList;

    private static final String defaultInstallationId = null;

    /**
     * Default that getStringSet returns when "shown_annotation_ids" is absent. It is also the
     * value written when setShownAnnotationIds receives null, so a null argument stores an empty
     * set rather than removing the key.
     */
    private static final Set<String> emptyAnnotationIds = new HashSet<>();
    private static final String defaultSelectedMarkerId = null;
    private static final Set<String> emptyNavigatedMarkerIds = new HashSet<>();
    private static final Set<String> emptyShownTrackerIds = new HashSet<>();

    private static final String defaultSelectedFeatureId = null;
    private static final Set<String> emptyFeatureCategories = new HashSet<>();
    private static final Set<String> emptyNavigatedFeatureIds = new HashSet<>();

    /**
     * These public defaults let other code compare a read value against the default.
     * defaultMapCacheVersions is the text of an empty JSON object, so getMapCacheVersions parses
     * it into an empty map when nothing is stored.
     */
    public static final String defaultMapType = null;
    public static final Set<String> defaultMapOverlays = new HashSet<>();
    public static final String defaultMapCacheVersions = new JSONObject().toString();

    private static final String defaultOfflineMapPreview = null;
    private static final String defaultAuthToken = null;
    private static final String defaultRefreshToken = null;
    private static final String defaultUserId = null;
    private static final String defaultPid = null;
    public static final String defaultOrganizationId = null;
    public static final String defaultOrganizationName = null;
    public static final String defaultOrganizationCertificationNumber = null;
    public static final String defaultUnusedString = null;

    private static final String defaultSubscriptionInfoText = null;
    private static final String defaultInAppProductsList = null;
    private static final String defaultSubscriptionExpirationDate = null;
    private static final String defaultUnusedValue = null;
    /**
     * Holds the nine preference key names added in the static block below, in that order.
     * clearSubscription resets six of these keys; subscription_info_text, in_app_products_list and
     * free_use_token are not touched there.
     */
    public static final ArrayList<String> subscriptionStateKeys = new ArrayList<>();

    static {
        subscriptionStateKeys.add("entered_subscription_token");
        subscriptionStateKeys.add("subscription_info_text");
        subscriptionStateKeys.add("in_app_products_list");
        subscriptionStateKeys.add("active_subscription_token");
        subscriptionStateKeys.add("subscription_type");
        subscriptionStateKeys.add("subscription_expiration_date");
        subscriptionStateKeys.add("subscription_status");
        subscriptionStateKeys.add("free_use_token");
        subscriptionStateKeys.add("extended_subscription_device_count_exceeded");
    }

    private static final String defaultNotificationRegistrationUrl = null;

    private static final String defaultSyncDownloadId = null;
    private static final String defaultPendingSyncUploadId = null;
    private static final String defaultLastJournalId = null;

    public static final String defaultMapFeedbackContactName = null;
    public static final String defaultMapFeedbackContactPhone = null;
    public static final String defaultMapFeedbackContactEmail = null;

    /**
     * Tag for the debug logs written by setShownFeatureCategories, setPendingSyncUploadId and
     * applyServerSettings.
     */
    private static final String logTag = CorePreferences.class.getSimpleName();

    public static String getAppType(Context context) {
        // No method in this class writes "app_type" by a literal key. Its value can only come
        // through the generic putString path, for example from applyServerSettings; otherwise the
        // default "android" is returned.
        return getCorePrefs(context).getString("app_type", "android");
    }

    // x86 builds use a separate id range from other architectures
    public static int offsetIdByArch(int id) {
        // The id is shifted by the matching offset. For example, id 42 becomes 2000042 when the
        // os.arch string contains "86" (which also matches "x86_64") and 1000042 otherwise. The
        // parameter is a copy, so the caller's variable does not change.
        final String osArch = System.getProperty("os.arch");
        if (osArch.contains("86"))
            id += 2000000;
        else
            id += 1000000;
        
        return id;
    }

    public static int getAppVersion(Context context) {
        // -1 means no version has been recorded yet, which lets callers tell a first run apart
        // from any real version code.
        return getCorePrefs(context).getInt("app_version", -1);
    }

    public static void setAppVersion(Context context, int versionCode) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putInt("app_version", versionCode);
        e.apply();
    }

    public static boolean isApplicationUpdateRequired(Context context) {
        return getCorePrefs(context).getBoolean("applicationUpdateRequired", false);
    }

    public static void setApplicationUpdateRequired(Context context, Boolean value) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("applicationUpdateRequired", value);
        e.apply();
    }

    public static String getInstallationId(Context context) {
        // The id is created on first use and kept from then on. When no id is stored,
        // DeviceIdGenerator makes one, it is saved with apply, and the new value is returned at
        // once without waiting for the disk write.
        String installationId = getCorePrefs(context).getString("installation_id", defaultInstallationId);
        if (installationId == null) {
            installationId = DeviceIdGenerator.generateId(context);
            SharedPreferences.Editor e = getCorePrefs(context).edit();
            e.putString("installation_id", installationId);
            e.apply();
        }
        return installationId;
    }

    private static final String defaultMainActivityPackageName = null;

    public static void setMainActivityPackageName(Context context, String packageName) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("main_activity_package_name", packageName);
        e.apply();
    }

    public static String getMainActivityPackageName(Context context) {
        // When nothing has been stored, the package name of the Context passed in is returned
        // instead of null.
        return getCorePrefs(context).getString("main_activity_package_name", context.getPackageName());
    }

    public static void setTimer(Context context, String timerName, long milliseconds) {
        // Only an absolute deadline is stored, under the key "timer_" plus the name. For example,
        // setTimer("rate", 60000) called at time 1,000,000 ms stores 1,060,000.
        String key = "timer_" + timerName;
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putLong(key, System.currentTimeMillis() + milliseconds);
        e.apply();
    }

    public static boolean isTimerExpired(Context context, String timerName) {
        String key = "timer_" + timerName;
        long expiryTime = getCorePrefs(context).getLong(key, 0);
        // A value of 0 means the timer was never set, so an unset timer counts as not expired.
        if (expiryTime == 0) {
            return false;
        }
        // The comparison is strict, so the timer counts as expired only after the deadline has
        // passed, not at the exact same millisecond.
        return System.currentTimeMillis() > expiryTime;
    }

    public static boolean hasTimer(Context context, String timerName) {
        String key = "timer_" + timerName;
        // Returns true for any stored positive deadline, whether or not it has already passed. Use
        // isTimerExpired to check the deadline itself.
        return getCorePrefs(context).getLong(key, 0) > 0;
    }

    public static boolean isRatingNotificationEnabled(Context context) {
        // This class has no setter for this key; it can only change through the generic putBoolean
        // path, for example from applyServerSettings.
        return getCorePrefs(context).getBoolean("rating_notification_enabled", false);
    }

    private static final String defaultRecordedRouteLocalId = null;

    public static String getRecordedRouteLocalId(Context context) {
        return getCorePrefs(context).getString("recorded_route_local_id", defaultRecordedRouteLocalId);
    }

    public static void setRecordedRouteLocalId(Context context, String localId) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("recorded_route_local_id", localId);
        e.apply();
    }

    public static float getRecordedRouteDistanceTraveled(Context context) {
        // The default of -1 lets a caller tell "no stored distance" apart from a real distance of
        // 0.
        return getCorePrefs(context).getFloat("recorded_route_distance_traveled", -1);
    }

    public static void setRecordedRouteDistanceTraveled(Context context, float distanceTraveled) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putFloat("recorded_route_distance_traveled", distanceTraveled);
        e.apply();
    }

    public static int getSelectedAnnotationListTab(Context context) {
        return getCorePrefs(context).getInt("selected_annotation_list_tab", 0);
    }

    public static void setSelectedAnnotationListTab(Context context, int index) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putInt("selected_annotation_list_tab", index);
        e.apply();
    }

    public static boolean isCreatingAnnotation(Context context) {
        return getCorePrefs(context).getBoolean("creating_annotation", false);
    }

    public static void setCreatingAnnotation(Context context, Boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("creating_annotation", b);
        e.apply();
    }

    public static void setAnnotationShown(Context context, String annotationId, boolean isChecked) {
        // The current set is read as a copy, one id is added or removed, and the whole set is
        // written back. Because it is a Set, adding an id that is already shown, or removing one
        // that is absent, leaves the contents unchanged.
        Set<String> annotationIds = getShownAnnotationIds(context);
        if (isChecked) {
            annotationIds.add(annotationId);
        } else {
            annotationIds.remove(annotationId);
        }
        setShownAnnotationIds(context, annotationIds);
    }

    public static void addShownAnnotationIds(Context context, Set<String> ids) {
        Set<String> annotationIds = getShownAnnotationIds(context);
        // Merges the given ids into the stored set. An id that is already present stays there
        // once.
        annotationIds.addAll(ids);
        setShownAnnotationIds(context, annotationIds);
    }

    public static void setShownAnnotationIds(Context context, Set<String> ids) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // The key is removed and applied first. The same editor then puts a new HashSet copy and
        // applies again. Because it is a copy, later changes to the caller's set do not reach the
        // stored value.
        e.remove("shown_annotation_ids");
        e.apply();

        if (ids == null) {
            e.putStringSet("shown_annotation_ids", emptyAnnotationIds);
        } else {
            e.putStringSet("shown_annotation_ids", new HashSet<>(ids));
        }
        e.apply();
    }

    public static Set<String> getShownAnnotationIds(Context context) {
        // The set is copied because SharedPreferences requires callers not to modify the instance
        // getStringSet returns. setAnnotationShown and addShownAnnotationIds change this copy
        // before writing it back.
        return new HashSet<>(getCorePrefs(context).getStringSet("shown_annotation_ids", emptyAnnotationIds));
    }

    public static String getSelectedMarkerId(Context context) {
        return getCorePrefs(context).getString("selected_marker_id", defaultSelectedMarkerId);
    }

    public static void setSelectedMarkerId(Context context, String value) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("selected_marker_id", value);
        e.apply();
    }

    public static void setMarkerNavigated(Context context, String markerId, boolean isNavigated) {
        // A null marker id is ignored, and nothing is read or written.
        if (markerId != null) {
            Set<String> navigatedMarkerIds = getNavigatedMarkerIds(context);
            if (isNavigated) {
                navigatedMarkerIds.add(markerId);
            } else {
                navigatedMarkerIds.remove(markerId);
            }
            setNavigatedMarkerIds(context, navigatedMarkerIds);
        }
    }

    public static void setNavigatedMarkerIds(Context context, Set<String> ids) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // This uses the same remove, apply, put-copy, apply sequence as setShownAnnotationIds. A
        // null argument stores an empty set.
        e.remove("navigated_marker_ids");
        e.apply();

        if (ids == null) {
            e.putStringSet("navigated_marker_ids", emptyNavigatedMarkerIds);
        } else {
            e.putStringSet("navigated_marker_ids", new HashSet<>(ids));
        }
        e.apply();
    }

    public static Set<String> getNavigatedMarkerIds(Context context) {
        return new HashSet<>(getCorePrefs(context).getStringSet("navigated_marker_ids", emptyNavigatedMarkerIds));
    }

    public static void setTrackerShown(Context context, String trackerId, boolean isShown) {
        // A null tracker id is ignored, and nothing is written. Otherwise the stored set is
        // copied, changed and rewritten through setShownTrackerIds.
        if (trackerId != null) {
            Set<String> shownTrackerIds = getShownTrackerIds(context);
            if (isShown) {
                shownTrackerIds.add(trackerId);
            } else {
                shownTrackerIds.remove(trackerId);
            }
            setShownTrackerIds(context, shownTrackerIds);
        }
    }

    public static void setShownTrackerIds(Context context, Set<String> ids) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // This uses the same remove, apply, put-copy, apply sequence as the other set writers.
        e.remove("shown_tracker_ids");
        e.apply();

        if (ids == null) {
            e.putStringSet("shown_tracker_ids", emptyShownTrackerIds);
        } else {
            e.putStringSet("shown_tracker_ids", new HashSet<>(ids));
        }
        e.apply();
    }

    public static Set<String> getShownTrackerIds(Context context) {
        return new HashSet<>(getCorePrefs(context).getStringSet("shown_tracker_ids", emptyShownTrackerIds));
    }

    public static String getSelectedFeatureId(Context context) {
        return getCorePrefs(context).getString("selected_feature_id", defaultSelectedFeatureId);
    }

    public static void setSelectedFeatureId(Context context, String value) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("selected_feature_id", value);
        e.apply();
    }

    public static Set<String> getShownFeatureCategories(Context context) {
        return getCorePrefs(context).getStringSet("shown_feature_categories", emptyFeatureCategories);
    }

    public static void setFeatureCategoryShown(Context context, String categoryId, boolean isChecked) {
        // One category id is added or removed, and the whole set is written back through
        // setShownFeatureCategories, which also resets cachedFeatureCategories.
        Set<String> categoryIds = getShownFeatureCategories(context);
        if (isChecked) {
            categoryIds.add(categoryId);
        } else {
            categoryIds.remove(categoryId);
        }
        setShownFeatureCategories(context, categoryIds);
    }

    public static void setShownFeatureCategories(Context context, Set<String> categoryIds) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.remove("shown_feature_categories");
        e.apply();

        if (categoryIds == null) {
            e.putStringSet("shown_feature_categories", emptyFeatureCategories);
        } else {
            e.putStringSet("shown_feature_categories", new HashSet<>(categoryIds));
        }
        e.apply();

        Log.d(logTag, "*** setShownFeatureCategories *** " + categoryIds);
        // The cached category list is dropped after every write, including a null argument, so it
        // does not keep the earlier selection.
        cachedFeatureCategories = null;
    }

    public static void setFeatureNavigated(Context context, String featureId, boolean isNavigated) {
        // A null feature id is ignored. Otherwise this works like setMarkerNavigated, but on the
        // "navigated_feature_ids" set.
        if (featureId != null) {
            Set<String> navigatedFeatureIds = getNavigatedFeatureIds(context);
            if (isNavigated) {
                navigatedFeatureIds.add(featureId);
            } else {
                navigatedFeatureIds.remove(featureId);
            }
            setNavigatedFeatureIds(context, navigatedFeatureIds);
        }
    }

    public static void setNavigatedFeatureIds(Context context, Set<String> ids) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // This uses the same remove, apply, put-copy, apply sequence as the other set writers. A
        // null argument stores an empty set.
        e.remove("navigated_feature_ids");
        e.apply();

        if (ids == null) {
            e.putStringSet("navigated_feature_ids", emptyNavigatedFeatureIds);
        } else {
            e.putStringSet("navigated_feature_ids", new HashSet<>(ids));
        }
        e.apply();
    }

    public static Set<String> getNavigatedFeatureIds(Context context) {
        return new HashSet<>(getCorePrefs(context).getStringSet("navigated_feature_ids", emptyNavigatedFeatureIds));
    }

    public static LatLng getQuickNavigationLocation(Context context) {
        // Integer.MIN_VALUE serves as the marker for "not stored". Only the latitude is checked
        // against it; the longitude is read only when a latitude is present. The values are stored
        // as integer millionths of a degree, so a stored 60500000 comes back as 60.5.
        final int DEFAULT = Integer.MIN_VALUE;
        int latitudeE6 = getCorePrefs(context).getInt("quick_navigation_location_lat", DEFAULT);
        if (latitudeE6 == DEFAULT) {
            return null;
        }
        int longitudeE6 = getCorePrefs(context).getInt("quick_navigation_location_lon", DEFAULT);
        return new LatLng(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    public static void setQuickNavigationLocation(Context context, LatLng latLng) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        if (latLng != null) {
            // The cast to int truncates toward zero, so precision beyond six decimals is lost. For
            // example, 60.1234567 is stored as 60123456 and read back as 60.123456.
            int latitudeE6 = (int) (latLng.getLatitude() * 1E6);
            int longitudeE6 = (int) (latLng.getLongitude() * 1E6);
            e.putInt("quick_navigation_location_lat", latitudeE6);
            e.putInt("quick_navigation_location_lon", longitudeE6);
            e.apply();
        } else {
            // Passing null removes both keys. getQuickNavigationLocation then returns null, and
            // isQuickNavigationEnabled returns false.
            e.remove("quick_navigation_location_lat");
            e.remove("quick_navigation_location_lon");
            e.apply();
        }
    }

    /**
     * Quick navigation is on while a quick navigation location is stored.
     */
    public static boolean isQuickNavigationEnabled(Context context) {
        return getQuickNavigationLocation(context) != null;
    }

    /**
     * The suffix that tile cache keys get, a string setting delivered with the core settings;
     * "png" by default.
     */
    public static String getFileSuffix(Context context) {
        return getCorePrefs(context).getString("file_suffix", "png");
    }

    public static boolean isNoActiveEditing(Context context) {
        // Returns true only when none of the three creation flags (annotation, map feedback,
        // offline map) is set.
        return !isCreatingAnnotation(context) && !isMapFeedbackCreating(context) && !isCreatingOfflineMap(context);
    }

    public static boolean isSpeedDisplayEnabled(Context context) {
        return getCorePrefs(context).getBoolean("speed_display_enabled", false);
    }

    public static void setSpeedDisplayEnabled(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("speed_display_enabled", b);
        e.apply();
    }

    public static boolean isDpiScalingEnabled(Context context) {
        return getCorePrefs(context).getBoolean("dpi_scaling_enabled", false);
    }

    public static void setDpiScalingEnabled(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("dpi_scaling_enabled", b);
        e.apply();
    }

    public static float getOverzoomAmount(Context context) {
        // The default of 0 applies whenever no overzoom has been stored.
        return getCorePrefs(context).getFloat("overzoom_amount", 0);
    }

    public static void setOverzoomAmount(Context context, float f) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putFloat("overzoom_amount", f);
        e.apply();
    }

    public static boolean isOfflineMode(Context context) {
        return getCorePrefs(context).getBoolean("offline_mode", false);
    }

    public static void setOfflineMode(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("offline_mode", b);
        e.apply();
    }

    public static boolean isTrackLocationEnabled(Context context) {
        return getCorePrefs(context).getBoolean("track_location_enabled", false);
    }

    public static void setTrackLocationEnabled(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("track_location_enabled", b);
        e.apply();
    }

    public static boolean isMapAutoRotationEnabled(Context context) {
        return getCorePrefs(context).getBoolean("map_auto_rotation_enabled", false);
    }

    public static void setMapAutoRotationEnabled(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("map_auto_rotation_enabled", b);
        e.apply();
    }

    public static void setMapManualRotationEnabled(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("map_manual_rotation_enabled", b);
        e.apply();
    }

    public static long getLastNauticalMapsDisclaimerTime(Context context) {
        // -1 means no disclaimer time has been recorded. Any stored value is whatever timestamp
        // the caller passed in.
        return getCorePrefs(context).getLong("last_nautical_maps_disclaimer_time", -1);
    }

    public static void setLastNauticalMapsDisclaimerTime(Context context, long timestamp) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putLong("last_nautical_maps_disclaimer_time", timestamp);
        // Unlike most setters here, this one uses commit, which writes synchronously on the
        // calling thread. Its boolean result is not checked.
        e.commit();
    }

    public static JSONObject getMapLayerList(Context context) {
        // After one successful parse, later calls return the cached object and no longer read the
        // preference.
        if (cachedMapLayerList != null)
            return cachedMapLayerList;

        String mapLayerListString = getCorePrefs(context).getString("map_layer_list", null);
        if (mapLayerListString != null) {
            try {
                // If the stored text is not valid JSON, the stack trace is printed and null is
                // returned. The cache stays null, so the next call parses the string again.
                cachedMapLayerList = new JSONObject(mapLayerListString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cachedMapLayerList;
    }

    public static void clearMapLayerList(Context context) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.remove("map_layer_list");
        // The removal is committed synchronously before the cache is cleared. The next
        // getMapLayerList call then finds no stored list and returns null.
        e.commit();

        cachedMapLayerList= null;
    }

    public static String joinMapIds(MapLayer base, List<MapLayer> overlays) {
        // The base id comes first, followed by each overlay id in list order, separated by commas.
        // For example, base "a" with overlays "b" and "c" gives "a,b,c", and an empty overlay list
        // gives just "a".
        String mapId = base.mapId;
        for (MapLayer overlay : overlays) {
            mapId += "," + overlay.mapId;
        }
        return mapId;
    }

    public static void setMapType(Context context, MapLayer mapType) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // The layer is stored as its raw JSON text. Putting a null string removes the key, so
        // getMapType returns null afterwards.
        e.putString("map_type", mapType != null ? mapType.getRawJson().toString() : null);
        e.apply();
    }

    public static MapLayer getMapType(Context context) {
        String mapTypeJson = getCorePrefs(context).getString("map_type", defaultMapType);
        // MapLayer.parse rebuilds the layer from the same raw JSON that setMapType stored.
        return mapTypeJson != null ? MapLayer.parse(mapTypeJson) : null;
    }

    public static List<MapLayer> getVisibleOverlays(Context context) {
        MapLayer selectedMapType = getMapType(context);
        ArrayList<MapLayer> result = new ArrayList<>();
        for (MapLayer overlay : getMapOverlays(context)) {
            // Keeps only overlays in the same category as the current map type that have no WFS
            // URL. When no map type is stored, the result is empty. getHiddenOverlays applies the
            // opposite WFS condition.
            if (selectedMapType != null && overlay.category.equals(selectedMapType.category) && !overlay.hasWfsUrl())
                result.add(overlay);
        }
        // Sorts by ascending zOrder, so lower values come first. Overlays with equal zOrder keep
        // the order they came in, and that order comes from a HashSet, so it is not fixed.
        Collections.sort(result, new Comparator<MapLayer>() {
            @Override
            public int compare(MapLayer lhs, MapLayer rhs) {
                return compareByZOrder(lhs, rhs);
            }

            public int compareByZOrder(MapLayer lhs, MapLayer rhs) {
                return Integer.valueOf(lhs.zOrder).compareTo(rhs.zOrder);
            }
        });
        return result;
    }

    public static List<MapLayer> getHiddenOverlays(Context context) {
        MapLayer selectedMapType = getMapType(context);
        ArrayList<MapLayer> result = new ArrayList<>();
        for (MapLayer overlay : getMapOverlays(context)) {
            // Same category filter as getVisibleOverlays, but here only overlays that do have a
            // WFS URL are kept. The result is then sorted by ascending zOrder in the same way.
            if (selectedMapType != null && overlay.category.equals(selectedMapType.category) && overlay.hasWfsUrl())
                result.add(overlay);
        }
        Collections.sort(result, new Comparator<MapLayer>() {
            @Override
            public int compare(MapLayer lhs, MapLayer rhs) {
                return compareByZOrder(lhs, rhs);
            }

            public int compareByZOrder(MapLayer lhs, MapLayer rhs) {
                return Integer.valueOf(lhs.zOrder).compareTo(rhs.zOrder);
            }
        });
        return result;
    }

    public static void addMapOverlay(Context context, MapLayer mapOverlay) {
        List<MapLayer> mapOverlays = getMapOverlays(context);
        // contains relies on MapLayer.equals, so an overlay that is already present is not added
        // twice. The list is saved again even when nothing changed.
        if (!mapOverlays.contains(mapOverlay))
            mapOverlays.add(mapOverlay);
        saveMapOverlays(context, mapOverlays);
    }

    public static void removeMapOverlay(Context context, MapLayer mapOverlay) {
        List<MapLayer> mapOverlays = getMapOverlays(context);
        // contains relies on MapLayer.equals to find the overlay. If it is absent, the unchanged
        // list is still saved.
        if (mapOverlays.contains(mapOverlay))
            mapOverlays.remove(mapOverlay);
        saveMapOverlays(context, mapOverlays);
    }

    public static void clearMapOverlays(Context context) {
        // Writing an empty list leaves "map_overlays" as an empty set rather than removing the
        // key.
        saveMapOverlays(context, new ArrayList<MapLayer>());
    }

    private static void saveMapOverlays(Context context, List<MapLayer> overlays) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // Each overlay is stored as its raw JSON text in a Set. List order is therefore lost, and
        // two overlays with identical JSON become one entry.
        Set<String> mapOverlays = new HashSet<>();
        for (MapLayer overlay : overlays) {
            mapOverlays.add(overlay.getRawJson().toString());
        }
        // This uses the same remove, apply, put, apply sequence as the id set writers, here with a
        // newly built set.
        e.remove("map_overlays");
        e.apply();
        e.putStringSet("map_overlays", mapOverlays);
        e.apply();
    }

    public static List<MapLayer> getMapOverlays(Context context) {
        ArrayList<MapLayer> result = new ArrayList<>();
        // The result follows the stored set's iteration order, not the order in which overlays
        // were added. Callers that need an order sort it themselves, as the visible and hidden
        // overlay getters do.
        Set<String> mapOverlayStrings = getCorePrefs(context).getStringSet("map_overlays", defaultMapOverlays);
        for (String mapOverlayString : mapOverlayStrings) {
            result.add(MapLayer.parse(mapOverlayString));
        }
        return result;
    }

    public static void setMapCacheVersions(Context context, Map<String, Integer> versions) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // A null map leaves the stored versions unchanged. Otherwise the whole map replaces the
        // previous JSON.
        if (versions != null) {
            e.putString("map_cache_versions", new JSONObject(versions).toString());
            e.apply();
        }
    }

    public static Map<String, Integer> getMapCacheVersions(Context context) {
        Map<String, Integer> versions = new HashMap<>();
        try {
            String json = getCorePrefs(context).getString("map_cache_versions", defaultMapCacheVersions);
            JSONObject jsonObject = new JSONObject(json);

            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each value must be an Integer. For example, stored text {"base":3} yields a map
                // of base to 3. A parse error or a value of another type is caught and printed,
                // and the method returns whatever entries were read before the failure.
                versions.put(key, (Integer) jsonObject.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versions;
    }

    public static LatLng getMapCenter(Context context) {
        // Fixed defaults in millionths of a degree apply when no center has been stored. Both
        // values are divided by 1E6, as with the quick navigation location.
        int latitudeE6 = getCorePrefs(context).getInt("map_center_lat", 66167417);
        int longitudeE6 = getCorePrefs(context).getInt("map_center_lon", 25029790);
        return new LatLng(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    public static void setMapCenter(Context context, LatLng latLng) {
        // A null location is ignored, so the previously stored center stays. Stored values are
        // truncated to six decimals by the int cast.
        if (latLng != null) {
            SharedPreferences.Editor e = getCorePrefs(context).edit();
            int latitudeE6 = (int) (latLng.getLatitude() * 1E6);
            int longitudeE6 = (int) (latLng.getLongitude() * 1E6);
            e.putInt("map_center_lat", latitudeE6);
            e.putInt("map_center_lon", longitudeE6);
            e.apply();
        }
    }

    public static float getZoomLevel(Context context) {
        // The default zoom level is 2 when none has been stored.
        return getCorePrefs(context).getFloat("zoom_level", 2);
    }

    public static void setZoomLevel(Context context, float f) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putFloat("zoom_level", f);
        e.apply();
    }

    public static boolean isLightenMapEnabled(Context context) {
        // Unlike most flags here, this one defaults to true.
        return getCorePrefs(context).getBoolean("lighten_map_enabled", true);
    }

    public static void setLightenMapEnabled(Context context, Boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("lighten_map_enabled", b);
        e.apply();
    }

    public static boolean isCreatingOfflineMap(Context context) {
        return getCorePrefs(context).getBoolean("creating_offline_map", false);
    }

    public static void setCreatingOfflineMap(Context context, Boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("creating_offline_map", b);
        e.apply();
    }

    public static boolean isCreatingOfflineMapGuideShown(Context context) {
        return getCorePrefs(context).getBoolean("creating_offline_map_guide_shown", false);
    }

    public static void setCreatingOfflineMapGuideShown(Context context, Boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("creating_offline_map_guide_shown", b);
        e.apply();
    }

    public static String getOfflineMapPreview(Context context) {
        // The key is "show_offline_map_preview", which differs from the method name. The default
        // is null.
        return getCorePrefs(context).getString("show_offline_map_preview", defaultOfflineMapPreview);
    }

    public static void setOfflineMapPreview(Context context, String preview) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("show_offline_map_preview", preview);
        e.apply();
    }

    public static boolean hasAuthToken(Context context) {
        // TextUtils.isEmpty treats both null and an empty string as no token.
        return !TextUtils.isEmpty(getAuthToken(context));
    }

    public static String getAuthToken(Context context) {
        return getCorePrefs(context).getString("auth_token", defaultAuthToken);
    }

    public static void setAuthToken(Context context, String authToken) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("auth_token", authToken);
        e.apply();
    }

    public static String getRefreshToken(Context context) {
        return getCorePrefs(context).getString("refresh_token", defaultRefreshToken);
    }

    public static void setRefreshToken(Context context, String refreshToken) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("refresh_token", refreshToken);
        e.apply();
    }

    public static String getUserId(Context context) {
        return getCorePrefs(context).getString("user_id", defaultUserId);
    }

    public static void setUserId(Context context, String userId) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("user_id", userId);
        e.apply();
    }

    public static String getOrganizationUserId(Context context) {
        // Shares defaultUserId (null) as its default with getUserId, but reads a different key.
        return getCorePrefs(context).getString("organization_user_id", defaultUserId);
    }

    public static void setOrganizationUserId(Context context, String organizationUserId) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("organization_user_id", organizationUserId);
        e.apply();
    }

    public static String getPid(Context context) {
        return getCorePrefs(context).getString("pid", defaultPid);
    }

    public static void setPid(Context context, String pid) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("pid", pid);
        e.apply();
    }

    public static void setOrganizationId(Context context, String testInput) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("organization_id", testInput);
        e.apply();
    }

    public static String getOrganizationName(Context context) {
        return getCorePrefs(context).getString("organization_name", defaultOrganizationName);
    }

    public static void setOrganizationName(Context context, String organizationName) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("organization_name", organizationName);
        e.apply();
    }

    public static String getOrganizationCertificationNumber(Context context) {
        return getCorePrefs(context).getString("organization_certification_number", defaultOrganizationCertificationNumber);
    }

    public static void setOrganizationCertificationNumber(Context context, String organizationCertificationNumber) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("organization_certification_number", organizationCertificationNumber);
        e.apply();
    }

    /**
     * Returns a boxed Boolean built from the primitive default false, so the result itself is not
     * null.
     */
    public static Boolean isEmailConfirmed(Context context) {
        return getCorePrefs(context).getBoolean("email_confirmed", false);
    }

    public static void setEmailConfirmed(Context context, boolean emailConfirmed) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("email_confirmed", emailConfirmed);
        e.apply();
    }

    public static void clearSubscription(Context context) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // Five keys are set to empty strings, matching the empty-string defaults their getters
        // use. Putting a null expiration date removes that key, so getSubscriptionExpirationDate
        // then returns null and getSubscriptionExpirationMillis returns 0.
        e.putString("entered_subscription_token", "");
        e.putString("active_subscription_token", "");
        e.putString("subscription_type", "");
        e.putString("subscription_expiration_date", null);
        e.putString("subscription_status", "");
        e.putString("extended_subscription_device_count_exceeded", "");
        e.apply();
    }

    public static boolean isSubscriptionTokenAttachedToAnotherAccount(Context context) {
        return getCorePrefs(context).getBoolean("subscription_token_attached_to_another_account", false);
    }

    public static void setSubscriptionTokenAttachedToAnotherAccount(Context context, boolean isAttachedToAnotherAccount) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("subscription_token_attached_to_another_account", isAttachedToAnotherAccount);
        e.apply();
    }

    public static String getEnteredSubscriptionToken(Context context) {
        return getCorePrefs(context).getString("entered_subscription_token", "");
    }

    public static void setEnteredSubscriptionToken(Context context, String enteredSubscriptionToken) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("entered_subscription_token", enteredSubscriptionToken);
        e.apply();
    }

    public static String getSubscriptionInfoText(Context context) {
        return getCorePrefs(context).getString("subscription_info_text", defaultSubscriptionInfoText);
    }

    public static JSONArray getInAppProductsList(Context context) {
        // The stored value must be a JSON object with a "products" array, and that array is
        // returned. Malformed JSON or a missing "products" field prints the stack trace and
        // returns null, the same as when nothing is stored.
        String json = getCorePrefs(context).getString("in_app_products_list", defaultInAppProductsList);
        if (json != null) {
            try {
                return new JSONObject(json).getJSONArray("products");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getActiveSubscriptionToken(Context context) {
        return getCorePrefs(context).getString("active_subscription_token", "");
    }

    public static void setActiveSubscriptionToken(Context context, String activeSubscriptionToken) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("active_subscription_token", activeSubscriptionToken);
        e.apply();
    }

    public static String getTrialToken(Context context) {
        return getCorePrefs(context).getString("trial_token", "");
    }

    public static String getSubscriptionType(Context context) {
        return getCorePrefs(context).getString("subscription_type", "");
    }

    public static Date getSubscriptionExpirationDate(Context context) {
        // The stored string is a whole number of seconds, and Long.valueOf throws
        // NumberFormatException for anything else. For example, "1000" becomes a Date at 1,000,000
        // ms. Null or empty input returns null.
        String expirationDateStr = getCorePrefs(context).getString("subscription_expiration_date", defaultSubscriptionExpirationDate);
        if (!TextUtils.isEmpty(expirationDateStr)) {
            Long expirationSeconds = Long.valueOf(expirationDateStr);
            return new Date(expirationSeconds * 1000);
        }
        return null;
    }

    public static long getSubscriptionExpirationMillis(Context context) {
        String expirationDateStr = getCorePrefs(context).getString("subscription_expiration_date", defaultSubscriptionExpirationDate);
        if (!TextUtils.isEmpty(expirationDateStr)) {
            // Uses the same conversion as getSubscriptionExpirationDate, so "1000" gives 1,000,000
            // ms. Returns 0 when the value is absent or empty.
            Long expirationSeconds = Long.valueOf(expirationDateStr);
            return expirationSeconds * 1000;
        }
        return 0;
    }

    public static String getSubscriptionStatus(Context context) {
        return getCorePrefs(context).getString("subscription_status", "");
    }

    public static boolean isSubscriptionValid(Context context) {
        // Requires the exact status "valid" and a current time strictly before the expiry. A
        // missing expiry gives 0 ms, so the subscription counts as invalid even when the status
        // says valid.
        return "valid".equals(CorePreferences.getSubscriptionStatus(context)) && System.currentTimeMillis() < CorePreferences.getSubscriptionExpirationMillis(context);
    }

    public static String getExtendedSubscriptionDeviceCountExceeded(Context context) {
        return getCorePrefs(context).getString("extended_subscription_device_count_exceeded", "");
    }

    public static String getFreeUseToken(Context context) {
        return getCorePrefs(context).getString("free_use_token", "");
    }

    public static boolean isNotificationTokenSent(Context context) {
        return getCorePrefs(context).getBoolean("notification_token_sent", false);
    }

    public static void setNotificationTokenSent(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("notification_token_sent", b);
        e.apply();
    }

    public static String getPushNotificationRegistrationUrl(Context context) {
        // This class has no setter for this key, so the value can only come through the generic
        // putString path; otherwise the result is null.
        return getCorePrefs(context).getString("push_notification_registration_url", defaultNotificationRegistrationUrl);
    }

    public static boolean isInitialSyncDone(Context context) {
        return getCorePrefs(context).getBoolean("initial_sync_done", false);
    }

    public static void setInitialSyncDone(Context context, boolean initialSyncDone) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("initial_sync_done", initialSyncDone);
        e.apply();
    }

    public static boolean isWifiOnlySync(Context context) {
        return getCorePrefs(context).getBoolean("wifi_only_sync", false);
    }

    public static void setWifiOnlySync(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("wifi_only_sync", b);
        e.apply();
    }

    public static boolean isFullSyncEnabled(Context context) {
        return getCorePrefs(context).getBoolean("full_sync_enabled", false);
    }

    public static void setFullSyncEnabled(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("full_sync_enabled", b);
        e.apply();
    }

    public static String getSyncDownloadId(Context context) {
        return getCorePrefs(context).getString("sync_download_id", defaultSyncDownloadId);
    }

    public static void setSyncDownloadId(Context context, String syncDownloadId) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("sync_download_id", syncDownloadId);
        e.apply();
    }

    public static String getPendingSyncUploadId(Context context) {
        return getCorePrefs(context).getString("pending_sync_upload_id", defaultPendingSyncUploadId);
    }

    public static void setPendingSyncUploadId(Context context, String pendingSyncUploadId) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("pending_sync_upload_id", pendingSyncUploadId);
        e.apply();

        // The new id is logged after the apply call, whether or not the asynchronous disk write
        // has finished.
        Log.d(logTag, "setPendingSyncUploadId: " + pendingSyncUploadId);
    }

    public static String getLastJournalId(Context context) {
        return getCorePrefs(context).getString("last_journal_id", defaultLastJournalId);
    }

    public static void setLastJournalId(Context context, String lastJournalId) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("last_journal_id", lastJournalId);
        e.apply();
    }

    public static long getSyncDbModificationTime(Context context) {
        // Returns 0 when no modification time has been stored.
        return getCorePrefs(context).getLong("sync_db_modification_time", 0);
    }

    public static void setSyncDbModificationTime(Context context, long lastModified) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putLong("sync_db_modification_time", lastModified);
        e.apply();
    }

    public static long getLastSuccessfulSyncTime(Context context) {
        return getCorePrefs(context).getLong("last_successful_sync_time", 0);
    }

    public static void setLastSuccessfulSyncTime(Context context, long lastSuccessfulSync) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putLong("last_successful_sync_time", lastSuccessfulSync);
        e.apply();
    }

    /**
     * These three generic writers accept any key. applyServerSettings uses them, which is how keys
     * without a dedicated setter, such as "file_suffix", get their values.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString(key, value);
        e.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putInt(key, value);
        e.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean(key, value);
        e.apply();
    }

    public static void setServerTimeDifference(Context context, long milliseconds) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        // Holds a signed difference in milliseconds; it is 0 when nothing has been stored.
        e.putLong("server_time_difference", milliseconds);
        e.apply();
    }

    public static long getServerTimeDifference(Context context) {
        return getCorePrefs(context).getLong("server_time_difference", 0);
    }

    public static boolean isTrackersEnabled(Context context) {
        return getCorePrefs(context).getBoolean("trackers_enabled", false);
    }

    public static void setTrackersEnabled(Context context, boolean trackersEnabled) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("trackers_enabled", trackersEnabled);
        e.apply();
    }

    public static String getMapFeedbackContactName(Context context) {
        return getCorePrefs(context).getString("map_feedback_contact_name", defaultMapFeedbackContactName);
    }

    public static void setMapFeedbackContactName(Context context, String contactName) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("map_feedback_contact_name", contactName);
        e.apply();
    }

    public static String getMapFeedbackContactPhone(Context context) {
        return getCorePrefs(context).getString("map_feedback_contact_phone", defaultMapFeedbackContactPhone);
    }

    public static void setMapFeedbackContactPhone(Context context, String contactPhone) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("map_feedback_contact_phone", contactPhone);
        e.apply();
    }

    public static String getMapFeedbackContactEmail(Context context) {
        return getCorePrefs(context).getString("map_feedback_contact_email", defaultMapFeedbackContactEmail);
    }

    public static void setMapFeedbackContactEmail(Context context, String contactEmail) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putString("map_feedback_contact_email", contactEmail);
        e.apply();
    }

    public static boolean isMapFeedbackCreating(Context context) {
        return getCorePrefs(context).getBoolean("map_feedback_is_creating", false);
    }

    public static void setMapFeedbackCreating(Context context, boolean b) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("map_feedback_is_creating", b);
        e.apply();
    }

    public static boolean isSearchHistoryEnabled(Context context) {
        return getCorePrefs(context).getBoolean("search_history_enabled", true);
    }

    public static void setSearchHistoryEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor e = getCorePrefs(context).edit();
        e.putBoolean("search_history_enabled", enabled);
        e.apply();
    }

    public static String getRememberMeUsername(Context context) {
        // Remember-me data is kept in the separate "KsCorePermanent" file rather than the core
        // file.
        return getPermanentPrefs(context).getString("remember_me_latest_username", "");
    }

    public static void setRememberMeUsername(Context context, String username) {
        SharedPreferences.Editor e = getPermanentPrefs(context).edit();
        e.putString("remember_me_latest_username", username);
        e.apply();
    }

    public static String getRememberMePassword(Context context) {
        String passwordBase64 = getPermanentPrefs(context).getString("remember_me_latest_password", "");
        // The value is Base64 text without line breaks, decoded back to bytes and read as
        // ISO-8859-1. Text that is not valid Base64 makes Base64.decode throw
        // IllegalArgumentException.
        byte[] passwordBytes = Base64.decode(passwordBase64, Base64.NO_WRAP);
        return new String(passwordBytes, Charset.forName("ISO-8859-1"));
    }

    public static void setRememberMePassword(Context context, String password) {
        try {
            // The password is encoded as ISO-8859-1 bytes, then as Base64 text with no line
            // breaks. Characters outside ISO-8859-1 are replaced during getBytes, so they do not
            // come back unchanged from getRememberMePassword.
            String passwordBase64 = new String(Base64.encode(password.getBytes("ISO-8859-1"), Base64.NO_WRAP));
            SharedPreferences.Editor e = getPermanentPrefs(context).edit();
            e.putString("remember_me_latest_password", passwordBase64);
            // The encoding exception is swallowed, so in that case nothing is stored. Java
            // platforms are required to support ISO-8859-1.
            e.apply();
        } catch (UnsupportedEncodingException e) {
        }
    }

    public static SharedPreferences getCorePrefs(Context context) {
        if (corePrefs == null) {
            // Only the first Context passed in is used to open the file. Later calls return the
            // same handle whatever Context they receive.
            corePrefs = context.getSharedPreferences("KsCore", Context.MODE_PRIVATE);
        }
        return corePrefs;
    }

    private static SharedPreferences getPermanentPrefs(Context context) {
        if (permanentPrefs == null) {
            permanentPrefs = context.getSharedPreferences("KsCorePermanent", Context.MODE_PRIVATE);
        }
        return permanentPrefs;
    }

    public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        corePrefs = getCorePrefs(context);
        // SharedPreferences does not keep a strong reference to the listener, so the caller must
        // keep one for callbacks to continue. The listener sees changes only in the core file, not
        // in the permanent one.
        corePrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        corePrefs = getCorePrefs(context);
        // The listener must be the same instance that was registered; otherwise unregistering has
        // no effect.
        corePrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static void applyServerSettings(Context context, String settings) {
        if (!TextUtils.isEmpty(settings)) {
            try {
                // Expects a JSON array of objects, each with a "key" and one of stringValue,
                // intValue or boolValue, checked in that order. For example,
                // [{"key":"file_suffix","stringValue":"jpg"}] makes getFileSuffix return "jpg". An
                // entry with none of the three value fields is skipped.
                JSONArray jsonSettings = new JSONArray(settings);
                for (int i = 0; i < jsonSettings.length(); i++) {
                    JSONObject setting = jsonSettings.getJSONObject(i);
                    String key = setting.optString("key");
                    if (key != null) {
                        if (setting.has("stringValue")) {
                            String stringValue = setting.getString("stringValue");
                            Log.d(logTag, "Updating core string settings " + key + " : " + stringValue);
                            // Each value is written through its own putX call, so each setting is
                            // applied separately. A JSONException on a later entry stops the loop,
                            // but the entries already written stay stored.
                            putString(context, key, stringValue);
                        } else if (setting.has("intValue")) {
                            int intValue = setting.getInt("intValue");
                            Log.d(logTag, "Updating core int settings " + key + " : " + intValue);
                            putInt(context, key, intValue);
                        } else if (setting.has("boolValue")) {
                            boolean booleanValue = setting.getBoolean("boolValue");
                            Log.d(logTag, "Updating core bool settings " + key + " : " + booleanValue);
                            putBoolean(context, key, booleanValue);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The cached layer list is dropped even when the settings are empty or failed to parse.
        // The next getMapLayerList call therefore rereads "map_layer_list", which these settings
        // may have replaced.
        cachedMapLayerList = null;
    }
}
