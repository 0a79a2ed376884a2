/*
 * Hosts the interactive map screen: it builds the map view from stored preferences, keeps it in
 * step with preference changes and app-wide broadcasts, and drives the offline-area download
 * workflow. Preference changes and broadcasts lead into a few shared actions: refreshMap rebuilds
 * the view through recreateMapView, refreshOverlays resets cached overlays and markers, and
 * requestRedraw coalesces background redraws. Map center and zoom are written back to preferences
 * on pause, scroll and zoom, and recreateMapView reads them back, so a rebuilt view returns to the
 * same place. Work queued through runWhenReady runs on the main thread at the end of the next
 * redraw. The broadcast receiver and preference listener are registered in onCreate and removed in
 * onDestroy, and the view-dependent methods expect onCreateView to have created the map view
 * first.
 */
package fi.dorvolix.silvalogis.ui.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.layers.ClearCacheTask;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.map.KsCoreMapScaleView;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapConfig;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map.StatusBarReceiver;
import com.melletor.karttaselaincore.map.d.ZoomModeHelper;
import com.melletor.karttaselaincore.map.overlays.AreaPreviewOverlay;
import com.melletor.karttaselaincore.map.overlays.LocationOverlay;
import com.melletor.karttaselaincore.map.overlays.OverlayCache;
import com.melletor.karttaselaincore.map.tilelayer.OfflineTileLayer;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.offline.TileTaskPool;
import com.melletor.karttaselaincore.routes.RouteRecordingDialogActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.sync.SyncDownloadTask;
import com.melletor.karttaselaincore.sync.SyncDownloader2;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.CacheKeys;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.FeatureLockDialog;
import com.melletor.karttaselaincore.utils.LocationSettings;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.melletor.karttaselaincore.utils.NetworkUtils;
import com.melletor.karttaselaincore.utils.NumberUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.melletor.karttaselaincore.utils.TaskFragment;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.events.MapEvent;
import com.melletor.karttaselaincore.map.MapListener;
import com.mapbox.mapboxsdk.events.RotateEvent;
import com.mapbox.mapboxsdk.events.ScrollEvent;
import com.mapbox.mapboxsdk.events.ZoomEvent;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.GpsLocationProvider;
import com.mapbox.mapboxsdk.util.GeometryMath;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.IProjectionMath;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.storages.StorageAtLocationDialog;
import fi.dorvolix.silvalogis.storages.StorageForwardingActivity;
import fi.dorvolix.silvalogis.storages.StorageTransportationActivity;
import fi.dorvolix.silvalogis.ui.license.LicenseActivity;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as the map screen's lifecycle owner and, through its interfaces, as the MapConfig handed
 * to MapManager in recreateMapView, the listener for scroll, zoom and scale gestures, the receiver
 * of alert dialog button presses, and a shared-preference listener; the preference and broadcast
 * paths lead into the same refresh and redraw helpers.
 */
public class MapFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, MapConfig, AlertDialogFragment.DialogCallback, MapListener {

    private static final String logTag = "a";

    private RelativeLayout mapContainer;
    private KsCoreMapView mapView;
    private KsCoreMapScaleView scaleView;
    private LocationOverlay locationOverlay;
    private ScrollRunnable scrollRunnable;
    /**
     * Delivers the debounced ScrollRunnable; onScroll removes the pending one from it before
     * posting a new one, so only the latest scroll event of a burst is handled.
     */
    private Handler scrollHandler = new Handler();
    /**
     * Start time in milliseconds of the current continuous scroll burst, or -1 when no burst is
     * being timed; onScroll sets it, ScrollRunnable resets it, and it is kept across recreation
     * through the saved instance state.
     */
    private long firstScrollEventTime = -1;
    /**
     * The outline drawn by zoomToOfflineArea; it is removed on pause, on a user scroll and on any
     * zoom.
     */
    private AreaPreviewOverlay areaOverlay;
    private boolean pendingSubscriptionCheck;                           // Set when the map changes while in offline mode; handled on resume
    private boolean hasResumed;
    /**
     * Static so the ten-minute throttle (600000 ms) on the update-required dialog holds across
     * fragment instances in the process; the sync-failure broadcast also sets it, which holds off
     * the onResume dialog for the next ten minutes.
     */
    private static long lastUpdateCheckTime;
    /**
     * Static timestamp that limits the full sync started from onResume to once per 60000 ms, one
     * minute, across fragment instances.
     */
    private static long lastSyncTime;

    /**
     * True while a RedrawTask is running; requestRedraw claims it with getAndSet so only one task
     * starts at a time, and onRedrawFinished releases it.
     */
    private AtomicBoolean redrawInProgress = new AtomicBoolean(false);
    /**
     * Marks that a redraw was asked for while a task was running; any number of such requests
     * collapse into a single follow-up redraw when the task finishes.
     */
    private AtomicBoolean redrawRequested = new AtomicBoolean(false);

    /**
     * Work handed in through runWhenReady and drained on the main thread at the end of each
     * redraw; the lock-free concurrent queue lets adding and polling happen without
     * synchronization.
     */
    private ConcurrentLinkedQueue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<Runnable>();
    /**
     * Bound to the looper of the thread that creates the fragment; runPendingRunnables posts
     * through it so the queued work and invalidate run there rather than on the AsyncTask's
     * background thread.
     */
    private Handler mainHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        mapContainer = (RelativeLayout) view.findViewById(R.id.mapContainer);

        // Registers the offline maps whose status is "ready" as tile sources, so they are in place
        // before recreateMapView builds the first map view.
        OfflineTileLayer.setTileSources(getContext(), MapStore.getInstance(getContext()).getOfflineMaps(new String[] { "ready" }, null));

        scaleView = (KsCoreMapScaleView) view.findViewById(R.id.scale_view);
        // Must come after mapContainer is found, because the new map view is added into that
        // container.
        recreateMapView();

        refreshCacheState();

        updateRouteView();

        // Runs while the view is still being created, when getView still returns null, so here it
        // only sends the status bar message; the buttons and download layout are set again from
        // onResume.
        updateOfflineDownloadUi();

        FloatingActionButton fabAddPoint = (FloatingActionButton) view.findViewById(R.id.startOfflineDownloadButton);
        fabAddPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap time in milliseconds travels as the dialog argument and becomes the
                // offline area's created timestamp in onPositiveClick; the default area name
                // carries the same moment formatted for display.
                Date date = new Date();
                String start = new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date());
                String name = getString(R.string.offline_area_name_prefix) + " (" + start + ")";
                AlertDialogFragment.showDialog(getFragmentManager(), "dialog_start_offline_download", Long.toString(date.getTime()), getString(R.string.dialog_title_offline_download_guide), null, getString(R.string.offline_download_start_dialog_text), getString(R.string.download), getString(R.string.cancel), null, name, false, true);
            }
        });

        FloatingActionButton fabSelectMap = (FloatingActionButton) view.findViewById(R.id.selectMapOfflineDownloadButton);
        fabSelectMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), LayersActivity.class);
                startActivity(intent);
            }
        });

        FloatingActionButton fabCenterMap = (FloatingActionButton) view.findViewById(R.id.centerMapForOfflineDownloadButton);
        fabCenterMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With location services off the GPS dialog is shown instead of centering; with
                // them on but no fix yet, a toast reports that no location is available.
                if (!LocationSettings.isLocationEnabled(getContext().getContentResolver())) {
                    RouteRecordingDialogActivity.showGpsDialog(getContext());
                } else {
                    LatLng loc = getLastLocation();
                    if (loc != null)
                        moveToLocation(loc, null);
                    else
                        Toast.makeText(getContext(), getString(R.string.offline_download_center_location_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        FloatingActionButton fabCancel = (FloatingActionButton) view.findViewById(R.id.cancelOfflineDownloadButton);
        fabCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogFragment.showDialog(getFragmentManager(), "dialog_confirm_cancel_offline_download_view", getString(R.string.dialog_title_offline_download_guide), getString(R.string.confirm_cancel_offline_download_view), getString(R.string.yes), getString(R.string.no));
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the scroll-burst start, so a burst in progress when the fragment was recreated
        // is still timed from its first event.
        if (savedInstanceState != null) {
            firstScrollEventTime = savedInstanceState.getLong("firstDelayedScrollEventTime");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("map_type_changed");
        filter.addAction("route_point_added");
        filter.addAction("license_view_requested");
        filter.addAction("login_view_requested");
        filter.addAction("new_offline_map_created");
        filter.addAction("offline_maps_deleted");
        filter.addAction("license_cleared");
        filter.addAction("map_cache_cleared");
        filter.addAction("marker_added");
        filter.addAction("route_recording_progress");
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_settings_sync_succeeded");
        filter.addAction("broadcast_sync_failed");
        filter.addAction("tile_download_failed");
        filter.addAction("karttaselain_backend_request_complete");
        filter.addAction("broadcast_work_site_changed");
        filter.addAction("broadcast_storage_icon_tapped");
        filter.addAction("broadcast_geometry_selection_changed");
        filter.addAction("storages_updated");
        filter.addAction("wfs_layer_data_download_completed");
        filter.addAction("broadcast_map_zoom_mode_changed");
        filter.addAction("broadcast_draw_and_measure_update");
        // The same receiver gets the in-app broadcasts here and the system connectivity broadcast
        // below; onDestroy has to unregister it from both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(intentReceiver, filter);
        CorePreferences.registerPreferenceListener(getActivity(), this);
        getActivity().registerReceiver(intentReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key is ignored, so the equals chains below never run on null.
        if (key == null) return;
        if (key.equals("shown_annotation_ids") || key.equals("recorded_route_local_id") || key.equals("shown_tracker_ids")) {
            refreshOverlays();
        } else if (key.equals("navigated_marker_ids") || key.equals("navigated_feature_ids") || key.equals("selected_feature_id")) {
            // These keys get a redraw only, while the keys in the first branch also reset the
            // overlay cache and reload markers through refreshOverlays.
            requestRedraw();
        } else if (key.equals("track_location_enabled") || key.equals("map_auto_rotation_enabled")) {
            // updateFollowLocation reads both the tracking and the auto-rotation preference, so a
            // change to either reapplies follow and rotation together.
            updateFollowLocation();
            updateRouteView();
        } else if (key.equals("creating_offline_map")) {
            updateOfflineDownloadUi();
        } else if (key.equals("wifi_only_sync")) {
            updateDataConnection(true);
        } else if (key.equals("offline_mode")) {
            refreshCacheState();
            updateDataConnection(true);
        } else if (key.equals("entered_subscription_token")) {
            // The token is checked at once if a map view exists; in offline mode the pending flag
            // also makes the next onResume offer online mode.
            if (mapView != null)
                checkSubscriptionToken();
            if (CorePreferences.isOfflineMode(getContext()))
                pendingSubscriptionCheck = true;
        } else if (key.equals("quick_navigation_location_lat")) {
            refreshOverlays();
        } else if (key.equals("selectedGeometry")) {
            requestRedraw();
        }
    }

    /**
     * Applies only a change of state: the map's data-connection setting is switched, and
     * optionally invalidated, when it differs from the wanted one, and an unchanged state leaves
     * the view alone. Offline mode wins over wifi-only, and wifi-only depends on whether wifi is
     * connected at the moment of the call. recreateMapView passes false, so the fresh view gets no
     * extra invalidate.
     */
    private void updateDataConnection(boolean requestRedraw) {
        // Switch the data connection on or off based on app preferences and current state
        if (mapView == null)
            return;
        boolean mapUseDataConnection = mapView.useDataConnection();
        boolean newUseDataConnection;

        if (CorePreferences.isOfflineMode(getContext())) {
            newUseDataConnection = false;
        } else if (CorePreferences.isWifiOnlySync(getContext())) {
            newUseDataConnection = NetworkJobService.isWifiConnected(getContext());
        } else {
            newUseDataConnection = true;
        }

        // Example: online with wifi-only set and wifi just lost turns true into false, so data use
        // is switched off; when wifi returns, the second branch switches it back on.
        if (mapUseDataConnection && !newUseDataConnection) {
            mapView.setUseDataConnection(newUseDataConnection);
            if (requestRedraw)
                mapView.invalidate();
        } else if (!mapUseDataConnection && newUseDataConnection) {
            mapView.setUseDataConnection(newUseDataConnection);
            if (requestRedraw)
                mapView.invalidate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving center and zoom lets recreateMapView, which reads them back, restore the same
        // view later; mapView is expected to exist, as onCreateView built it.
        CorePreferences.setMapCenter(getContext(), mapView.getCenter());
        CorePreferences.setZoomLevel(getContext(), mapView.getZoomLevel(true));

        // Location updates stop while paused and restart in onResume.
        if (locationOverlay != null) {
            locationOverlay.disableMyLocation();
            locationOverlay.stop();
        }

        // Dropping the preview here means it shows only from zoomToOfflineArea until the next
        // pause, user scroll or zoom.
        if (areaOverlay != null) {
            mapView.getOverlays().remove(areaOverlay);
            areaOverlay = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the location updates stopped in onPause and reapplies follow and rotation,
        // since their preferences may have changed while paused.
        if (locationOverlay != null) {
            locationOverlay.enableMyLocation();
            locationOverlay.start();
            updateFollowLocation();
        }

        requestRedraw();

        refreshCacheState();

        updateRouteView();

        updateOfflineDownloadUi();

        if (CorePreferences.isCreatingOfflineMap(getContext()) && !CorePreferences.isCreatingOfflineMapGuideShown(getContext())) {
            AlertDialogFragment.showDialog(getFragmentManager(), "dialog_offline_download_guide", getString(R.string.dialog_title_offline_download_guide), getString(R.string.offline_download_guide), getString(R.string.ok), null);
        }

        // A stored offline area id is consumed once: the map zooms to that area and the preference
        // is cleared, so later resumes don't zoom there again.
        if (CorePreferences.getOfflineMapPreview(getContext()) != null) {
            zoomToOfflineArea(CorePreferences.getOfflineMapPreview(getContext()));
            CorePreferences.setOfflineMapPreview(getContext(), null);
        }

        // Rebinds the scale bar to the current map view, which may have been recreated since the
        // last bind.
        scaleView.setMapView(mapView);

        // The update-required dialog appears on resume at most once per ten minutes, shared across
        // instances through the static timestamp.
        if (CorePreferences.isApplicationUpdateRequired(getContext()) && System.currentTimeMillis() - lastUpdateCheckTime > 600000L) {
            lastUpdateCheckTime = System.currentTimeMillis();
            DialogUtils.showUpdateRequiredDialog(getContext());
        }

        if (System.currentTimeMillis() - lastSyncTime > 60000L && CorePreferences.isFullSyncEnabled(getContext())) {
            lastSyncTime = System.currentTimeMillis();
            SyncManager.runSync(getContext());
        }

        if (!hasResumed) {
            hasResumed = true;
        }

        updateAreaTotals();

        // Offer to go online if the map was changed while in offline mode
        if (pendingSubscriptionCheck && CorePreferences.isOfflineMode(getContext())) {
            DialogUtils.showOnlineModeRequestDialog(getFragmentManager(), getContext());
        }
        // Cleared whether or not the dialog was shown, so a pending check is considered only on
        // the next resume and not carried further.
        pendingSubscriptionCheck = false;
    }

    /**
     * Detects outdated stored map data: the summed version of the main map and its overlays is
     * kept per map combination, and a change from the stored sum shows the old-data dialog.
     * Example: main version 3 with overlays at 2 and 1 sums to 6; if 5 was stored for the same
     * joined id, the dialog appears and 6 is stored. A combination seen for the first time is only
     * recorded.
     */
    private void updateAreaTotals() {
        MapLayer mainLayer = CorePreferences.getMapType(getContext());
        if (mainLayer == null) return;

        boolean diff = false;

        List<MapLayer> layers = CorePreferences.getMapOverlays(getContext());

        // Sum of the versions of the main map and its overlays
        int tot = mainLayer.version;
        for (MapLayer layer : layers)
            tot += layer.version;

        String key = CorePreferences.joinMapIds(mainLayer, layers);
        Map<String, Integer> mapKeys = CorePreferences.getMapCacheVersions(getContext());
        // The stored Integer is unboxed for the comparison, so values are compared, not object
        // identity.
        if  (mapKeys.containsKey(key) && mapKeys.get(key) != tot) {
            diff = true;
        }
        // The new sum is stored before the dialog is shown, so each change of versions is reported
        // once.
        mapKeys.put(key, tot);
        CorePreferences.setMapCacheVersions(getContext(), mapKeys);
        if (diff)
            DialogUtils.showOldMapDataDialog(getFragmentManager(), getContext());
    }

    /**
     * Applies the tracking and auto-rotation preferences to the location overlay. When tracking is
     * on but the own location lies outside the map's bounds, following is not enabled: if the
     * active work site has a bounding box, a work-site-changed broadcast is sent, whose handler
     * zooms to that box and turns tracking off; otherwise a toast is shown and tracking is turned
     * off.
     */
    private void updateFollowLocation() {
        if (locationOverlay != null) {
            if (CorePreferences.isTrackLocationEnabled(getContext())) {
                LatLng myLocation = locationOverlay.getMyLocation();
                // A null location, with no fix yet, skips the bounds check and enables following
                // directly.
                if (myLocation != null && !mapView.isWithinBounds(myLocation)) {
                    WorkSite lohko = SyncDatabase.getInstance(getActivity()).getLohko(AppSettings.getActiveWorksiteId(getActivity()));
                    BoundingBox box = null;
                    if (lohko != null) {
                        box = lohko.getBoundingBox(getActivity());
                    }
                    if (box != null) {
                        Intent intent = new Intent("broadcast_work_site_changed");
                        intent.putExtra("worksite_boundingbox", (Parcelable) box);
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    } else {
                        Toast.makeText(getContext(), R.string.toast_own_location_is_outside_selected_map, Toast.LENGTH_SHORT).show();
                        CorePreferences.setTrackLocationEnabled(getContext(), false);
                    }
                } else {
                    locationOverlay.enableFollowLocation();
                }
                if (CorePreferences.isMapAutoRotationEnabled(getContext())) {
                    // The map is turned by the negated heading; a NaN heading leaves the
                    // orientation as it is.
                    double orientation = locationOverlay.getOrientation();
                    if (!Double.isNaN(orientation))
                        mapView.setMapOrientationSmooth((float) -orientation);
                }
            } else {
                locationOverlay.disableFollowLocation();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Undoes both registrations from onCreate, which were made separately with the local
        // broadcast manager and with the activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(intentReceiver);
        getActivity().unregisterReceiver(intentReceiver);
        CorePreferences.unregisterPreferenceListener(getActivity(), this);
        if (mapView != null) {
            mapView.refreshAnnotations();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mapView != null)
            mapView.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("firstDelayedScrollEventTime", firstScrollEventTime);
    }

    /**
     * Replaces the map view with a new one from MapManager, set up from the zoom and center stored
     * in preferences, which is why those are saved on pause, scroll and zoom. The overlay cache is
     * reset before creation, the location overlay is rebuilt for the new view, and this fragment
     * is registered again as its listener.
     */
    private void recreateMapView() {
        if (mapView != null) {
            mapView.refreshAnnotations();
            mapContainer.removeView(mapView);
        }
        OverlayCache.reset();
        mapView = MapManager.createMapView(getActivity());
        MapManager.markStarted();
        // Hands this fragment to MapManager as the MapConfig, whose methods are overridden further
        // down in this class.
        MapManager.setConfig(getActivity(), this);
        // the stored places, trackers and target, drawn at the next redraw
        mapView.refreshMarkers();

        mapView.setDiskCacheEnabled(true);
        mapView.setZoom(CorePreferences.getZoomLevel(getContext()));
        mapView.setCenter(CorePreferences.getMapCenter(getContext()));
        setupLocationOverlay();

        // Inserted at index 0 so any other children of the container are drawn above the map.
        mapContainer.addView(mapView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mapView.addListener(this);
        // Passing false sets the new view's data-connection state from the preferences without
        // invalidating it.
        updateDataConnection(false);
    }

    /**
     * Stops the previous overlay's location updates before replacing it, so the old overlay
     * doesn't keep receiving them once the new one is attached.
     */
    private void setupLocationOverlay() {
        if (locationOverlay != null) {
            locationOverlay.disableMyLocation();
            locationOverlay.stop();
        }
        GpsLocationProvider locationProvider = new GpsLocationProvider(getActivity());
        locationOverlay = new LocationOverlay(getContext(), locationProvider, mapView, 10, 1.0, 100);
        // Each heading change turns the activity's compass and, with auto-rotation on, the map;
        // the activity null check covers callbacks arriving after the fragment has been detached.
        locationOverlay.setOrientationListener(new LocationOverlay.OrientationListener() {
            @Override
            public void onOrientationChanged(double orientation) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.setCompassRotation(orientation);
                }
                if (CorePreferences.isMapAutoRotationEnabled(getContext())) {
                    mapView.setMapOrientationSmooth((float) -orientation);
                }
            }
        });
        locationOverlay.enableMyLocation();
        locationOverlay.setDrawAccuracyEnabled(true);
        locationOverlay.setOverlayIndex(60);
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_my_location);
        locationOverlay.setPersonBitmap(image);
        Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_direction_arrow);
        locationOverlay.setDirectionArrowBitmap(arrow);
        locationOverlay.setRequiredZoom(0.0f);
        mapView.getOverlays().add(locationOverlay);
    }

    /**
     * Runs on the main thread, since both registrations pass no handler, and dispatches on the
     * action string to the refresh that action needs.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateDataConnection(true);
                refreshCacheState();
            } else if (intent.getAction().equals("map_type_changed")) {
                // A map change while offline is remembered so onResume can offer online mode;
                // refreshMap then rebuilds the view for the new map type.
                if (CorePreferences.isOfflineMode(getContext())) {
                    pendingSubscriptionCheck = true;
                }
                refreshMap();
                // The map is centered on the new layer's default location only when the broadcast
                // carries a layer item.
                if (intent.hasExtra("map_type_layer_item")) {
                    centerOnMapLayer();
                }
            } else if (intent.getAction().equals("route_point_added")) {
                updateRouteView();
                requestRedraw();
            } else if (intent.getAction().equals("license_view_requested")) {
                startActivity(new Intent(getContext(), LicenseActivity.class));
            } else if (intent.getAction().equals("login_view_requested")) {
                startActivity(new Intent(getContext(), LoginActivity.class));
            } else if (intent.getAction().equals("new_offline_map_created")) {
                // A new ready area only needs registering as a tile source, while deletion below
                // also rebuilds the map view.
                OfflineTileLayer.setTileSources(getContext(), MapStore.getInstance(getContext()).getOfflineMaps(new String[] { "ready" }, null));
            } else if (intent.getAction().equals("offline_maps_deleted")) {
                OfflineTileLayer.setTileSources(getContext(), MapStore.getInstance(getContext()).getOfflineMaps(new String[] { "ready" }, null));
                refreshMap();
            } else if (intent.getAction().equals("license_cleared")) {
                refreshMap();
            } else if (intent.getAction().equals("map_cache_cleared")) {
                refreshMap();
            } else if (intent.getAction().equals("broadcast_sync_succeeded")) {
                // If the token check has already rebuilt the map, or no main layer is set, nothing
                // more is done; otherwise the overlay cache is reset and a redraw follows.
                if (mapView != null && !checkSubscriptionToken()) {
                    OverlayCache.reset();
                    requestRedraw();
                }
                refreshCacheState();
            } else if (intent.getAction().equals("broadcast_settings_sync_succeeded")) {
                if (mapView != null) {
                    checkSubscriptionToken();
                }
            } else if (intent.getAction().equals("route_recording_progress")) {
                updateRouteView();
            } else if (intent.getAction().equals("broadcast_sync_failed")) {
                refreshCacheState();
                // A too-old app version shows the update dialog at once and restarts the
                // ten-minute throttle used by onResume; the context check covers a fragment that
                // is no longer attached.
                if (intent.hasExtra("broadcast_sync_failed_extra_too_old_app_version")) {
                    Context context = getContext();
                    if (context != null) {
                        lastUpdateCheckTime = System.currentTimeMillis();
                        DialogUtils.showUpdateRequiredDialog(context);
                    }
                }
            } else if (intent.getAction().equals("tile_download_failed")) {
                String errorCode = intent.getStringExtra("error_code");
                String mapId = intent.getStringExtra("map_id");
                // A subscription-type error matters only for the map combination shown now,
                // compared by the same joined id string. If the user has entered a token that
                // isn't active yet, it is activated, a settings sync runs and the map is rebuilt;
                // otherwise, if not already offline, the app is switched to offline mode and
                // showIfFeatureLocked is called for map browsing.
                if (errorCode.toString().equals("SubscriptionRequired")
                        || errorCode.toString().equals("QuotaExpired")
                        || errorCode.toString().equals("QuotaNotFound")) {
                    if (CorePreferences.joinMapIds(CorePreferences.getMapType(getContext()),
                                          CorePreferences.getMapOverlays(getContext())).equals(mapId)) {
                        if (!TextUtils.isEmpty(CorePreferences.getEnteredSubscriptionToken(getContext())) && !CorePreferences.getEnteredSubscriptionToken(getContext()).equals(CorePreferences.getActiveSubscriptionToken(getContext()))) {
                            CorePreferences.setActiveSubscriptionToken(getContext(), CorePreferences.getEnteredSubscriptionToken(getContext()));
                            SyncManager.runSettingsSync(getContext());
                            refreshMap();
                        } else if (!CorePreferences.isOfflineMode(getContext())) {
                            CorePreferences.setOfflineMode(getContext(), true);
                            FeatureLockDialog.showIfFeatureLocked(getContext(), getFragmentManager(), FeatureLockDialog.FeatureContext.MapBrowsing);
                        }
                    }
                } else if (errorCode.toString().equals("ImeiCountExceeded")) {

                } else if (errorCode.toString().equals("QuotaExceeded")) {

                }
            } else if (intent.getAction().equals("karttaselain_backend_request_complete")) {
                // Handles only the subscription refresh started at logout: on success the
                // downloaded payload is applied, then in either case the progress dialog is
                // closed, status and map are refreshed, the drawer is updated while the fragment
                // is added, and a logged-out toast is shown.
                String tag = intent.getStringExtra("extra_tag");
                if ("request_logout_refresh_subscription_status".equals(tag)) {
                    SyncDownloadTask request = (SyncDownloadTask) intent.getSerializableExtra("extra_request");
                    RequestResult status = (RequestResult) intent.getSerializableExtra("extra_result");
                    if (status.equals(RequestResult.Success)) {
                        SyncDownloader2.applyPayload(getContext(), request.getData());
                    } else {
                        Log.d(logTag, "Failed to refresh subscription status. Request failed.");
                    }
                    AlertDialogFragment.dismissDialog(getActivity().getSupportFragmentManager(), "dialog_logout_refreshing_subscription_status");
                    refreshCacheState();
                    refreshMap();
                    if (isAdded())
                        ((MainActivity) getActivity()).updateDrawerFragment(true);
                    Toast.makeText(getContext(), getString(R.string.logged_out), Toast.LENGTH_SHORT).show();
                }
            } else if (intent.getAction().equals("broadcast_work_site_changed")) {
                // Stop following the location
                CorePreferences.setTrackLocationEnabled(getContext(), false);
                CorePreferences.setMapAutoRotationEnabled(getContext(), false);
                CorePreferences.setMapManualRotationEnabled(getContext(), false);
                // Leave the extra zoom mode
                if (CorePreferences.getOverzoomAmount(getContext()) > 0) {
                    CorePreferences.setOverzoomAmount(getContext(), 0f);
                    // Leaving overzoom rebuilds the map view, and it happens before the
                    // orientation and bounding box are applied, so those land on the view that
                    // stays.
                    recreateMapView();
                }
                mapView.setMapOrientation(0);
                mapView.setMapRotationEnabled(false);

                // The box is present when the broadcast comes from updateFollowLocation; without
                // it the view keeps its position.
                if (intent.hasExtra("worksite_boundingbox")) {
                    mapView.zoomToBoundingBox((BoundingBox) intent.getParcelableExtra("worksite_boundingbox"), true, false);
                }

                refreshOverlays();
            } else if (intent.getAction().equals("broadcast_storage_icon_tapped")) {
                String pvt = intent.getStringExtra("pvt");
                String vkoodi = intent.getStringExtra("vkoodi");
                // Special machine types without an active work site get the at-location dialog,
                // shown only while the fragment is resumed and not being removed; otherwise such
                // types open the transportation activity. Other machine types open the forwarding
                // activity.
                if (AppSettings.isSpecialMachineType(getContext())) {
                    String workSiteId = AppSettings.getActiveWorksiteId(getActivity());
                    if (workSiteId == null && isResumed() && !isRemoving()) {
                        StorageAtLocationDialog.showAtLocation(getActivity().getSupportFragmentManager(), mapView, pvt, vkoodi);
                    } else {
                        StorageTransportationActivity.launch2(getActivity(), pvt, vkoodi);
                    }
                } else {
                    StorageForwardingActivity.launch(getActivity(), pvt, vkoodi);
                }
            } else if (intent.getAction().equals("broadcast_geometry_selection_changed")) {
                refreshOverlays();
            } else if (intent.getAction().equals("storages_updated")) {
                refreshOverlays();
            } else if (intent.getAction().equals("wfs_layer_data_download_completed")) {
                refreshOverlays();
            } else if (intent.getAction().equals("broadcast_map_zoom_mode_changed")) {
                // Rebuilds the map view for the new zoom mode.
                recreateMapView();
            } else if (intent.getAction().equals("broadcast_draw_and_measure_update")) {
                refreshOverlays();
            }
        }
    };

    /**
     * Returns true when no main layer is set or when the map was rebuilt because its token isn't
     * among the accepted ones, false otherwise. The active subscription token is accepted only if
     * it is set and valid. Example: a free main map with one paid visible overlay accepts just the
     * subscription token, so a view still using the free token is rebuilt. If neither token is
     * accepted the list is empty and nothing is rebuilt.
     */
    private boolean checkSubscriptionToken() {
        MapLayer mainLayer = CorePreferences.getMapType(getContext());
        List<MapLayer> layers = CorePreferences.getVisibleOverlays(getContext());
        if (mainLayer == null)
            return true;

        // The free token is accepted only when every visible layer allows free use
        boolean preferFree = true;
        {
            final MapLayer layer = mainLayer;
            if (!layer.freeUseAllowed)
                preferFree = false;
        }
        for (final MapLayer layer: layers) {
            if (!layer.freeUseAllowed)
                preferFree = false;
        }

        List<String> acceptedTokens = new ArrayList<String>();
        if (preferFree)
            acceptedTokens.add(CorePreferences.getFreeUseToken(getContext()));

        if (!TextUtils.isEmpty(CorePreferences.getActiveSubscriptionToken(getContext())) && CorePreferences.isSubscriptionValid(getContext()))
            acceptedTokens.add(CorePreferences.getActiveSubscriptionToken(getContext()));

        String currentToken = mapView.getSubscriptionToken();
        if (acceptedTokens.size() > 0 && !acceptedTokens.contains(currentToken)) {
            refreshMap();
            return true;
        }
        return false;
    }

    /**
     * Shows a stored offline area: the map is zoomed one level further out than the fit for the
     * area's box, but not below the layer's minimum, centered on the box, matched to the area's
     * map and overlays, and given the area's outline as a preview overlay. Zoom and center go into
     * preferences before any rebuild because recreateMapView reads them back.
     */
    private void zoomToOfflineArea(String id) {
        OfflineMapEntry offlineMap = MapStore.getInstance(getContext()).getOfflineMap(id);
        if (offlineMap == null)
            return;

        MapLayer mainLayer = MapLayer.findById(getContext(), offlineMap.mapId);
        BoundingBox boundingBox = new BoundingBox(new LatLng(offlineMap.latNorthEast, offlineMap.lonNorthEast), new LatLng(offlineMap.latSouthWest, offlineMap.lonSouthWest));
        // Example: a box that fits exactly at 14.6 gives 13.6, which stays if the layer minimum is
        // 5, while anything below 5 is raised to 5. For a non-empty box in an unmeasured view the
        // fit is negative infinity, which the clamp turns into the minimum.
        double zoomLevel = calculateZoomForBox(mapView, mainLayer, mainLayer.createProjectionMath(), boundingBox, true, false) - 1f;
        if (zoomLevel < mainLayer.minZoomLevel)
            zoomLevel = mainLayer.minZoomLevel;

        CorePreferences.setZoomLevel(getContext(), (float) zoomLevel);
        mapView.setZoom(CorePreferences.getZoomLevel(getContext()));
        CorePreferences.setMapCenter(getContext(), boundingBox.getCenter());
        mapView.setCenter(CorePreferences.getMapCenter(getContext()));

        // Switch to the map and overlays the offline area was downloaded with
        boolean refresh = false;
        if (!CorePreferences.getMapType(getContext()).mapId.equals(offlineMap.mapId)) {
            CorePreferences.setMapType(getContext(), mainLayer);
            refresh = true;
        }

        List<MapLayer> layers = CorePreferences.getMapOverlays(getContext());
        for (MapLayer layer : layers) {
            // Overlays in the main layer's category that the area lacks are removed; overlays of
            // other categories are kept even if the area doesn't have them.
            if (mainLayer.category.equals(layer.category) && !offlineMap.mapOverlayIds.contains(layer.mapId)) {
                CorePreferences.removeMapOverlay(getContext(), layer);
                refresh = true;
            }
        }
        // Overlays recorded with the area but missing from the current selection are added.
        for (String layerId : offlineMap.mapOverlayIds) {
            MapLayer layer = MapLayer.findById(getContext(), layerId);
            if (!layers.contains(layer)) {
                CorePreferences.addMapOverlay(getContext(), layer);
                refresh = true;
            }
        }

        // Rebuilding after the preference changes, and before the preview is added, puts the
        // preview on the view that remains.
        if (refresh)
            refreshMap();

        // The outline goes from south-west through north-west, north-east and south-east back to
        // south-west, then repeats north-west.
        List<LatLng> points = new ArrayList<>();
        points.add(new LatLng(offlineMap.latSouthWest, offlineMap.lonSouthWest));
        points.add(new LatLng(offlineMap.latNorthWest, offlineMap.lonNorthWest));
        points.add(new LatLng(offlineMap.latNorthEast, offlineMap.lonNorthEast));
        points.add(new LatLng(offlineMap.latSouthEast, offlineMap.lonSouthEast));
        points.add(new LatLng(offlineMap.latSouthWest, offlineMap.lonSouthWest));
        points.add(new LatLng(offlineMap.latNorthWest, offlineMap.lonNorthWest));

        // An earlier preview is removed first, so only one is on the map at a time.
        if (areaOverlay != null)
            mapView.removeOverlay(areaOverlay);
        areaOverlay = new AreaPreviewOverlay(getContext(), points);
        mapView.addOverlay(areaOverlay);
    }

    /**
     * Rebuilds the map view from preferences and then starts a redraw; the broadcast and token
     * paths use it when the map itself changes.
     */
    public void refreshMap() {
        recreateMapView();
        requestRedraw();
    }

    /**
     * Centers on the selected layer's default center if it has one, which through moveToLocation
     * also turns off tracking and rotation; nautical layers are then set to zoom 11.
     */
    public void centerOnMapLayer() {
        MapLayer mapLayer = CorePreferences.getMapType(getContext());
        if (mapLayer.center != null)
            moveToLocation(mapLayer.center, null);
        if (mapLayer.isNautical())
            mapView.setZoom(11.0f);
    }

    /**
     * Finds the zoom at which a bounding box fills the view: both corners are projected to pixels
     * at zoom 20, and each side's zoom is 20 minus log2 of box size over view size. Example: a box
     * 4096 px tall at zoom 20 in a 1024 px tall view gives 20 - 2 = 18. downDirection takes the
     * smaller of the height and width zooms so the whole box fits, otherwise the larger;
     * reverseDirections then floors or rounds the result. The view must already be measured.
     */
    private double calculateZoomForBox(MapView mapView, MapLayer mapLayer, IProjectionMath projectionMath, BoundingBox boundingBox, boolean downDirection, boolean reverseDirections) {
        RectF r = new RectF();
        int tileSize = (int) GeometryMath.leftShift(ViewUtils.getTileSize(getContext(), mapLayer), 20);
        PointF p1 = projectionMath.latLongToPixelXY(boundingBox.getLatNorth(), boundingBox.getLonWest(), 20, null);
        PointF p2 = projectionMath.latLongToPixelXY(boundingBox.getLatSouth(), boundingBox.getLonEast(), 20, null);
        r.set(p1.x, p1.y, p2.x, p2.y);
        r.offset(-tileSize, -tileSize);
        float zoomLevelHeight = 20 - (float) (Math.log(r.height() / mapView.getMeasuredHeight())/Math.log(2));
        float zoomLevelWidth = 20 - (float) (Math.log(r.width() / mapView.getMeasuredWidth())/Math.log(2));
        double zoomLevel = downDirection ? Math.min(zoomLevelHeight, zoomLevelWidth) : Math.max(zoomLevelHeight, zoomLevelWidth);
        if (reverseDirections)
            return downDirection ? Math.floor(zoomLevel) : Math.round(zoomLevel);
        else
            return zoomLevel;
    }

    public KsCoreMapView getMapView() {
        return mapView;
    }

    @Override
    public void onScroll(ScrollEvent scrollEvent) {
        // Debounce scroll handling, but run it at once after two seconds of continuous scrolling
        if (scrollRunnable != null) {
            // The timer starts at the first event that finds a runnable from an earlier event,
            // which after the very first scroll is the first event of each burst; the pending
            // runnable is then cancelled so only the newest event is handled.
            if (firstScrollEventTime == -1) {
                firstScrollEventTime = new Date().getTime();
            }
            scrollHandler.removeCallbacks(scrollRunnable);
        }

        scrollRunnable = new ScrollRunnable(scrollEvent);
        // Example: events every 50 ms keep cancelling the 100 ms delay, so nothing runs until 2000
        // ms after the burst started; from then on each event posts its runnable at once, and that
        // run resets the timer.
        if (firstScrollEventTime != -1 && new Date().getTime() - firstScrollEventTime >= 2000) {
            scrollHandler.post(scrollRunnable);
        } else {
            scrollHandler.postDelayed(scrollRunnable, 100);
        }

        // Only scrolls flagged by getUserAction stop location tracking, drop the area preview and
        // clear the selection; other moves keep them.
        if (scrollEvent.getUserAction()) {
            CorePreferences.setTrackLocationEnabled(getActivity(), false);
            if (areaOverlay != null) {
                mapView.getOverlays().remove(areaOverlay);
                areaOverlay = null;
            }
            mapView.clearAnnotations();

        }
        // Each scroll event, debounced or not, broadcasts the new center.
        Intent intent = new Intent("map_position_changed");
        Bundle bundle = new Bundle();
        bundle.putParcelable("location", mapView.getCenter());
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void onZoom(ZoomEvent zoomEvent) {
        // The stored zoom is read before it is overwritten below, so it is the level before this
        // event. A redraw is requested only when the level crosses 13 in either direction: 12.5 to
        // 13.2 redraws, 13.2 to 14 does not.
        float prevZoomLevel = CorePreferences.getZoomLevel(getContext());
        if ((prevZoomLevel >= 13.0f && zoomEvent.getZoomLevel() < 13.0f) || (prevZoomLevel < 13.0f && zoomEvent.getZoomLevel() >= 13.0f)) {
            requestRedraw();
        }
        CorePreferences.setZoomLevel(getContext(), zoomEvent.getZoomLevel());
        if (areaOverlay != null) {
            mapView.getOverlays().remove(areaOverlay);
            areaOverlay = null;
        }
        scaleView.setMapView(mapView);
    }

    @Override
    public void onRotate(RotateEvent rotateEvent) {
    }

    /**
     * A scale above 1 at the view's maximum zoom with no overzoom steps the zoom mode up; a scale
     * below 1 while overzoomed steps it down; a scale of exactly 1 does nothing.
     */
    @Override
    public void onScale(float value) {
        Log.d(logTag, "onScale " + value);
        if (value > 1f && mapView.getZoomLevel() == mapView.getMaxZoomLevel() && CorePreferences.getOverzoomAmount(getContext()) == 0f) {
            ZoomModeHelper.stepZoomModeUp(getContext(), mapView);
        } else if (value < 1f && CorePreferences.getOverzoomAmount(getContext()) > 0f) {
            ZoomModeHelper.stepZoomModeDown(getContext(), mapView);
        }
    }

    /**
     * Asks the status bar to refresh; called on creation, resume, connectivity, sync and
     * offline-mode changes.
     */
    public void refreshCacheState() {
        StatusBarReceiver.requestStatusRefresh(getContext());
    }

    /**
     * Recomputes the offline-download estimate for the current viewport while an offline map is
     * being created, enables or disables the start button, and sends the status bar text; outside
     * that mode it hides the controls and clears the message. The tile count is used directly as
     * the megabyte estimate.
     */
    public void updateOfflineDownloadUi() {
        Long tileCount = null;
        Long availableSpaceMb = null;
        Long estimatedSizeMb = null;
        String estimatedSizeMbText = null;
        String availableSpaceMbText = null;
        boolean enoughSpace = false;
        if (CorePreferences.isCreatingOfflineMap(getContext())) {
            tileCount = TileTaskPool.estimateTileCount(getMapView(), CorePreferences.getMapType(getContext()));
        }

        if (CorePreferences.isCreatingOfflineMap(getContext()) && tileCount != null) {
            availableSpaceMb = StorageFolders.getAvailableSpaceMb(getContext());
            // Free space is rounded to five below 15 MB, to twenty-five below 1024 MB, and shown
            // in gigabytes from 1024 MB up, so 2048 MB shows as 2048 / 1024 = 2.0.
            if (availableSpaceMb < 15) {
                availableSpaceMbText = String.format(getString(R.string.megabytes), NumberUtils.roundToFive(availableSpaceMb));
            } else if (availableSpaceMb < 1024) {
                availableSpaceMbText = String.format(getString(R.string.megabytes), NumberUtils.roundToTwentyFive(availableSpaceMb));
            } else {
                availableSpaceMbText = String.format(getString(R.string.gigabytes), (double) availableSpaceMb / 1024.0);
            }

            estimatedSizeMb = tileCount;

            // A single tile is shown unrounded; larger estimates follow the same bands as the free
            // space, and the rounded value is the one compared with the free space.
            if (tileCount == 1) {
                estimatedSizeMbText = String.format(getString(R.string.megabytes), estimatedSizeMb);
            } else if (estimatedSizeMb < 15) {
                estimatedSizeMb = NumberUtils.roundToFive(estimatedSizeMb);
                estimatedSizeMbText = String.format(getString(R.string.megabytes), estimatedSizeMb);
            } else if (estimatedSizeMb < 1024) {
                estimatedSizeMb = NumberUtils.roundToTwentyFive(estimatedSizeMb);
                estimatedSizeMbText = String.format(getString(R.string.megabytes), estimatedSizeMb);
            } else {
                estimatedSizeMbText = String.format(getString(R.string.gigabytes), (double) estimatedSizeMb / 1024.0);
            }

            if (estimatedSizeMb <= availableSpaceMb) {
                enoughSpace = true;
            }
        }
        // Without a view the buttons and layout aren't touched, but the status message below is
        // still sent.
        View view = getView();
        if (view != null) {
            FloatingActionButton fabAddPoint = (FloatingActionButton) view.findViewById(R.id.startOfflineDownloadButton);
            View layout = view.findViewById(R.id.offline_download_layout);

            if (CorePreferences.isCreatingOfflineMap(getContext())) {
                if (tileCount != null) {
                    // A negative count, or one over TileTaskPool.TILE_LIMIT * 1024, disables
                    // starting; within the limit starting is allowed only with enough free space.
                    // A null count leaves the button's enabled state as it was.
                    if (tileCount < 0 || tileCount > (TileTaskPool.TILE_LIMIT * 1024)) {
                        fabAddPoint.setEnabled(false);
                    } else if (enoughSpace) {
                        fabAddPoint.setEnabled(true);
                    } else {
                        fabAddPoint.setEnabled(false);
                    }
                }
                fabAddPoint.show();
                layout.setVisibility(View.VISIBLE);
            } else {
                fabAddPoint.hide();
                layout.setVisibility(View.GONE);
            }
        }

        if (CorePreferences.isCreatingOfflineMap(getContext())) {
            if (tileCount != null) {
                int color = R.color.statusBarBackground;
                // A count of -1 and a count over the limit share the
                // zoom_in_to_download_offline_map message; 0 and other negatives get the
                // outside-boundary message; otherwise the estimate and free space are shown, in
                // the error color when space is short.
                if (tileCount == -1) {
                    StatusBarReceiver.sendStatusMessage(getContext(), logTag, getString(R.string.zoom_in_to_download_offline_map), R.color.statusBarBackground);
                } else if (tileCount < 1) {
                    StatusBarReceiver.sendStatusMessage(getContext(), logTag, getString(R.string.offline_download_scrolled_outside_boundary), R.color.statusBarBackground);
                } else if (tileCount > (TileTaskPool.TILE_LIMIT * 1024)) {
                    StatusBarReceiver.sendStatusMessage(getContext(), logTag, getString(R.string.zoom_in_to_download_offline_map), R.color.statusBarBackground);
                } else {
                    if (!enoughSpace) {
                        color = R.color.statusBarBackgroundError;
                    }
                    StatusBarReceiver.sendStatusMessage(getContext(), logTag, String.format(getString(R.string.estimated_storage_required), estimatedSizeMbText, availableSpaceMbText), color);
                }
            }
        } else {
            // Outside creation mode a null message with color 0 is sent under the same tag.
            StatusBarReceiver.sendStatusMessage(getContext(), logTag, null, 0);
        }
    }

    /**
     * Coalesces redraws: if none is running, a RedrawTask starts on the shared thread pool, using
     * executeOnExecutor from Honeycomb on and execute before it; otherwise the request is only
     * flagged and replayed once the running task finishes. Example: three calls during one redraw
     * lead to exactly one follow-up redraw. The scale bar is rebound on every call.
     */
    private void requestRedraw() {
        if (!redrawInProgress.getAndSet(true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new RedrawTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                new RedrawTask().execute(new Void[0]);
            }
        } else {
            redrawRequested.set(true);
        }
        scaleView.setMapView(mapView);
    }

    /**
     * Runs on the AsyncTask's background thread: the center overlay is refreshed there, then the
     * queued runnables are handed to the main thread. The result is always true.
     */
    private boolean drawMapInBackground() {
        mapView.refreshCenterOverlay();
        runPendingRunnables();
        return true;
    }

    /**
     * Queues work for the next redraw; adding it doesn't start one, so it waits until some
     * requestRedraw runs.
     */
    @Override
    public void runWhenReady(Runnable runnable) {
        pendingRunnables.add(runnable);
    }

    /**
     * Returns false without feedback for a null location, and shows a toast and returns false when
     * the location is outside the map's bounds. Otherwise the map is centered there, tracking and
     * both rotation modes are turned off, the orientation is reset to 0, and the zoom is raised to
     * minZoom if below it, never lowered.
     */
    @Override
    public boolean moveToLocation(LatLng loc, Integer minZoom) {
        if (loc != null) {
            if (mapView.isWithinBounds(loc)) {
                mapView.setCenter(loc);
                CorePreferences.setTrackLocationEnabled(getContext(), false);
                CorePreferences.setMapAutoRotationEnabled(getContext(), false);
                CorePreferences.setMapManualRotationEnabled(getContext(), false);
                mapView.setMapOrientation(0.0f);
                mapView.setMapRotationEnabled(false);
                if (minZoom != null && mapView.getZoomLevel() < minZoom)
                    mapView.setZoom(minZoom);
                return true;
            } else {
                Toast.makeText(getContext(), R.string.toast_location_is_outside_selected_map, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    @Override
    public LatLng getCenter() {
        if (mapView != null)
            return mapView.getCenter();
        return null;
    }

    /**
     * Drops the selection on the map, as a user scroll does.
     */
    @Override
    public void clearSelection() {
        if (mapView != null)
            mapView.clearAnnotations();
    }

    @Override
    public LatLng getLastLocation() {
        if (locationOverlay != null)
            return locationOverlay.getMyLocation();
        return null;
    }

    @Override
    public float getZoomLevel() {
        if (locationOverlay != null) {
            Location lastFix = locationOverlay.getLastFix();
            if (lastFix != null)
                return lastFix.getSpeed();
        }
        return 0.0f;
    }

    @Override
    public String getSourceName() {
        return getActivity().getPackageName();
    }

    /**
     * Resets the overlay cache and reloads the markers before redrawing, for changes to what is
     * drawn on the map; refreshMap is the heavier path that rebuilds the whole view.
     */
    @Override
    public void refreshOverlays() {
        OverlayCache.reset();
        mapView.refreshMarkers();
        requestRedraw();
    }

    /**
     * Dispatches positive dialog answers by tag; arg is the argument the dialog was shown with and
     * name the text it returns.
     */
    @Override
    public void onPositiveClick(String tag, String arg, String name) {
        switch (tag) {
            case "dialog_old_map_data_in_cache":
                AlertDialogFragment.showDialog(getFragmentManager(), "dialog_clearing_old_map_data_from_cache", null, null, null, getString(R.string.clearing_old_map_data), null, null, null, null, true, false);
                // Clears the cache subdirectory of the current map and overlay combination, keyed
                // by the same joined ids as the version totals, through TaskFragment while a
                // progress dialog shows.
                ClearCacheTask clearCacheTask = new ClearCacheTask(getContext(), CacheKeys.toSubdirectory(ViewUtils.appendSuffix(getContext(), CorePreferences.joinMapIds(CorePreferences.getMapType(getContext()), CorePreferences.getMapOverlays(getContext())))));
                TaskFragment.getOrAdd(getActivity(), clearCacheTask, "task_clear_old_map_data_in_cache");
                break;
            case "dialog_request_online_mode":
                CorePreferences.setOfflineMode(getContext(), false);
                break;
            case "dialog_offline_download_guide":
                CorePreferences.setCreatingOfflineMapGuideShown(getContext(), Boolean.valueOf(true));
                break;
            case "dialog_start_offline_download":
                // Names longer than 200 characters are rejected with a centered toast and nothing
                // is saved.
                if (name.length() > 200) {
                    Toast toast = Toast.makeText(getContext(), getString(R.string.offline_area_name_max_length), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                } else if (!NetworkUtils.isNetworkConnected(getContext())) {
                    // The start time and the name are passed on to the confirmation dialog as "time;name"
                    AlertDialogFragment.showDialog(getFragmentManager(), "dialog_start_offline_download_confirm_no_wifi", arg + ";" + name, getString(R.string.dialog_title_offline_download_guide), null, getString(R.string.offline_download_confirm_no_wifi), getString(R.string.yes), getString(R.string.no), null, null, false, true);
                    break;
                }
                OfflineMapEntry offlineMap = new OfflineMapEntry();
                offlineMap.id = UUID.randomUUID().toString();
                offlineMap.name = name;
                offlineMap.mapId = CorePreferences.getMapType(getContext()).mapId;
                ArrayList<String> layerIds = new ArrayList<>();
                List<MapLayer> layers = CorePreferences.getMapOverlays(getContext());
                for (MapLayer mapLayer : layers) {
                    layerIds.add(mapLayer.mapId);
                }
                offlineMap.mapOverlayIds = layerIds;
                offlineMap.status = "downloading";
                offlineMap.version = CorePreferences.getMapType(getContext()).version;
                // The area is stamped with the tap time carried in arg, not the time of
                // confirmation.
                offlineMap.createdTimestamp = Long.valueOf(arg);
                saveOfflineDownload(offlineMap);
                break;
            case "dialog_start_offline_download_confirm_no_wifi":
                // arg is split at the first semicolon; the time part has none, so a name
                // containing one stays whole. Example: "123;A;B" gives start time 123 and name
                // "A;B".
                name = arg.substring(arg.indexOf(";") + 1);
                String startTime = arg.substring(0,arg.indexOf(";"));
                OfflineMapEntry entry = new OfflineMapEntry();

                entry.id = UUID.randomUUID().toString();
                entry.name = name;
                entry.mapId = CorePreferences.getMapType(getContext()).mapId;
                ArrayList<String> ids = new ArrayList<>();
                List<MapLayer> map = CorePreferences.getMapOverlays(getContext());
                for (MapLayer mapLayer : map) {
                    ids.add(mapLayer.mapId);
                }
                entry.mapOverlayIds = ids;
                entry.status = "downloading";
                entry.version = CorePreferences.getMapType(getContext()).version;
                entry.createdTimestamp = Long.valueOf(startTime);
                // Apart from taking time and name from arg, this path differs from the direct one
                // only in allowing the download without wifi.
                entry.allowDownloadWithoutWifi = true;
                saveOfflineDownload(entry);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the visible viewport as the area's four corners: the projected view rectangle's
     * left-bottom, left-top, right-top and right-bottom pixels become south-west, north-west,
     * north-east and south-east at the current zoom. It then leaves offline-map creation, resets
     * the guide flag so the guide shows again on the next creation, and opens OfflineActivity.
     */
    private void saveOfflineDownload(OfflineMapEntry offlineMap) {
        Rect drawRect = GeometryMath.viewPortRect(mapView.getProjection(), null);
        ILatLng p1 = mapView.getProjection().pixelXYToLatLong(drawRect.left, drawRect.bottom, mapView.getZoomLevel());
        ILatLng p2 = mapView.getProjection().pixelXYToLatLong(drawRect.left, drawRect.top, mapView.getZoomLevel());
        ILatLng p3 = mapView.getProjection().pixelXYToLatLong(drawRect.right, drawRect.top, mapView.getZoomLevel());
        ILatLng p4 = mapView.getProjection().pixelXYToLatLong(drawRect.right, drawRect.bottom, mapView.getZoomLevel());
        offlineMap.latSouthWest = p1.getLatitude();
        offlineMap.lonSouthWest = p1.getLongitude();
        offlineMap.latNorthWest = p2.getLatitude();
        offlineMap.lonNorthWest = p2.getLongitude();
        offlineMap.latNorthEast = p3.getLatitude();
        offlineMap.lonNorthEast = p3.getLongitude();
        offlineMap.latSouthEast = p4.getLatitude();
        offlineMap.lonSouthEast = p4.getLongitude();
        MapStore.getInstance(getContext()).insertOfflineMap(offlineMap);
        CorePreferences.setCreatingOfflineMap(getContext(), Boolean.valueOf(false));
        CorePreferences.setCreatingOfflineMapGuideShown(getContext(), Boolean.valueOf(false));
        startActivity(new Intent(getContext(), OfflineActivity.class));
    }

    @Override
    public void onNegativeClick(String tag, String arg) {
    }

    @Override
    public void onNeutralClick(String tag, String arg, String name) {
    }

    @Override
    public void onCancel2(String tag, String arg) {
    }

    /**
     * Does nothing while the fragment isn't added; the queued runnables then stay in the queue for
     * a later redraw.
     */
    private void runPendingRunnables() {
        if (isAdded()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread because the runnables and invalidate touch views.
                    // The track overlays read the map view's projection, so they are refreshed
                    // here, and the swaps they queue run in this pass.
                    mapView.refreshTrackOverlays();
                    // Each runnable leaves the queue as it runs, so one handed in meanwhile runs
                    // here or at the next redraw, in the order handed in.
                    Runnable runnable;
                    while ((runnable = pendingRunnables.poll()) != null) {
                        runnable.run();
                    }
                    mapView.invalidate();
                }
            });
        }
    }

    /**
     * Raw AsyncTask whose background step draws through drawMapInBackground and whose main-thread
     * completion invalidates the view and replays any redraw flagged in the meantime.
     */
    private class RedrawTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
        }

        protected Boolean drawInBackground(Void... params) {
            return drawMapInBackground();
        }

        /**
         * Releasing redrawInProgress before checking redrawRequested lets the replayed
         * requestRedraw start a new task instead of only flagging again.
         */
        protected void onRedrawFinished(Boolean result) {
            if (mapView != null)
                mapView.invalidate();
            redrawInProgress.set(false);
            if (redrawRequested.getAndSet(false)) {
                requestRedraw();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return drawInBackground((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRedrawFinished((Boolean) result);
        }
    }

    public void updateRouteView() {
    }

    /**
     * Handles the newest event of a scroll burst once the debounce in onScroll lets it run.
     */
    private class ScrollRunnable implements Runnable {
        private final MapEvent mapEvent;

        public ScrollRunnable(MapEvent mapEvent) {
            this.mapEvent = mapEvent;
        }

        public void run() {
            // Ends the burst timing, then refreshes drawing, the scale bar and the offline
            // estimate for the new viewport, and saves center and zoom so a rebuilt view returns
            // here.
            if (mapEvent instanceof ScrollEvent) {
                firstScrollEventTime = -1;
                requestRedraw();
                scaleView.setMapView(mapView);
                updateOfflineDownloadUi();
                if (mapView != null) {
                    CorePreferences.setMapCenter(getContext(), mapView.getCenter());
                    CorePreferences.setZoomLevel(getContext(), mapView.getZoomLevel(true));
                }
            }
        }
    }
}
