/*
 * Process-wide static entry point for the map library. It holds the embedding component's
 * MapConfig, a started flag and a settings map. It writes account and organization values to
 * preferences and starts a sync, and it builds a KsCoreMapView from the saved map type and visible
 * overlays. Other helpers open the annotation and tracker screens and toggle location recording.
 * They also select a marker or track by saving the selection, broadcasting its location and
 * relaunching the main activity whose package name setConfig stored.
 */
package com.melletor.karttaselaincore.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melletor.karttaselaincore.annotations.AnnotationsListActivity;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.d.ProjectionConfig;
import com.melletor.karttaselaincore.map.tilelayer.AssetsTileLayer;
import com.melletor.karttaselaincore.routes.RouteRecordingDialogActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.melletor.karttaselaincore.trackers.TrackersActivity;
import com.melletor.karttaselaincore.utils.LocationSettings;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.melletor.karttaselaincore.map.tilelayer.MapTiles;

import java.util.HashMap;
import java.util.List;

public class MapManager {
    private static final String KEY = "a";
    private static MapConfig config;
    /**
     * Set by markStarted and never reset here; KsCoreMapView reads it to decide whether a map tap
     * clears the selection.
     */
    private static boolean started;
    private static HashMap<String,String> settings;

    public static void setConfig(Context context, MapConfig config) {
        MapManager.config = config;

        // The package name is updated only when the config names one; otherwise the earlier stored
        // name stays, and selectMarker and selectTrack keep launching it.
        if (config.getSourceName() != null) {
            CorePreferences.setMainActivityPackageName(context, config.getSourceName());
        }
    }

    public static void saveSettings(Context context, String memberId, Integer memberOrgId, Integer orgTypeId, String orgId,
                                    String orgName, String certificateNumber, String authToken, String identityToken,
                                    String vessel, String pid) {
        // memberId goes to both the user id and the organization user id, the identity token is
        // kept as the refresh token, and the email is marked confirmed; the sync below starts only
        // after every value is written.
        CorePreferences.setAuthToken(context, authToken);
        CorePreferences.setRefreshToken(context, identityToken);
        CorePreferences.setUserId(context, memberId);
        CorePreferences.setOrganizationUserId(context, memberId);
        AppSettings.setResourceId(context, memberOrgId);
        AppSettings.setMachineType(context, orgTypeId);
        AppSettings.setMachineRegistrationNumber(context, vessel);
        CorePreferences.setOrganizationId(context, orgId);
        CorePreferences.setOrganizationName(context, orgName);
        CorePreferences.setOrganizationCertificationNumber(context, certificateNumber);
        CorePreferences.setEmailConfirmed(context, true);
        CorePreferences.setPid(context, pid);

        // Run sync right away
        SyncManager.runSync(context);
    }

    public static void markStarted() {
        started = true;
    }

    public static MapConfig getConfig() {
        return config;
    }

    public static KsCoreMapView createMapView(Context context) {
        // When no map type is saved yet, the default layer is saved first so the read that follows
        // finds it.
        if (CorePreferences.getMapType(context) == null) {
            MapLayer defaultMap = MapLayer.getDefault(context);
            if(defaultMap != null){
                CorePreferences.setMapType(context, defaultMap);
            }
        }

        MapLayer map = CorePreferences.getMapType(context);
        List<MapLayer> overlays = CorePreferences.getVisibleOverlays(context);
        // One tile size is pushed to MapTiles and ProjectionConfig before the view and its layers
        // are built, so all of them use the same size.
        int tileSize = ViewUtils.getTileSize(context, map);
        MapTiles.setTileSize(tileSize);
        ProjectionConfig.setTileSize(tileSize);

        // Free use holds only if the base map and every visible overlay allow it. Otherwise a
        // non-empty active subscription token replaces the free-use token; for example, a free
        // base map with one paid overlay uses the subscription token.
        boolean freeUseAllowed = map.freeUseAllowed;
        for (MapLayer overlay : overlays) {
            if (!overlay.freeUseAllowed) {
                freeUseAllowed = false;
            }
        }
        String subscriptionToken = CorePreferences.getFreeUseToken(context);
        if (!freeUseAllowed && !TextUtils.isEmpty(CorePreferences.getActiveSubscriptionToken(context))) {
            subscriptionToken = CorePreferences.getActiveSubscriptionToken(context);
        }
        // The tile source is the joined ids of the map and its visible overlays, with a suffix
        // appended by ViewUtils.
        KsCoreMapView mapView = new KsCoreMapView(context,
                ViewUtils.appendSuffix(
                        context,
                        CorePreferences.joinMapIds(map, CorePreferences.getVisibleOverlays(context))
                ),
                tileSize,
                subscriptionToken,
                map.createProjectionMath());

        // Extra background tile layer for the topographic map when no overlays are visible
        if ("maastokartta".equals(CorePreferences.getMapType(context).mapId)
                && CorePreferences.getVisibleOverlays(context).size() == 0) {
            mapView.addTileSource(new AssetsTileLayer(context, tileSize, "maastokartta"));
        }
        // The offline layer is added after any asset layer and before the web layer, which uses
        // the token chosen above.
        mapView.addTileSource(MapLayer.createOfflineTileLayer(map, CorePreferences.getVisibleOverlays(context), context, tileSize));
        mapView.addTileSource(MapLayer.createWebTileLayer(map, CorePreferences.getVisibleOverlays(context), subscriptionToken, context, tileSize));
        return mapView;
    }

    public static void setSettings(HashMap<String, String> settings) {
        MapManager.settings = settings;
    }

    public static void openAnnotations(Activity activity, boolean legacyOnly) {
        Intent intent = new Intent(activity, AnnotationsListActivity.class);

        // Legacy mode starts the list for a result with request code 1 and an extra flag;
        // otherwise the list is started plainly.
        if (legacyOnly) {
            intent.putExtra("extra_can_restore_legacy", true);
            activity.startActivityForResult(intent, 1);
        } else {
            activity.startActivity(intent);
        }
    }

    public static void openTrackers(Context context) {
        context.startActivity(new Intent(context, TrackersActivity.class));
    }

    public static void toggleRecording(Context context) {
        // Recording is flipped first; when it is now on and location services are off, a GPS
        // dialog is shown and recording stays on.
        CorePreferences.setTrackLocationEnabled(context, !CorePreferences.isTrackLocationEnabled(context));
        if (CorePreferences.isTrackLocationEnabled(context) && !LocationSettings.isLocationEnabled(context.getContentResolver())) {
            RouteRecordingDialogActivity.showGpsDialog(context);
        }
    }

    public static void selectMarker(Context context, String id) {
        // The marker is marked shown and selected before the lookup, so both stay set even when no
        // annotation is found and the method returns without a broadcast or launch.
        CorePreferences.setAnnotationShown(context, id, true);
        CorePreferences.setSelectedMarkerId(context, id);
        SyncItem item = SyncDatabase2.getInstance(context).getAnnotation(id, true);
        if (item == null) {
            return;
        }

        Intent intent = new Intent("broadcast_marker_selected");
        intent.putExtra("location", (Parcelable) item.location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // The main activity is relaunched from the package name stored by setConfig; CLEAR_TOP
        // with SINGLE_TOP brings an existing instance forward instead of stacking a new one.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(CorePreferences.getMainActivityPackageName(context));

        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launch);
    }

    public static boolean isStarted() {
        return started;
    }

    public static HashMap<String, String> getSettings() {
        return settings;
    }

    public static void selectTrack(Context context, TrackerInfo trackerInfo) {
        // Same flow as selectMarker, keyed by the tracker tag and using the tracker's position
        // directly, with no database lookup.
        CorePreferences.setTrackerShown(context, trackerInfo.tag, true);
        CorePreferences.setSelectedMarkerId(context, trackerInfo.tag);

        Intent intent = new Intent("broadcast_marker_selected");
        intent.putExtra("location", (Parcelable) trackerInfo.position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(CorePreferences.getMainActivityPackageName(context));

        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launch);
    }
}
