/*
 * Hosts the main map screen and coordinates everything around it: startup gating, the floating
 * buttons, the navigation drawer, the bottom editing panels and the confirmation dialogs. onCreate
 * handles version upgrades and registers a local broadcast receiver and preference listeners. It
 * then routes the user to login, welcome, initial-download or what's-new screens when needed, and
 * only after that restores fragments and starts background services. Most state lives in
 * preference stores rather than fields, and refreshUi rebuilds every button and the bottom
 * fragment from that state whenever a preference, broadcast or click changes it. Dialog results
 * arrive by action string in onPositiveClick and onNegativeClick, are forwarded to the map
 * fragment first, and may end in logout, which clears either tokens or all data before restarting
 * the activity.
 */
package fi.dorvolix.silvalogis.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melletor.karttaselaincore.annotations.CreateAnnotationFragment;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.layers.ClearCacheTask;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map.StatusBarReceiver;
import com.melletor.karttaselaincore.map.overlays.CompassSupport;
import com.melletor.karttaselaincore.map_feedback.CreateMapFeedbackFragment;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackUploadService;
import com.melletor.karttaselaincore.notification.NotificationHelper;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.offline.OfflineDownloadIntentService;
import com.melletor.karttaselaincore.offline.OfflineMapDeleteIntentService;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.settings.SyncPreferences;
import com.melletor.karttaselaincore.sync.JournalWriter;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.BackgroundTask;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.melletor.karttaselaincore.utils.TaskFragment;
import com.melletor.karttaselaincore.wfs.WfsFeature;
import com.melletor.karttaselaincore.wfs.WfsFeatureCache;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.broadcast.UpdateNotificationReceiver;
import fi.dorvolix.silvalogis.draw_and_measure.DrawAndMeasureFragment;
import fi.dorvolix.silvalogis.draw_and_measure.DrawAndMeasureManager;
import fi.dorvolix.silvalogis.harvesting.HarvestingActivity;
import fi.dorvolix.silvalogis.migration.RestoreLegacyDbActivity;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.storages.AddStorageActivity;
import fi.dorvolix.silvalogis.storages.EditStorageActivity;
import fi.dorvolix.silvalogis.storages.StorageAtLocationDialog;
import fi.dorvolix.silvalogis.storages.StorageForwardingActivity;
import fi.dorvolix.silvalogis.truck_transportations.TruckTransportationsActivity;
import fi.dorvolix.silvalogis.ui.WorksiteDialogs;
import fi.dorvolix.silvalogis.ui.dialog.RatingDialog;
import fi.dorvolix.silvalogis.ui.drawer.DrawerFragment;
import fi.dorvolix.silvalogis.ui.license.LicenseActivity;
import fi.dorvolix.silvalogis.ui.map.MapFragment;
import fi.dorvolix.silvalogis.ui.state.FragmentStateHelper;
import fi.dorvolix.silvalogis.ui.welcome.InitialDownloadPendingActivity;
import fi.dorvolix.silvalogis.ui.welcome.NoNetworkActivity;
import fi.dorvolix.silvalogis.ui.welcome.WelcomeActivity;
import fi.dorvolix.silvalogis.ui.welcome.WhatsNewActivity;
import fi.dorvolix.silvalogis.utils.PlayServicesChecker;
import fi.dorvolix.silvalogis.worksites.WorksiteInfoActivity;
import fi.dorvolix.silvalogis.worksites_truck.DriverWorksitesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the callback for the AlertDialogFragment dialogs it shows (matched by action tag) and
 * for TaskFragment background tasks, and listens to both the core and app preference stores.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, TaskFragment.TaskListener, AlertDialogFragment.DialogCallback {
    /**
     * Assigned in setupDrawer; used for the drawer lock mode in refreshUi and for opening and
     * closing the drawer from the drawer button, the menu key and back navigation.
     */
    private DrawerLayout drawerLayout;
    public static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Set to true only after showMapFragment has committed a MapFragment, and set to false
     * whenever that fragment is removed or the user logs out. It is saved across recreation under
     * "isMapDisplayed", and refreshUi uses it to choose between the map button layout and the
     * no-map layout.
     */
    private boolean mapDisplayed;
    /**
     * Created near the end of onCreate, so it stays null when onCreate returns early for login or
     * onboarding; onDestroy checks for that.
     */
    public StatusBarReceiver statusBarController;
    private FloatingActionButton myLocationButton;
    /**
     * Last rotated compass image from setCompassRotation; refreshUi reuses it so a refresh does
     * not reset the button to the unrotated drawable.
     */
    private android.graphics.Bitmap compassBitmap;
    /**
     * Created late in onCreate like statusBarController, so it can be null when refreshUi runs
     * during early startup; refreshUi checks it, but the broadcast receiver uses it directly.
     */
    private MapInfoPanel mapInfoPanel;
    private FloatingActionButton drawAndMeasureButton;
    private FloatingActionButton addRoutePointButton;
    private FloatingActionButton undoRoutePointButton;
    private FloatingActionButton snapToFirstRoutePointButton;
    /**
     * Created as the last step of onCreate. The add, undo and snap point buttons call it, and
     * refreshUi shows those buttons only while an edited geometry id is stored.
     */
    private DrawAndMeasureManager drawAndMeasureController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature has to be requested before the content view is set, so it
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        NotificationHelper.createChannels(this);

        // The receiver is registered before any early return below, so onDestroy can unregister it
        // unconditionally. Each action here matches one branch of broadcastReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_journal_updated_succeeded");
        filter.addAction("broadcast_work_site_changed");
        filter.addAction("broadcast_map_tapped");
        filter.addAction("broadcast_restore_completed");
        filter.addAction("broadcast_route_colors_updated");
        filter.addAction("broadcast_draw_and_measure_update");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);

        setContentView(R.layout.activity_main);

        // Runs before the login check, so an upgrade that forces a logout restarts the activity
        // with a relogin message before any other setup.
        handleVersionUpgrade();

        // Restores the flag after recreation so refreshUi treats the restored map fragment as
        // shown.
        if (savedInstanceState != null) {
            mapDisplayed = savedInstanceState.getBoolean("isMapDisplayed");
        }
        setupDrawer();

        final FloatingActionButton worksiteInfoButton = findViewById(R.id.worksiteInfoButton);
        myLocationButton = findViewById(R.id.myLocationButton);
        worksiteInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorksiteInfoActivity.start(MainActivity.this, AppSettings.getActiveWorksiteId(MainActivity.this));
            }
        });

        final FloatingActionButton rotateButton = findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning rotation on enables both compass-driven and drag rotation. Turning it
                // off turns both off, swings the map smoothly back to orientation 0 and stops
                // gesture rotation. refreshUi then recolors the button from the stored flag.
                if (!CorePreferences.isMapAutoRotationEnabled(MainActivity.this)) {
                    // Enable automatic rotation
                    CorePreferences.setMapAutoRotationEnabled(MainActivity.this, true);
                    // Enable manual rotation by dragging the map as well
                    CorePreferences.setMapManualRotationEnabled(MainActivity.this, true);
                    getMapFragment().getMapView().setMapRotationEnabled(true);
                } else {
                    CorePreferences.setMapAutoRotationEnabled(MainActivity.this, false);
                    CorePreferences.setMapManualRotationEnabled(MainActivity.this, false);
                    getMapFragment().getMapView().setMapOrientationSmooth(0.0f);
                    getMapFragment().getMapView().setMapRotationEnabled(false);
                }
                refreshUi();
            }
        });

        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a compass the button only toggles location recording. With one, rotation
                // is switched off and the map is turned back to 0 first, so tracking starts from a
                // fixed orientation.
                if (!CompassSupport.deviceHasCompass(MainActivity.this)) {
                    MapManager.toggleRecording(MainActivity.this);
                } else {
                    // Turn off auto-rotation and manual rotation
                    CorePreferences.setMapAutoRotationEnabled(MainActivity.this, false);
                    CorePreferences.setMapManualRotationEnabled(MainActivity.this, false);
                    getMapFragment().getMapView().setMapOrientationSmooth(0.0f);
                    getMapFragment().getMapView().setMapRotationEnabled(false);

                    MapManager.toggleRecording(MainActivity.this);
                    CorePreferences.isTrackLocationEnabled(MainActivity.this);
                }
                refreshUi();
            }
        });

        final FloatingActionButton worklinesButton = findViewById(R.id.worklinesButton);
        worklinesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Special machine types open truck transportations. Otherwise machine type 2 opens
                // storage forwarding for the active worksite, and every other value opens
                // harvesting.
                if (AppSettings.isSpecialMachineType(MainActivity.this)) {
                    TruckTransportationsActivity.start(MainActivity.this, false);
                } else {
                    Integer workType = AppSettings.getMachineType(MainActivity.this);
                    if (workType == 2)
                        StorageForwardingActivity.launch(MainActivity.this, AppSettings.getActiveWorksiteId(MainActivity.this), null);
                    else HarvestingActivity.open(MainActivity.this);
                }
            }
        });

        final FloatingActionButton placeStorageFinishButton = findViewById(R.id.placeStorageFinishButton);
        placeStorageFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage placement mode is a Delivery kept in AppSettings; when it is absent the
                // click does nothing. The map center becomes the chosen location, and an id
                // already present in the sync database selects editing over creating.
                final Delivery delivery = AppSettings.getCreatingStorage(MainActivity.this);
                if (delivery != null) {
                    // If the storage already exists, open it in the EditStorageActivity,
                    // if not, it's a new storage, open AddStorageActivity
                    SyncDatabase db = SyncDatabase.getInstance(MainActivity.this);
                    Delivery storages = db.getStorageById(delivery.id);
                    // Get center coordinate for selected location
                    LatLng loc = getMapFragment().getCenter();
                    if (storages != null)
                        EditStorageActivity.startWithLocation(MainActivity.this, delivery.pvt, delivery.vKoodi, loc);
                    else AddStorageActivity.start(MainActivity.this, loc, delivery.pvt);
                }
            }
        });

        final FloatingActionButton placeStorageCancelButton = findViewById(R.id.placeStorageCancelButton);
        placeStorageCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing null ends placement mode; the refresh then hides the finish and cancel
                // buttons and clears the status bar message.
                AppSettings.setCreatingStorage(MainActivity.this, (Delivery)null);
                refreshUi();
            }
        });

        drawAndMeasureButton = findViewById(R.id.drawAndMeasureButton);
        drawAndMeasureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drawing needs an active worksite; without one, a message dialog is shown and
                // nothing else happens.
                if (AppSettings.getActiveWorksiteId(MainActivity.this) == null) {
                    DialogUtils.showMessageDialog(MainActivity.this, getString(R.string.app_name), "Toimintoa ei voi aloittaa, koska ty\u00f6maata ei ole valittu.");
                    return;
                }

                DrawAndMeasureManager controller = new DrawAndMeasureManager(MainActivity.this);
                controller.activateCurrentDrawing();
            }
        });

        addRoutePointButton = findViewById(R.id.addRoutePointButton);
        addRoutePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points are always taken from the current map center, not from a tap, so the user
                // pans the map under the crosshair before adding one.
                drawAndMeasureController.addPoint(getMapFragment().getCenter());
            }
        });

        undoRoutePointButton = findViewById(R.id.undoRoutePointButton);
        undoRoutePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawAndMeasureController.removeLastPoint();
            }
        });

        snapToFirstRoutePointButton = findViewById(R.id.snapToFirstRoutePointButton);
        snapToFirstRoutePointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawAndMeasureController.convertToPolygon();
            }
        });

        // Registering with both stores means onSharedPreferenceChanged receives keys from either
        // one; onDestroy unregisters both.
        CorePreferences.registerPreferenceListener(this, this);
        AppSettings.registerPreferenceListener(this, this);

        PlayServicesChecker.checkPlayServices(this);

        // A false result means LoginActivity was started and this activity finished, so the
        // remaining setup is skipped and the fields created later stay null.
        if (!ensureLoggedIn(getIntent()))
            return;

        checkRefreshToken();

        // If first use and migration was neither completed nor restored, show the welcome page
        if (AppPreferences.isFirstUse(this) && !"completed".equals(AppPreferences.getMigrationStatus(this)) &&
                !"restored".equals(AppPreferences.getMigrationStatus(this))) {
            Intent startPage = new Intent(this, WelcomeActivity.class);
            startActivity(startPage);
            finish();
            return;
        }
        // No map layer list yet: wait for the initial download
        if (CorePreferences.getMapLayerList(this) == null) {
            if (!NetworkJobService.isNetworkConnected(this))
                NoNetworkActivity.start(this, AppPreferences.isFirstUse(this));
            else startActivity(new Intent(MainActivity.this, InitialDownloadPendingActivity.class));
            finish();
            return;
        }

        // On first use with a layer list, trial subscriptions and devices with an existing shared
        // preferences file go to the what's-new page without clearing the first-use flag here. All
        // other users have the flag cleared and continue.
        if (AppPreferences.isFirstUse(this)) {
            // Trial users and existing preference files get the what's new page
            if ("trial".equals(CorePreferences.getSubscriptionType(this)) ||
                    StorageFolders.getSharedPreferencesFile(this).exists()) {
                startActivity(new Intent(MainActivity.this, WhatsNewActivity.class));
                finish();
                return;
            } else {
                AppPreferences.setFirstUse(this, false);
            }
        }

        // mkdir creates only the last folder level, and its result is not checked.
        if (!StorageFolders.getBackupFolder(this).exists())
            StorageFolders.getBackupFolder(this).mkdir();

        // A non-empty stored full-sync request turns on full sync and starts a sync with the
        // application context, so it is not tied to this activity.
        if (!TextUtils.isEmpty(SyncPreferences.getFullSyncRequest(this))) {
            CorePreferences.setFullSyncEnabled(getApplicationContext(), true);
            SyncManager.runSync(getApplicationContext());
        }
        // Fragment state is restored before the intent is processed, so deep links and dialogs act
        // on the restored fragments.
        addLayoutListener();
        FragmentStateHelper.restore(getSupportFragmentManager(), getApplicationContext());
        // Check intent for restore, requested work site etc.
        processIntent(getIntent());
        // A leftover restore file prompts to resend its records; the yes answer is handled under
        // "dialog_confirm_restore_sync" in onPositiveClick.
        if (StorageFolders.getRestoreFile(this).exists())
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_restore_sync",
                    "Laitteelta l\u00f6ytyi palautettuja suoritteita. L\u00e4hetet\u00e4\u00e4nk\u00f6 ne uudelleen palvelimelle?", getString(R.string.yes), getString(R.string.cancel));

        // These components need the inflated layout and a logged-in user, which is why they are
        // created only after every early return above.
        statusBarController = new StatusBarReceiver(findViewById(R.id.recordStatusBar), getSupportFragmentManager());
        statusBarController.register();
        mapInfoPanel = new MapInfoPanel(findViewById(R.id.map_info_panel), this);
        OfflineDownloadIntentService.startDownloadService(this);
        MapFeedbackUploadService.start(this);
        RouteRecorder.getInstance().resumeRecording(this);
        drawAndMeasureController = new DrawAndMeasureManager(this);
    }

    /**
     * Adds a global layout listener to the first child of the content frame that requests another
     * layout of that child after every layout pass of the view tree.
     */
    private void addLayoutListener() {
        FrameLayout layout = findViewById(android.R.id.content);
        final View child = layout.getChildAt(0);
        ViewTreeObserver observer = child.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                child.requestLayout();
            }
        });
    }

    /**
     * Undoes each registration made in onCreate. The status bar controller may not exist when
     * onCreate returned before creating it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CorePreferences.unregisterPreferenceListener(this, this);
        AppSettings.unregisterPreferenceListener(this, this);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (statusBarController != null) statusBarController.unregister();
    }

    /**
     * Dispatches on preference keys from both registered stores, rebuilding the UI or recreating
     * the map fragment as needed. A null key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key == null) return;
        if (key.equals("track_location_enabled")) {
            refreshUi();
        } else if (key.equals("creating_offline_map")) {
            refreshUi();
        } else if (key.equals("creating_annotation")) {
            refreshUi();
            getMapFragment().clearSelection();
        } else if (key.equals("dpi_scaling_enabled")) {
            // Have to redraw fragment
            mapDisplayed = false;
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            showMapFragment();
        } else if (key.equals("lighten_map_enabled") || key.equals("machineType")) {
            if (mapDisplayed) {
                mapDisplayed = false;
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                showMapFragment();
                mapInfoPanel.updateInfoPanel(mapDisplayed, CorePreferences.isCreatingAnnotation(this) || CorePreferences.isMapFeedbackCreating(this));
                FloatingActionButton worklinesButton = (FloatingActionButton)findViewById(R.id.worklinesButton);
                if (AppSettings.isSpecialMachineType(this)) {
                    worklinesButton.setImageResource(R.drawable.ic_truck);
                } else {
                    worklinesButton.setImageResource(R.drawable.work_lines);
                }
            }
        }
    }

    /**
     * Records the start time and checks for the clock moving backwards, then refreshes the UI and
     * runs license, update and rating checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        long now = System.currentTimeMillis();
        long lastSeen = AppPreferences.getLastStartupTime(this);
        // -1 means no start time has been stored yet, so the current time becomes both the last
        // start and the lower bound for notifications.
        if (lastSeen == -1) {
            // First launch
            AppPreferences.setLastStartupTime(this, now);
            AppPreferences.setLogisNotificationsAfterTime(this, now);
        } else {
            // A current time earlier than the stored one, for example now 900 against a stored
            // 1000, means the clock moved back. The layer list is cleared and the start time
            // reset, which forces the initial download screen, and refreshUi is skipped.
            if (now < lastSeen) {
                // Time shift detected, force initial data sync
                finish();
                CorePreferences.clearMapLayerList(this);
                AppPreferences.setLastStartupTime(this, -1);
                if (!NetworkJobService.isNetworkConnected(this))
                    NoNetworkActivity.start(this, false);
                else startActivity(new Intent(MainActivity.this, InitialDownloadPendingActivity.class));
                return;
            } else {
                AppPreferences.setLastStartupTime(this, now);
            }
        }
        refreshUi();

        AppSettings.getDefaultPreferences(this);
        // The license screen appears when the token is attached to another account and the
        // seven-day timer is missing or expired. Setting the timer first limits it to once every
        // seven days.
        if (CorePreferences.isSubscriptionTokenAttachedToAnotherAccount(this) && (
                !CorePreferences.hasTimer(this, "subscription_token_attached_to_another_account") ||
                CorePreferences.isTimerExpired(this, "subscription_token_attached_to_another_account"))) {
            CorePreferences.setTimer(this, "subscription_token_attached_to_another_account", TimeUnit.DAYS.toMillis(7));
            // Show no seat license error
            startActivity(new Intent(this, LicenseActivity.class));
        }
        UpdateNotificationReceiver.showUpdateDialog();
        RatingDialog.showRatingDialog(getSupportFragmentManager(), this);
    }

    /**
     * Unlike onCreate, the intent is processed before the login check, so a deep link or
     * stop-recording prompt is handled before a possible logout redirect.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent");
        // Check intent for restore, requested work site etc.
        processIntent(intent);
        if (!ensureLoggedIn(intent))
            return;
        // Ensure refresh token is available
        checkRefreshToken();
    }

    /**
     * The stop-recording prompt is requested by an intent extra; the yes answer stops recording in
     * onPositiveClick.
     */
    private void processIntent(Intent intent) {
        DeepLinkHandler.handleViewIntent(this, intent);
        if (intent != null && intent.hasExtra("extra_confirm_stop_recording_route")) {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_stop_route_recording", "Lopetetaanko ty\u00f6j\u00e4ljen nauhoitus?",
                    getString(R.string.yes), getString(R.string.cancel));
        }
    }

    /**
     * Without an auth token, starts LoginActivity, passing on any login message from the given
     * intent, finishes this activity and returns false. The intent is read without a null check.
     */
    private boolean ensureLoggedIn(Intent intent) {
        if (!CorePreferences.hasAuthToken(this)) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            String loginMessage = intent.getStringExtra("extra_login_message");
            if (loginMessage != null) {
                loginIntent.putExtra("extra_login_message", loginMessage);
            }
            startActivity(loginIntent);
            finish();
            return false;
        }
        return true;
    }

    /**
     * An auth token without a refresh token counts as an expired session. Logging out with false
     * keeps local data and clears only the tokens, then restarts with a message.
     */
    private void checkRefreshToken() {
        if (CorePreferences.hasAuthToken(this)) {
            // If no refresh token, force relogin
            String refreshToken = CorePreferences.getRefreshToken(this);
            if (refreshToken == null) {
                Log.d(logTag, "onNewIntent:Refresh token is null. Logging out.");
                String loginMessage = "Sis\u00e4\u00e4nkirjautumisesi on vanhentunut. Uudelleenkirjautuminen vaaditaan.";
                logoutWithMessage(loginMessage, false);
                return;
            }
        }
    }

    /**
     * Request code 1 with result code 1 clears the migration status and opens the legacy database
     * restore screen; every other result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == 1) {
            // Clear the migration status and open the restore view
            AppPreferences.setMigrationStatus(this, null);
            startActivity(new Intent(this, RestoreLegacyDbActivity.class));
        }
    }

    /**
     * Adds the map fragment only once the layer list exists, otherwise it leaves mapDisplayed
     * unchanged. The tag "map" is what getMapFragment looks up. Running pending transactions right
     * away makes the fragment findable by the code that follows.
     */
    private void showMapFragment() {
        // The map fragment is only shown once the map layer list exists
        if (CorePreferences.getMapLayerList(this) != null) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragmentContainer, new MapFragment(), "map");
            ft.commit();
            fm.executePendingTransactions();
            mapDisplayed = true;
        }
    }

    /**
     * Rebuilds the screen from stored state: picks at most one bottom fragment, hides every button
     * and shows the ones the current mode allows, moves the drawer button, then updates the drawer
     * menu, lock mode and info panel. It is called after most preference changes, clicks and
     * broadcasts, so each call must give the same result for the same state.
     */
    public void refreshUi() {
        MapFragment mapFragment = getMapFragment();
        // MapFragment may not exist yet
        if (mapFragment == null)
            showMapFragment();

        android.support.v4.app.Fragment oneTimeFragment = null;
        boolean openAnnotationFragment = false;

        // The bottom panel is chosen in a fixed priority: annotation creation, then map feedback,
        // then draw-and-measure editing. Only the first active mode gets a fragment.
        if (CorePreferences.isCreatingAnnotation(this)) {
            openAnnotationFragment = true;
            oneTimeFragment = new CreateAnnotationFragment();
            // A marker name from a deep link pre-fills the annotation name; it is cleared once no
            // bottom mode is active.
            if (DeepLinkHandler.markerName != null) {
                Bundle args = new Bundle();
                args.putString("default_name", DeepLinkHandler.markerName);
                oneTimeFragment.setArguments(args);
            }
        } else if (CorePreferences.isMapFeedbackCreating(this)) {
            oneTimeFragment = new CreateMapFeedbackFragment();
        } else if (AppSettings.getEditedGeometryId(this) != null) {
            oneTimeFragment = new DrawAndMeasureFragment();
        } else {
            // Clear the marker name from a deep link
            DeepLinkHandler.markerName = null;
            // Remove a leftover bottom fragment
            if (getSupportFragmentManager().findFragmentByTag("bottom") != null) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainerBottom)).commitAllowingStateLoss();
            }
        }

        if (mapFragment != null) {
            mapFragment.updateRouteView();
            mapFragment.refreshCacheState();
        }

        // If a "bottom" fragment already exists it is just shown, and the freshly built instance
        // is dropped. The new fragment is used only when the container is empty.
        if (oneTimeFragment != null) {
            android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            android.support.v4.app.Fragment fragment = fm.findFragmentByTag("bottom");
            if (fragment != null)
                ft.show(fragment);
            else ft.replace(R.id.fragmentContainerBottom, oneTimeFragment, "bottom");

            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();

            // Status bar color, API 21 and above only: the darker primary color while a bottom
            // panel is open, the regular status bar background otherwise.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(0);
                getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary_dark));
            }

            if (mapFragment != null && mapFragment.getMapView() != null)
                mapFragment.getMapView().invalidate();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.statusBarBackground));
        }

        final FloatingActionButton drawerButton = (FloatingActionButton)findViewById(R.id.drawerButton);
        final FloatingActionButton worksiteInfoButton = (FloatingActionButton)findViewById(R.id.worksiteInfoButton);
        final FloatingActionButton rotateButton = (FloatingActionButton)findViewById(R.id.rotateButton);
        final FloatingActionButton flagButton = (FloatingActionButton)findViewById(R.id.flagButton);
        final FloatingActionButton worklinesButton = (FloatingActionButton)findViewById(R.id.worklinesButton);
        final FloatingActionButton placeStorageFinishButton = (FloatingActionButton)findViewById(R.id.placeStorageFinishButton);
        final FloatingActionButton placeStorageCancelButton = (FloatingActionButton)findViewById(R.id.placeStorageCancelButton);
        final FloatingActionButton legendButton = (FloatingActionButton)findViewById(R.id.legendButton);
        final FloatingActionButton storageSearchButton = (FloatingActionButton)findViewById(R.id.storageSearchButton);

        // Every button starts hidden so each refresh builds visibility from a known baseline
        // instead of from the previous state.
        drawerButton.hide();
        worksiteInfoButton.hide();
        rotateButton.hide();
        flagButton.hide();
        worklinesButton.hide();
        placeStorageFinishButton.hide();
        placeStorageCancelButton.hide();
        legendButton.hide();
        storageSearchButton.hide();
        myLocationButton.hide();
        snapToFirstRoutePointButton.hide();
        addRoutePointButton.hide();
        undoRoutePointButton.hide();
        drawAndMeasureButton.hide();

        // The drawer button sits at the bottom while the map is shown and at the top right
        // otherwise; its rules are switched below and applied once at the end.
        RelativeLayout.LayoutParams drawerButtonLayoutParams = (RelativeLayout.LayoutParams)drawerButton.getLayoutParams();

        if (mapDisplayed) {
            // When map is showing
            if (AppSettings.getEditedGeometryId(this) == null && !CorePreferences.isCreatingOfflineMap(this) &&
                    oneTimeFragment == null && !AppSettings.hasCreatingStorage(this)) {
                drawerButton.show();
                worksiteInfoButton.show();
                rotateButton.show();
                legendButton.show();
                if (!AppSettings.isSpecialMachineType(this)) {
                    drawAndMeasureButton.show();
                }

                // Storage button is visible only for special machine types
                if (AppSettings.isSpecialMachineType(this)) {
                    storageSearchButton.show();
                    legendButton.hide();
                    worklinesButton.setImageResource(R.drawable.ic_truck);
                } else {
                    int machineType = AppSettings.getMachineType(this);
                    if (machineType == 2) {
                        worklinesButton.setImageResource(R.drawable.ic_menu_storages);
                    } else {
                        worklinesButton.setImageResource(R.drawable.work_lines);
                    }
                }
                worklinesButton.show();

                // If legend should be visible
                if (AppSettings.isMapLegendVisible(this)) {
                    legendButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonIconActive)));
                } else {
                    legendButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonFab)));
                }

                // Keeps the last rotated compass image when one exists, so a refresh does not
                // reset the bearing shown.
                if (compassBitmap != null)
                    myLocationButton.setImageBitmap(compassBitmap);
                else myLocationButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_compass));

                // While tracking is on, the location button is tinted active and the rotate button
                // appears only on devices with a compass, tinted by the auto-rotation flag. With
                // tracking off, rotation cannot be toggled.
                if (CorePreferences.isTrackLocationEnabled(this)) {
                    myLocationButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonIconActive)));
                    if (!CompassSupport.deviceHasCompass(this)) {
                        // No compass, hide the rotate button
                        rotateButton.hide();
                    } else {
                        rotateButton.show();
                        if (!CorePreferences.isMapAutoRotationEnabled(this)) {
                            // No auto-rotation, show normal button
                            rotateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonFab)));
                        } else {
                            rotateButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonIconActive)));
                        }
                    }
                } else {
                    myLocationButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.buttonFab)));
                    rotateButton.hide();
                }
                myLocationButton.show();
            } else {
                drawerButton.hide();
                worklinesButton.hide();
                worksiteInfoButton.hide();
                rotateButton.hide();
                legendButton.hide();
                storageSearchButton.hide();
            }

            // While creating an annotation, show the flag button
            if (openAnnotationFragment) {
                flagButton.show();
                flagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CorePreferences.setCreatingAnnotation(MainActivity.this, false);
                        CorePreferences.setQuickNavigationLocation(MainActivity.this, MapManager.getConfig().getCenter());
                    }
                });
            } else {
                flagButton.hide();
            }

            // While placing a storage
            if (AppSettings.hasCreatingStorage(this)) {
                StatusBarReceiver.sendStatusMessage(this, logTag, getString(R.string.add_storage_select_location), R.color.statusBarBackground);
                placeStorageFinishButton.show();
                placeStorageCancelButton.show();
                StorageAtLocationDialog.closeDialog(getSupportFragmentManager());

            } else {
                placeStorageFinishButton.hide();
                placeStorageCancelButton.hide();
                StatusBarReceiver.sendStatusMessage(this, logTag, null, 0);
            }

            // Draw&Measure buttons
            if (AppSettings.getEditedGeometryId(this) != null) {
                undoRoutePointButton.show();
                addRoutePointButton.show();
                snapToFirstRoutePointButton.show();
            } else {
                undoRoutePointButton.hide();
                addRoutePointButton.hide();
                snapToFirstRoutePointButton.hide();
            }

            // addRule with 0 removes a rule, so this drops the top and right anchors and pins the
            // drawer button to the bottom.
            drawerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            drawerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            drawerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            FloatingActionButton legendToggleButton = (FloatingActionButton)findViewById(R.id.legendButton);
            // Special machine types use the storage search button to open the driver worksite
            // list. Other types get the legend toggle, which clears the map selection before
            // refreshing.
            if (AppSettings.isSpecialMachineType(this)) {
                legendToggleButton.hide();
                storageSearchButton.show();
                storageSearchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DriverWorksitesActivity.open(MainActivity.this);
                    }
                });
            } else {
                storageSearchButton.hide();
                legendToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppSettings.isMapLegendVisible(MainActivity.this)) {
                            AppSettings.setMapLegendVisible(MainActivity.this, true);
                            MainActivity.this.getMapFragment().clearSelection();
                        } else {
                            AppSettings.setMapLegendVisible(MainActivity.this, false);
                            MainActivity.this.getMapFragment().clearSelection();
                        }
                        refreshUi();
                    }
                });
            }
        } else {
            // Map is not showing
            drawerButton.hide();
            myLocationButton.hide();
            worksiteInfoButton.hide();
            drawerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            drawerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            drawerButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            StatusBarReceiver.sendStatusMessage(this, logTag, null, 0);
        }
        drawerButton.setLayoutParams(drawerButtonLayoutParams);

        // The drawer menu content depends on whether the map is shown.
        updateDrawerFragment(mapDisplayed);

        // The drawer cannot be swiped open while an offline map is being created or a bottom panel
        // is open, so those modes can only be left through their own controls.
        boolean isCreatingNewMap = CorePreferences.isCreatingOfflineMap(this);
        if (!isCreatingNewMap && oneTimeFragment == null) {
            // Make DrawerLayout swipeable
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // Update the info panel after updating the buttons
        if (mapInfoPanel != null) mapInfoPanel.updateInfoPanel(mapDisplayed, oneTimeFragment != null);
    }

    /**
     * Saves the flag that onCreate reads back, so a recreated activity knows the map fragment was
     * shown.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isMapDisplayed", mapDisplayed);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs one-time migration steps when the stored app version differs from the installed one,
     * then stores the installed version. The else-if chain runs only the first threshold the old
     * version is below, while the checks from 98 on are independent and can each apply. A stored
     * value of -1 skips every step, so a fresh install only records its version.
     */
    private void handleVersionUpgrade() {
        // Compare the stored version code with the installed one
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // For example, an old version between offsetIdByArch(79) and offsetIdByArch(85) fails
            // every earlier test and takes the offline map branch.
            if (CorePreferences.getAppVersion(this) != packageInfo.versionCode) {
                int oldVersion = CorePreferences.getAppVersion(this);
                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(30)) {
                    // Log out when updating from version code < 30
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                } else
                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(51)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_logout_for_new_features",
                                null,
                                getString(R.string.app_updated_login_for_new_features), getString(R.string.yes), getString(R.string.no));
                    }
                } else if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(61)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_logout_for_new_features",
                                null,
                                getString(R.string.app_updated_login_for_new_features), getString(R.string.yes), getString(R.string.no));
                    }
                } else if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(68)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                } else if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(76)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                } else if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(79)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                } else if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(85)) {
                    // Every offline map is marked for deletion and the message depends on whether
                    // any existed. The cleanup runs only once the user dismisses the message
                    // dialog.
                    final ArrayList offlineMaps = MapStore.getInstance(this).getOfflineMaps(null, null);
                    String updateMessage;
                    if (!offlineMaps.isEmpty()) {
                        // Mark offline maps for deletion
                        MapStore.getInstance(this).markOfflineMapsForDelete(offlineMaps);
                        updateMessage = "Kartta-aineistot ovat p\u00e4ivittyneet ja aikaisemmin ladattuja offline-karttapaketteja ei voi en\u00e4\u00e4 k\u00e4ytt\u00e4\u00e4. Voit halutessasi ladata offline-karttapaketit uudelleen sovelluksen toimintovalikosta.";
                    } else {
                        updateMessage = "Kartta-aineistot ovat p\u00e4ivittyneet ja v\u00e4limuistiin tallennetut kartat poistetaan.";
                    }
                    DialogUtils.showMessageDialogWithDismiss(MainActivity.this, getString(R.string.app_name),
                            updateMessage,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Run clear cache task
                                    ClearCacheTask task = new ClearCacheTask(MainActivity.this, null);
                                    // The dismiss callback clears the map cache in a background
                                    // task, queues deletion of marked offline maps and stores the
                                    // new version. It then removes the map fragment and resets
                                    // overlays, layers, map type and zoom before logging out with
                                    // a full data wipe.
                                    TaskFragment.getOrAdd(MainActivity.this, task, "task_clear_cache");
                                    if (!offlineMaps.isEmpty()) {
                                        OfflineMapDeleteIntentService.enqueueDelete(MainActivity.this);
                                    }
                                    CorePreferences.setApplicationUpdateRequired(MainActivity.this, false);
                                    CorePreferences.setAppVersion(MainActivity.this, packageInfo.versionCode);

                                    // Remove the map fragment so the map is reloaded
                                    mapDisplayed = false;
                                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).commitAllowingStateLoss();
                                    getSupportFragmentManager().executePendingTransactions();

                                    // Clear stored map overlays and layers
                                    CorePreferences.clearMapOverlays(MainActivity.this);
                                    CorePreferences.clearMapLayerList(MainActivity.this);
                                    CorePreferences.setMapType(MainActivity.this, null);
                                    CorePreferences.setZoomLevel(MainActivity.this, 2.0f);
                                    logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                                }
                            });
                    // Returning here skips the version store at the end, so the version is saved
                    // only by the dismiss callback. Until the dialog is dismissed, every new start
                    // repeats this step.
                    return;
                } else if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(90)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                }

                // Upgrades from before offsetIdByArch(98) get a fixed last-shown what's-new
                // version.
                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(98)) {
                    // Clear whats new status for all legacy updates
                    AppSettings.setLastShownWhatsNewVersion(this, 97);
                }

                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(110)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                }

                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(119)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                }

                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(121)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                }

                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(123)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                }

                if (oldVersion != -1 && oldVersion < CorePreferences.offsetIdByArch(133)) {
                    if (CorePreferences.hasAuthToken(this)) {
                        logoutWithMessage(getString(R.string.app_updated_relogin_needed), true);
                    }
                }

                // Storing the installed version stops these steps from running again on later
                // starts.
                CorePreferences.setApplicationUpdateRequired(this, false);
                CorePreferences.setAppVersion(this, packageInfo.versionCode);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until showMapFragment has added a fragment with the "map" tag; several click
     * handlers and callbacks call methods on the result without checking.
     */
    private MapFragment getMapFragment() {
        return (MapFragment)getSupportFragmentManager().findFragmentByTag("map");
    }

    /**
     * Assumes the drawer fragment is present in the layout, since its result is used without a
     * null check.
     */
    public void updateDrawerFragment(boolean isMapDisplayed) {
        DrawerFragment drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.populateMainMenu(isMapDisplayed);
    }

    /**
     * Wires the drawer button and a listener that keeps the drawer menu matched to the current
     * mapDisplayed value.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        FloatingActionButton drawerButton = (FloatingActionButton)findViewById(R.id.drawerButton);
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        // Keep the drawer menu in sync with the map state while the drawer moves
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int drawerState) {
            }

            // Any slide returns the drawer fragment to its menu, so a submenu left open is not
            // seen when the drawer is reopened.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                DrawerFragment drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
                if (drawerFragment != null) {
                    drawerFragment.returnToMenu(mapDisplayed);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                DrawerFragment drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
                if (drawerFragment != null) {
                    drawerFragment.populateMainMenu(mapDisplayed);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                DrawerFragment drawerFragment = (DrawerFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
                if (drawerFragment != null) {
                    drawerFragment.populateMainMenu(mapDisplayed);
                }
            }
        });
    }

    /**
     * Volume keys zoom the map out and in instead of changing the volume, and the menu key toggles
     * the drawer. Returning true consumes these keys; all others go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                getMapFragment().getMapView().getController().zoomOut(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                getMapFragment().getMapView().getController().zoomIn(true);
                return true;
            case KeyEvent.KEYCODE_MENU:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back steps out of the innermost active mode in a fixed order: open drawer, offline map
     * creation, annotation, map feedback and geometry editing. When none is active it asks to
     * exit.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (CorePreferences.isCreatingOfflineMap(this)) {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_cancel_offline_download_view",
                    getString(R.string.dialog_title_offline_download_guide),
                    getString(R.string.confirm_cancel_offline_download_view),
                    getString(R.string.yes), getString(R.string.no));
        } else if (CorePreferences.isCreatingAnnotation(this)) {
            // Removing the bottom fragment and clearing the flag ends annotation mode; the flag
            // change then reaches onSharedPreferenceChanged.
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainerBottom)).commit();
            CorePreferences.setCreatingAnnotation(this, false);
        } else if (CorePreferences.isMapFeedbackCreating(this)) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.fragmentContainerBottom)).commit();
            CorePreferences.setMapFeedbackCreating(this, false);
            // Leaving map feedback creation returns to the feedback screen for the current map
            // type's id.
            MapFeedbackActivity.openFeedbackScreen(this, CorePreferences.getMapType(this).mapId, false);
        } else if (AppSettings.getEditedGeometryId(MainActivity.this) != null) {
            // Cancelling a geometry edit is handed to the fragment's own confirmation.
            DrawAndMeasureFragment fragment = (DrawAndMeasureFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainerBottom);
            if (fragment != null)
                fragment.confirmCancel();
        } else {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_exit", getString(R.string.confirm_exit), getString(R.string.yes), getString(R.string.no));
        }
    }

    /**
     * Each action is first forwarded to the map fragment, then the actions this activity owns are
     * handled; unknown actions fall through the switch.
     */
    @Override public void onPositiveClick(String action, String key, String value) {
        getMapFragment().onPositiveClick(action, key, value);
        switch (action) {
            case "dialog_logout_for_new_features": {
                logoutWithMessage(null, true);
                break;
            } case "dialog_confirm_logout": {
                // With unsynced changes the user gets a second warning dialog, whose yes answer is
                // "dialog_confirm_logout_not_synched"; otherwise logout wipes all data at once.
                if (!SyncManager.hasNoPendingChanges(this)) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_logout_not_synched",
                            getString(R.string.dialog_title_warning),
                            getString(R.string.logout_confirm_not_synched),
                            getString(R.string.yes), getString(R.string.cancel));
                } else logoutWithMessage(null, true);
                break;
            } case "dialog_confirm_logout_not_synched": {
                logoutWithMessage(null, true);
                break;
            } case "dialog_confirm_cancel_offline_download_view": {
                // Leaving the offline download view clears its mode and guide flag and opens the
                // offline map list.
                CorePreferences.setCreatingOfflineMap(this, false);
                CorePreferences.setCreatingOfflineMapGuideShown(this, false);
                startActivity(new Intent(this, OfflineActivity.class));
                break;
            } case "confirm_exit": {
                // Exiting through this dialog wipes all settings and the sync database before
                // closing every activity in the task. With pending changes, the user is asked
                // first, as on logout.
                if (!SyncManager.hasNoPendingChanges(this)) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_exit_not_synched",
                            getString(R.string.dialog_title_warning),
                            getString(R.string.logout_confirm_not_synched),
                            getString(R.string.yes), getString(R.string.cancel));
                    break;
                }
                logout(true);
                finishAffinity();
                break;
            } case "confirm_exit_not_synched": {
                logout(true);
                finishAffinity();
                break;
            } case "dialog_confirm_unsynced_data_export": {
                // Any earlier export file is deleted before writing, so the result holds only the
                // current journal. A null archive in the callback means there was nothing to
                // export, and exceptions raised while starting the export show a failure message.
                try {
                    final File file = StorageFolders.getSyncExportFile(this);
                    if (file.exists()) {
                        file.delete();
                    }
                    JournalWriter.exportJournalAsync(this, file, new JournalWriter.JournalCallback() {
                        @Override
                        public void onJournalReady(File archive) {
                            if (archive != null) {
                                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_send_unsynced_data_export",
                                        "Suoritteiden vienti tiedostoon onnistui. Haluatko l\u00e4hett\u00e4\u00e4 tiedoston?",
                                        getString(R.string.yes), getString(R.string.no));
                            } else {
                                DialogUtils.showMessageDialog(MainActivity.this,
                                        getString(R.string.app_name), "L\u00e4hett\u00e4m\u00e4tt\u00f6mi\u00e4 suoritteita ei l\u00f6ydy.");
                            }
                        }
                    });
                } catch (Exception e) {
                    DialogUtils.showMessageDialog(this, getString(R.string.app_name), "Suoritteiden vienti tiedostoon ep\u00e4onnistui.");
                    e.printStackTrace();
                }
                break;
            } case "dialog_confirm_send_unsynced_data_export": {
                // The export file is shared through a FileProvider content URI, whose authority
                // must match the provider declared for the app. If sending fails, the message
                // shows the file path so the user can copy it by hand.
                File logFile = StorageFolders.getSyncExportFile(this);
                if (logFile.exists()) {
                    try {
                        Uri path = FileProvider.getUriForFile(this,
                                "fi.dorvolix.silvalogis.provider", logFile);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setAction(Intent.ACTION_SEND);

                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
                        emailIntent.putExtra(Intent.EXTRA_CC, "");
                        emailIntent.putExtra(Intent.EXTRA_BCC, "");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "L\u00e4hett\u00e4m\u00e4tt\u00f6m\u00e4t suoritteet: " + AppSettings.getMachineRegistrationNumber(this) + ".");
                        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, path);
                        emailIntent.setType("text/html");
                        startActivity(Intent.createChooser(emailIntent, "L\u00e4het\u00e4..."));
                    } catch (final Exception e) {
                        DialogUtils.showMessageDialog(this, getString(R.string.app_name),
                                "Tiedoston l\u00e4hetys ep\u00e4onnistui. Tiedosto l\u00f6ytyy laitteen muistista polusta " + logFile.getAbsolutePath());
                    }
                }
                break;
            } case "dialog_confirm_restore_sync": {
                // Starts resending the restored records through a normal sync request.
                Toast.makeText(this, "Aloitetaan uudelleenl\u00e4hetys...",Toast.LENGTH_LONG).show();
                SyncManager.requestSync(this);
                break;
            } case "dialog_confirm_stop_route_recording": {
                // Stops recording and refreshes so the route view and buttons reflect the stopped
                // state.
                RouteRecorder.getInstance().stopRecording(this);
                refreshUi();
                break;
            }
        }
    }

    /**
     * Logs out, then starts a new MainActivity carrying the optional message; that instance's
     * ensureLoggedIn passes it on to the login screen.
     */
    private void logoutWithMessage(String loginMessage, Boolean removeAppStorage) {
        logout(removeAppStorage);
        restartWithMessage(loginMessage);
    }

    /**
     * Always stops sync, route recording and any drawing first. False clears only the tokens and
     * sync ids so local data can be reused after logging in again; true clears all three
     * preference stores and deletes the sync database.
     */
    private void logout(Boolean removeAppStorage) {
        mapDisplayed = false;

        SyncManager.stopSync();
        RouteRecorder.getInstance().stopRecording(this);
        if (drawAndMeasureController != null)
            drawAndMeasureController.stopDrawing();

        if (!removeAppStorage) {
            // Only clear tokens, data can be reused after login
            CorePreferences.setAuthToken(this, null);
            CorePreferences.setRefreshToken(this, null);
            CorePreferences.setUserId(this, null);
            CorePreferences.setSyncDownloadId(this, null);
            CorePreferences.setPendingSyncUploadId(this, null);
        } else {
            // Clear all settings, should start fresh
            CorePreferences.getCorePrefs(this).edit().clear().apply();
            // The last shown what's-new version is read before the clear and written back after
            // it, so a full wipe does not show the what's-new page again.
            int lastShown = AppSettings.getLastShownWhatsNewVersion(this);
            AppSettings.getDefaultPreferences(this).edit().clear().apply();
            AppSettings.setLastShownWhatsNewVersion(this, lastShown);
            AppPreferences.getPreferences(this).edit().clear().apply();
            // The database is closed before being deleted.
            SyncDatabase.getInstance(this).close();
            SyncDatabase.getInstance(this).deleteDatabase();
        }
    }

    /**
     * Only a non-null message is added as an extra, so ensureLoggedIn sees no message extra in
     * that case.
     */
    private void restartWithMessage(String loginMessage) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        if (loginMessage != null) {
            launchIntent.putExtra("extra_login_message", loginMessage);
        }
        startActivity(launchIntent);
    }

    @Override public void onNeutralClick(String action, String key, String value) {
    }

    /**
     * Forwards to the map fragment first. Declining to send the export still tells the user where
     * the file was saved.
     */
    @Override public void onNegativeClick(String action, String key) {
        getMapFragment().onNegativeClick(action, key);
        switch(action) {
            case "dialog_confirm_send_unsynced_data_export": {
                File logFile = StorageFolders.getSyncExportFile(this);
                if (logFile.exists())
                    DialogUtils.showMessageDialog(this, getString(R.string.app_name),
                            "Tiedosto on tallennettu laitteen muistiin polkuun " + logFile.getAbsolutePath());
            }
        }
    }

    /**
     * Only forwarded to the map fragment; this activity handles no cancel actions itself.
     */
    @Override public void onCancel2(String action, String key) {
        getMapFragment().onCancel2(action, key);
    }

    /**
     * Handles the local broadcast actions registered in onCreate by comparing the intent action
     * against each string in turn.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Journal updates are acted on only when the sync database file exists.
            if(intent.getAction().equals("broadcast_journal_updated_succeeded")) {
                if (SyncDatabase.getInstance(MainActivity.this).isDatabaseFile()) {

                    String lohkoId = AppSettings.getActiveWorksiteId(MainActivity.this);
                    WorkSite workSite = SyncDatabase.getInstance(MainActivity.this).getLohko(lohkoId);
                    // If the active work site is no longer active, clear it
                    if (workSite != null && !workSite.isActiveFor(MainActivity.this)) {
                        AppSettings.setActiveWorksiteId(context, null);
                        MainActivity.this.refreshUi();
                        MainActivity.this.getMapFragment().refreshMap();
                    } else {
                        // Get updated work site ids
                        ArrayList<String> lohkoIds = intent.getStringArrayListExtra("lohkos");
                        // Refresh always when the info panel is disabled, otherwise only if the active work site changed
                        if (!mapInfoPanel.isInfoPanelEnabled()) {
                            refreshUi();
                        } else if (workSite != null && lohkoIds != null && lohkoIds.contains(workSite.worksiteCode)){
                            refreshUi();
                        }
                    }
                }
            } else if (intent.getAction().equals("broadcast_work_site_changed")) {
                refreshUi();
            } else if (intent.getAction().equals("broadcast_map_tapped")) {
                // JTS coordinates are x then y, so longitude goes first; SRID 4326 makes
                // coordinate distances below measured in degrees.
                LatLng position = intent.getParcelableExtra("location");
                GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
                Point geometry = gf.createPoint(new Coordinate(position.getLongitude(), position.getLatitude()));
                WorkSite workSite = SyncDatabase.getInstance(MainActivity.this).getLohko(AppSettings.getActiveWorksiteId(MainActivity.this));
                List<MapFeature> lohkoShapes = new ArrayList<>();
                // First get the shapes of the active work site
                if (workSite != null) {
                    List<MapFeature> shapes = workSite.getShapes(MainActivity.this);
                    for (MapFeature shape : shapes) {
                        // Shapes without a display name are skipped, so only nameable features can
                        // be offered in the selection dialog.
                        if (!TextUtils.isEmpty(shape.getDisplayName(MainActivity.this))) {
                            // Features of type 70 must contain the tapped point
                            if (shape.featureType == 70) {
                                if (shape.getGeometry().intersects(geometry)) {
                                    lohkoShapes.add(shape);
                                }
                            } else {
                                // Other features must be close to the tapped point
                                if (shape.getGeometry().distance(geometry) < 0.0001) {
                                    lohkoShapes.add(shape);
                                }
                            }
                        }
                    }
                }

                // Then get map shapes from the WFS cache of the hidden overlays
                List<WfsFeature> hiddenShapes = new ArrayList<>();
                // Features of hidden overlays are looked up from the WFS cache at the tapped
                // position, so they can still be selected even though they are not drawn.
                List<MapLayer> allLayers = CorePreferences.getHiddenOverlays(MainActivity.this);
                for (MapLayer layer : allLayers) {
                    hiddenShapes.addAll(WfsFeatureCache.getInstance(MainActivity.this).getFeaturesAtPoint(layer, getMapFragment().getMapView(), position));
                    for (WfsFeature shape : hiddenShapes) {
                        Log.d(logTag, "tapped " + shape.getSubtitle(MainActivity.this));
                    }
                }

                // Both lists are passed as built, and either may be empty.
                WorksiteDialogs.showGeometrySelectDialog(MainActivity.this, lohkoShapes, hiddenShapes);
            } else if (intent.getAction().equals("broadcast_restore_completed")) {
                // Logout of the application after restoring is completed
                logoutWithMessage("Suoritteiden uudelleenl\u00e4hetys onnistui. Kirjauduttiin ulos.", true);
            } else if (intent.getAction().equals("broadcast_route_colors_updated")) {
                // Rebuilds the route legend from the map view's current machine route colors.
                mapInfoPanel.updateRouteLegend(MainActivity.this, getMapFragment().getMapView().getMachineRouteColorMap());
            } else if (intent.getAction().equals("broadcast_draw_and_measure_update")) {
                refreshUi();
            }
        }
    };

    /**
     * Both cache tasks broadcast "map_cache_cleared"; the old-map-data task also dismisses its
     * progress dialog first.
     */
    @Override public void onTaskFinished(BackgroundTask task, String tag) {
        if ("task_clear_cache".equals(tag)) {
            android.content.Intent intent = new android.content.Intent("map_cache_cleared");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else if ("task_clear_old_map_data_in_cache".equals(tag)) {
            AlertDialogFragment.dismissDialog(getSupportFragmentManager(), "dialog_clearing_old_map_data_from_cache");
            android.content.Intent intent = new android.content.Intent("map_cache_cleared");
            android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override public void onTaskCancelled(BackgroundTask task, String tag) {
    }

    /**
     * Public so other components can close the drawer.
     */
    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * NaN bearings are ignored so the last compass image stays. The icon is decoded again on each
     * call and drawn onto a same-sized ARGB_8888 bitmap, rotated by the negated bearing around its
     * center. For example, a bearing of 45.9 becomes -45 after the int cast.
     */
    public void setCompassRotation(double absoluteBearing) {
        if (Double.isNaN(absoluteBearing))
            return;

        android.graphics.Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.ic_compass);
        android.graphics.Bitmap bmResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmResult);
        Integer rotate = -(int)absoluteBearing;
        canvas.rotate(rotate, bmpOriginal.getWidth()/2,bmpOriginal.getHeight()/2);
        canvas.drawBitmap(bmpOriginal, 0, 0, null);

        compassBitmap = bmResult;
        myLocationButton.setImageBitmap(compassBitmap);
        // Hiding and showing again makes a visible button redraw with the new image; a hidden
        // button keeps it until refreshUi shows it.
        if (!myLocationButton.isOrWillBeHidden()) {
            myLocationButton.hide();
            myLocationButton.show();
        }
    }
}
