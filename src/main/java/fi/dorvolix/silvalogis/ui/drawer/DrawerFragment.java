/*
 * Builds a navigation drawer with two lists that share one slot: a main menu and an account and
 * settings list, swapped by an animation when the header is tapped. populateMainMenu fills the
 * main list from settings and the machine type, then calls populateUserInfo, which rebuilds the
 * settings list and the header texts. A local sync broadcast also triggers populateUserInfo.
 * Clicks in either list are dispatched on the item's string-resource id inside a Handler-delayed
 * runnable, so the drawer can finish closing first. The accountMode flag is shared by the click
 * handlers, the header listener and animateSwitch, and tapCount drives a seven-tap demo-mode
 * toggle on the role text.
 */
package fi.dorvolix.silvalogis.ui.drawer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationsActivity;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.offline.OfflineActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.search.AddressSearchProvider;
import com.melletor.karttaselaincore.search.SearchActivity;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.draw_and_measure.DrawAndMeasureListActivity;
import fi.dorvolix.silvalogis.machine_routes.MachineRoutesListActivity;
import fi.dorvolix.silvalogis.migration.database.LegacyDatabase;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.storages.StorageForwardingActivity;
import fi.dorvolix.silvalogis.storages.StorageTransportationActivity;
import fi.dorvolix.silvalogis.ui.about.AboutActivity;
import fi.dorvolix.silvalogis.ui.license.LicenseActivity;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.utils.PermissionChecker;
import fi.dorvolix.silvalogis.worksites.WorksiteSummaryActivity;
import fi.dorvolix.silvalogis.worksites.WorksitesActivity;
import fi.dorvolix.silvalogis.worksites_truck.DriverWorksitesActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The host must be a MainActivity, because several paths cast getActivity() to MainActivity to
 * call closeDrawer or refreshUi. menuList and userInfoList are assigned only in onCreateView, so
 * populateMainMenu must not run before the view exists.
 */
public class DrawerFragment extends Fragment {
    /**
     * Used as the log tag when the annotations item marks legacy data as restored.
     */
    public static final String TAG = DrawerFragment.class.getSimpleName();

    private ListView menuList;
    private ListView userInfoList;
    /**
     * Remembered so that a header tap in account mode can rebuild the main menu with the same full
     * or reduced item set it last had.
     */
    private boolean fullMenu;
    /**
     * True while the settings list is shown or being switched to. The header tap and the
     * my-account item set it to true, and only populateMainMenu sets it back to false.
     */
    private boolean accountMode;
    private TextView emailText;
    private TextView roleText;
    private TextView subscriptionText;
    private View headerLayout;
    private ImageView arrowImage;
    private ImageView settingsIcon;
    /**
     * Kept so that each new tap can cancel the previous toast before showing the next one.
     */
    private Toast toast;
    /**
     * populateUserInfo resets this to zero, so any rebuild, including one caused by a sync
     * broadcast, restarts the count.
     */
    private int tapCount; // Taps on role text towards toggling demo mode

    /**
     * Only the two actions added to the filter in onCreate are delivered here. Either one rebuilds
     * the settings list, so the header picks up the new last-sync time, subscription state and
     * role.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("broadcast_sync_succeeded")
                    || action.equals("broadcast_settings_sync_succeeded")) {
                populateUserInfo();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for changes in sync.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_settings_sync_succeeded");

        // The receiver is registered in onCreate rather than onCreateView, so it outlives view
        // recreation; populateUserInfo therefore checks isAdded before touching anything.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate and must pass the same receiver instance. It
        // runs before super.onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);

        super.onDestroy();
    }

    /**
     * Returns to the main menu when on account settings menu.
     * @param fullMenu If the menu should contain full list of menu items.
     */
    public void returnToMenu(boolean fullMenu) {
        // Does nothing when the main menu is already showing, so callers can invoke it without
        // restarting the switch animation or rebuilding the lists.
        if (accountMode) {
            populateMainMenu(fullMenu);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The platform dimension is looked up by name. getIdentifier returns 0 when no such
        // resource exists, and the method then reports a height of 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int dpToPx(int dp) {
        Context context = getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density. With a density of 2.0, dpToPx(2) gives round(2 *
        // 2.0) = 4 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);

        // Below API 21 the paddings from the layout XML stay unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Adjust header to leave room for transparent status bar.
            int statusBarHeight = getStatusBarHeight();

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.drawer_header_layout);
            // The top padding is the status bar height plus 2 dp, for example 48 px + 4 px = 52 px
            // with the density above.
            layout.setPadding(0, statusBarHeight + dpToPx(2), 0, dpToPx(2));

            // Zeroes only the top padding of the outer container and keeps left, right and bottom,
            // so the gap above the header comes solely from the padding set just above.
            layout = (LinearLayout) view.findViewById(R.id.drawer_header_container);
            layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(),
                    layout.getPaddingBottom());
        }

        menuList = (ListView) view.findViewById(R.id.drawer_list);
        userInfoList = (ListView) view.findViewById(R.id.drawer_list_user_info);
        // Handles the main menu. The drawer is closed first, then the action runs after a delay so
        // that a new screen does not open under a still-moving drawer.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, final View view, final int position, long id) {
                final DrawerItem item = (DrawerItem) adapterView.getItemAtPosition(position);

                // My account switches lists inside the open drawer, so only that item keeps the
                // drawer open.
                if (item.getId() != R.string.menu_my_account) {
                    ((MainActivity) getActivity()).closeDrawer();
                }

                menuList.setItemChecked(position, false); // Remove check

                // Wait for a moment to finish drawer closing
                int delay = 250;

                if (item.getId() == R.string.menu_my_account) {
                    delay = 0; // No animation needed
                }

                // The Handler is created on the UI thread, so the runnable also runs there. With a
                // delay of 0 it still runs on a later pass of the message loop, not inside this
                // click callback.
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Item ids are the string resources of the labels used when building the
                        // menu. The summary item is labelled with title_activity_summary but
                        // carries the id menu_activity_summary, and that id is what is matched
                        // here.
                        switch (item.getId()) {
                            case R.string.menu_activity_summary:
                                WorksiteSummaryActivity.start(getContext(), AppSettings.getActiveWorksiteId(getContext()));
                                break;
                            case R.string.menu_measurement_files:
                                    // No screen is opened here. The broadcast hands the choice to
                                    // whatever listens for weight-scale selection.
                                    LocalBroadcastManager.getInstance(getContext())
                                            .sendBroadcast(new Intent("broadcast_weight_scale_selection_required"));
                                break;
                            case R.string.menu_machine_routes:
                                MachineRoutesListActivity.start(getContext());
                                break;
                            case R.string.menu_draw_and_measure_list:
                                DrawAndMeasureListActivity.launch(getActivity());
                                break;
                            case R.string.menu_record_route:
                                // A stored recorded-route id means a recording is running, so the
                                // tap stops it. Otherwise the tap tries to start a new recording.
                                if (CorePreferences.getRecordedRouteLocalId(getContext()) != null) {
                                    RouteRecorder.getInstance().stopRecording(getContext());
                                } else {
                                    if (AppSettings.getActiveWorksiteId(getContext()) != null) {
                                        // When permissions are missing they are requested and the
                                        // runnable returns before the check mark is updated, so
                                        // the user has to tap again after granting them.
                                        if (!PermissionChecker.hasAllPermissions(getActivity())) {
                                            PermissionChecker.requestMissingPermissions(getActivity());
                                            return;
                                        }

                                        RouteRecorder.getInstance().startNewRecording(getActivity());
                                    } else {
                                        // With no active worksite no recording starts; the user
                                        // only sees a message dialog.
                                        DialogUtils.showMessageDialog(getActivity(),
                                                getString(R.string.app_name),
                                                "Työjälkinauhoitusta ei voi aloittaa. Työmaata ei ole valittu.");

                                    }

                                }

                                // The id is read again after the start or stop attempt, so the
                                // check mark shows the real outcome. For example, if starting left
                                // the id null, the item ends up unchecked.
                                boolean routeStarted = CorePreferences.getRecordedRouteLocalId(getContext()) != null;

                                // Only the DrawerItem object is changed here; no view lookup is
                                // done for this row.
                                item.setChecked(routeStarted);

                                break;
                            case R.string.menu_offline_maps:
                                Intent offlineIntent = new Intent(getContext(), OfflineActivity.class);
                                startActivity(offlineIntent);
                                break;
                            case R.string.menu_layers:
                                Intent layersIntent = new Intent(getContext(), LayersActivity.class);
                                startActivity(layersIntent);
                                break;
                            case R.string.menu_manual:
                                AlertDialogFragment.showDialog(getFragmentManager(),
                                        "dialog_manual_download_guide",
                                        getString(R.string.app_name),
                                        getString(R.string.manual_download_dialog_text),
                                        getString(R.string.ok),
                                        null);
                            case R.string.menu_worksites:
                                WorksitesActivity.start(getContext(), false);
                                break;
                            case R.string.menu_work_lines:
                            case R.string.menu_storages:
                                // Both the work-lines label and the storages label lead here. The
                                // special machine type opens the transportation screen and every
                                // other type opens the forwarding screen, each for the active
                                // worksite.
                                if (AppSettings.isSpecialMachineType(getContext())) {
                                    StorageTransportationActivity.launch2(getContext(),
                                            AppSettings.getActiveWorksiteId(getContext()), null);
                                } else {
                                    StorageForwardingActivity.launch(getContext(),
                                            AppSettings.getActiveWorksiteId(getContext()), null);
                                }
                                break;
                            case R.string.menu_storages_search:
                                DriverWorksitesActivity.open(getContext());
                                break;
                            case R.string.menu_notifications:
                                NotificationsActivity.start(getContext());
                                break;
                            case R.string.title_activity_map_feedback:
                                // The feedback screen is opened for the map id of the currently
                                // selected map type.
                                MapFeedbackActivity.openFeedbackScreen(getContext(),
                                        CorePreferences.getMapType(getContext()).mapId, false);
                                break;
                            case R.string.menu_search:
                                // Search gets the map centre and the last known location, a list
                                // with one address provider, an info text and the provider
                                // authority, all passed as intent extras.
                                Intent intent = new Intent(getContext(), SearchActivity.class);
                                Bundle extras = new Bundle();
                                extras.putSerializable("extra_map_center",
                                        MapManager.getConfig().getCenter());
                                extras.putSerializable("extra_current_location",
                                        MapManager.getConfig().getLastLocation());
                                // An ArrayList is used because the list travels through
                                // putSerializable.
                                ArrayList<AddressSearchProvider> providers = new ArrayList<>();
                                providers.add(new AddressSearchProvider());
                                extras.putSerializable("search_provider_list", providers);
                                extras.putString("info_text", getString(R.string.search_info));
                                extras.putString("provider_authority",
                                        getString(R.string.search_authority));
                                intent.putExtras(extras);
                                startActivity(intent);
                                break;
                            case R.string.title_activity_trackers:
                                MapManager.openTrackers(getContext());
                                break;
                            case R.string.title_activity_annotations_menu:
                                // Decides whether the annotations screen should be told that
                                // legacy data still needs migrating. It starts as false and
                                // becomes true only in the last branch below.
                                boolean migrationRequired = false;

                                // If legacy data folder exists but backup file is not imported yet and the
                                // legacy database has waypoints or routes => migration required

                                if (!"restored".equals(AppPreferences.getMigrationStatus(getContext()))) {
                                    File folder = StorageFolders.getUserDataFolder(getContext());

                                    // Without a user data folder nothing is migrated.
                                    if (folder.exists()) {
                                        File backupFile = StorageFolders.getBackupGpxFile(getContext());
                                        // The imported copy is expected in the imported folder
                                        // under the same file name as the backup. If it exists,
                                        // the status is set to "restored" so these checks never
                                        // run again.
                                        File importedFile = new File(StorageFolders.getImportedFolder(getContext()),
                                                backupFile.getName());
                                        if (importedFile.exists()) {
                                            // Backup is already imported
                                            AppPreferences.setMigrationStatus(getContext(), "restored");
                                            android.util.Log.d(TAG, "Legacy data found in imported folder. " +
                                                    "Setting status to RESTORED: " + backupFile.getName());
                                        } else {
                                            // Legacy counts are queried only when the backup has
                                            // not been imported. One waypoint or one route is
                                            // enough to require migration.
                                            int countWaypoints = LegacyDatabase.getInstance(getContext()).countWaypoints();
                                            int countRoutes = LegacyDatabase.getInstance(getContext()).countRoutes();
                                            if (countWaypoints > 0 || countRoutes > 0) {
                                                // Legacy data present
                                                migrationRequired = true;
                                            }
                                        }
                                    }
                                }

                                MapManager.openAnnotations(getActivity(), migrationRequired);
                                break;
                            case R.string.menu_my_account:
                                // Sets account mode before animating to the settings list.
                                // animateSwitch later calls populateUserInfo, which then builds
                                // the account-mode header.
                                accountMode = true;
                                animateSwitch(false);
                            default:
                                break;
                        }
                    }
                }, delay);
            }
        });
        // Handles the settings list. Switches and the role item update in place, so the drawer
        // stays open for them and the delay is 0. Every other item closes the drawer and waits 250
        // ms.
        userInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, final View view, final int position, long id) {
                final DrawerItem item = (DrawerItem) adapterView.getItemAtPosition(position);

                // Ignore selected item clicks
                if (item.isSelected()) {
                    return;
                }

                int delay = 250;
                if (item.getId() == R.string.menu_offline
                        || item.getId() == R.string.menu_wifi_only
                        || item.getId() == R.string.menu_lighten_map
                        || item.getId() == R.string.menu_dpi_scaling_setting_title
                        || item.getId() == R.string.menu_speed_display_enabled
                        || item.getId() == R.string.menu_role
                        || item.getId() == R.string.menu_show_recorded_route_on_map) {
                    delay = 0; // No animation needed
                } else {
                    ((MainActivity) getActivity()).closeDrawer();
                }
                userInfoList.setItemChecked(position, false); // Remove check

                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switch (item.getId()) {
                            case R.string.menu_login:
                                Intent intent = new Intent(getContext(), LoginActivity.class);
                                startActivity(intent);
                                break;
                            case R.string.menu_logout:
                                AlertDialogFragment.showDialog(getActivity().getSupportFragmentManager(),
                                        "dialog_confirm_logout",
                                        getString(R.string.menu_logout),
                                        getString(R.string.logout_confirm),
                                        getString(R.string.yes),
                                        getString(R.string.cancel));
                                break;
                            case R.string.menu_wifi_only:
                                // Toggle pattern: the old value is read, the row shows the inverse
                                // at once, and the inverse is saved 250 ms later. For example, if
                                // wifiOnly is true, the switch turns off now and the preference
                                // becomes false after the delay.
                                final boolean wifiOnly = CorePreferences.isWifiOnlySync(getContext());
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                            CorePreferences.setWifiOnlySync(getContext(), !wifiOnly);
                                    }
                                }, 250);
                                // The parameter view is the clicked row captured by the outer
                                // listener, so its own switch is found and flipped directly.
                                item.setChecked(!wifiOnly);
                                ((Switch) view.findViewById(R.id.drawer_item_switch)).setChecked(!wifiOnly);
                                break;
                            case R.string.menu_offline:
                                // Same delayed toggle as Wi-Fi only, applied to offline mode.
                                final boolean offline = CorePreferences.isOfflineMode(getContext());
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CorePreferences.setOfflineMode(getContext(), !offline);
                                    }
                                }, 250);
                                item.setChecked(!offline);
                                ((Switch) view.findViewById(R.id.drawer_item_switch)).setChecked(!offline);
                                break;
                            case R.string.menu_lighten_map:
                                // Same delayed toggle, applied to map lightening. The value passes
                                // through Boolean.valueOf.
                                final boolean lightenMap = CorePreferences.isLightenMapEnabled(getContext());
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CorePreferences.setLightenMapEnabled(getContext(), Boolean.valueOf(!lightenMap));
                                    }
                                }, 250);
                                item.setChecked(!lightenMap);
                                ((Switch) view.findViewById(R.id.drawer_item_switch)).setChecked(!lightenMap);
                                break;
                            case R.string.menu_show_recorded_route_on_map:
                                // Unlike the other switches, this setting is saved immediately. A
                                // broadcast_geometry_selection_changed broadcast is then sent so
                                // that its listeners see the new visibility.
                                boolean showRecordedRoute = AppSettings.isShownRecordedRoute(getContext());
                                AppSettings.setShownRecordedRoute(getContext(), !showRecordedRoute);
                                item.setChecked(!showRecordedRoute);
                                ((Switch) view.findViewById(R.id.drawer_item_switch)).setChecked(!showRecordedRoute);
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(
                                        "broadcast_geometry_selection_changed"));
                                break;
                            case R.string.menu_speed_display_enabled:
                                // Same delayed toggle, applied to the speed display.
                                final boolean speedDisplay = CorePreferences.isSpeedDisplayEnabled(getContext());
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CorePreferences.setSpeedDisplayEnabled(getContext(), !speedDisplay);
                                    }
                                }, 250);
                                item.setChecked(!speedDisplay);
                                ((Switch) view.findViewById(R.id.drawer_item_switch)).setChecked(!speedDisplay);
                                break;
                            case R.string.menu_export_unsynced_data:
                                // Only asks for confirmation; the export itself is left to whoever
                                // handles the dialog tagged dialog_confirm_unsynced_data_export.
                                AlertDialogFragment.showDialog(getFragmentManager(),
                                        "dialog_confirm_unsynced_data_export",
                                        "Toiminto vie lähettämättömät suoritteet tiedostoon laitteen muistiin. Jatketaanko?",
                                        getString(R.string.continue_button),
                                        getString(R.string.cancel));
                                break;
                            case R.string.menu_about:
                                Intent intentAbout = new Intent(getContext(), AboutActivity.class);
                                startActivity(intentAbout);
                                break;
                            case R.string.menu_license:
                                Intent intentLicense = new Intent(getContext(), LicenseActivity.class);
                                startActivity(intentLicense);
                                break;
                            case R.string.menu_dpi_scaling_setting_title:
                                // Same delayed toggle, applied to DPI scaling.
                                final boolean dpiScaling = CorePreferences.isDpiScalingEnabled(getContext());
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        CorePreferences.setDpiScalingEnabled(getContext(), !dpiScaling);
                                    }
                                }, 250);
                                item.setChecked(!dpiScaling);
                                ((Switch) view.findViewById(R.id.drawer_item_switch)).setChecked(!dpiScaling);
                                break;
                            case R.string.menu_role:
                                // Cycles the machine type in the fixed order 55, 66, 1, 2 and back
                                // to 55; any other stored value jumps to 55. For example, a stored
                                // 1 becomes 2.
                                int machineType = AppSettings.getMachineType(getContext());

                                Integer newMachineType;

                                switch (machineType) {
                                    case 55:
                                        newMachineType = 66;
                                        break;
                                    case 66:
                                        newMachineType = 1;
                                        break;
                                    case 1:
                                        newMachineType = 2;
                                        break;
                                    case 2:
                                        newMachineType = 55;
                                        break;
                                    default:
                                        newMachineType = 55;
                                        break;
                                }

                                AppSettings.setMachineType(getContext(), newMachineType);
                                // The subtitle is read back from settings and resolved to a role
                                // name, then written straight into the row's subtitle view. The
                                // host is then asked to refresh its UI for the new type.
                                item.setSubtitle(getRoleName(AppSettings.getMachineType(getContext())));
                                ((TextView) view.findViewById(R.id.subtitle)).setText(item.getSubtitle());

                                ((MainActivity) getActivity()).refreshUi();
                                break;
                            default:
                                break;
                        }
                    }
                }, delay);
            }
        });

        emailText = (TextView) view.findViewById(R.id.drawer_header_email_text);
        subscriptionText = (TextView) view.findViewById(R.id.drawer_header_subscription_text);
        headerLayout = view.findViewById(R.id.drawer_header_layout);
        arrowImage = (ImageView) view.findViewById(R.id.drawer_header_arrow);
        settingsIcon = (ImageView) view.findViewById(R.id.drawer_header_settings_icon);

        roleText = (TextView) view.findViewById(R.id.drawer_header_role);
        // Counts taps only while the settings list is shown; taps in main-menu mode are ignored.
        roleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!accountMode) {
                    return;
                }

                tapCount++;

                if (toast != null) {
                    // Cancelling the last toast stops the countdown messages from queueing behind
                    // each other.
                    toast.cancel(); // Cancel previous message
                }

                // The seventh tap flips demo mode, rebuilds the settings list, shows a result
                // toast, closes the drawer and resets the counter.
                if (tapCount == 7) {
                    if (!AppSettings.isDemoMode(getContext())) {
                        AppSettings.setDemoMode(getContext(), true);
                        toast = Toast.makeText(getContext(), "Demotila aktivoitu.", Toast.LENGTH_SHORT);
                        populateUserInfo();
                    } else {
                        AppSettings.setDemoMode(getContext(), false);
                        toast = Toast.makeText(getContext(), "Demotila lopetettu.", Toast.LENGTH_SHORT);
                        populateUserInfo();
                    }

                    toast.show();
                    ((MainActivity) getActivity()).closeDrawer();

                    tapCount = 0;
                } else if (7 - tapCount < 4) { // Show remaining taps only for the last three
                    if (!AppSettings.isDemoMode(getContext())) {
                        toast = Toast.makeText(getContext(),
                                String.valueOf(7 - tapCount) + " painallusta demotilaan...", Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getContext(),
                                String.valueOf(7 - tapCount) + " painallusta demotilan lopetukseen...", Toast.LENGTH_SHORT);
                    }

                    toast.show();
                }
            }
        });

        return view;
    }

    /**
     * Builds the header text for account mode: the version label with the package versionName, a
     * demo marker in demo mode, and on a second line the last successful sync time when one
     * exists. It returns null if the package info lookup fails, and the caller then hides the role
     * text.
     */
    private String getVersionText() {
        try {
            String version = getString(R.string.version) + " "
                    + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            // Mark demo mode in the version text
            if (AppSettings.isDemoMode(getContext())) {
                version += " " + "(demotila)";
            }

            long lastSuccessfulSync = CorePreferences.getLastSuccessfulSyncTime(getContext());

            // A stored time of zero or less means no successful sync yet, so the second line is
            // left out.
            if (lastSuccessfulSync > 0) {
                // Formatted as day.month.year followed by 24-hour time, in the default locale.
                String dateString = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss", Locale.getDefault())
                        .format(new Date(lastSuccessfulSync));
                version += "\nTiedot päivitetty " + dateString;
            }

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
    /**
     * Resolves a machine type to its display name through the synced machine-type value list and
     * returns the entry's selite field. It returns null for a null type or when no entry matches.
     */
    private String getRoleName(Integer machineType) {
        if (machineType == null) {
            return null;
        }

        // The lookup key is the type as a double, so 2 is looked up as 2.0.
        ValueList machineTypeValue = (ValueList) SyncDatabase.getInstance(getContext())
                .getValueList(SyncDatabase.MachineTypeColumn).get(machineType.doubleValue());

        if (machineTypeValue != null) {
            return machineTypeValue.selite;
        }

        return null;
    }

    /**
     * Populates (or re-populates) main menu for user.
     *
     * @param fullMenu If true all drawer menu items are included; else only account related item are
     *                 displayed.
     */
    public void populateMainMenu(boolean fullMenu) {
        // The reverse animation runs only when coming from account mode; on the first build the
        // main list appears without animation.
        if (accountMode) {
            animateSwitch(true);
        }

        // The flag is cleared now, before the animation ends, so the populateUserInfo call from
        // the animation end already builds the main-mode header.
        accountMode = false;
        this.fullMenu = fullMenu;

        // Items appear in the order they are added. When fullMenu is false nothing is added, and
        // the main list gets an empty adapter.
        ArrayList<DrawerItem> menuItems = new ArrayList<>();

        // Main menu
        if (fullMenu) {
            menuItems.add(new DrawerItem(R.string.menu_search, R.drawable.ic_search, getString(R.string.menu_search)));
            menuItems.add(new DrawerItem(R.string.menu_layers, R.drawable.ic_layers, getString(R.string.menu_layers)));
            menuItems.add(new DrawerItem(R.string.menu_offline_maps, R.drawable.ic_offline, getString(R.string.menu_offline_maps)));
            menuItems.add(new DrawerItem(R.string.menu_worksites, R.drawable.ic_worksites, getString(R.string.menu_worksites)));

            // Machine type 2 gets the work-lines item instead of storages; both lead to the same
            // click branch.
            if (AppSettings.getMachineType(getContext()) == 2) {
                menuItems.add(new DrawerItem(R.string.menu_work_lines,
                        R.drawable.work_lines,
                        getString(R.string.menu_work_lines)));
            } else {
                menuItems.add(new DrawerItem(R.string.menu_storages,
                        R.drawable.ic_menu_storages,
                        getString(R.string.menu_storages)));
            }
            // Only the special machine type gets the storage search item.
            if (AppSettings.isSpecialMachineType(getContext())) {
                menuItems.add(new DrawerItem(R.string.menu_storages_search, R.drawable.ic_storage_search,
                        getString(R.string.menu_storages_search)));
            }

            menuItems.add(new DrawerItem(R.string.menu_notifications,
                    R.drawable.ic_notifications,
                    getString(R.string.menu_notifications)));
            menuItems.add(new DrawerItem(R.string.title_activity_annotations_menu, R.drawable.ic_annotation_synced,
                    getString(R.string.title_activity_annotations_menu)));
            menuItems.add(new DrawerItem(R.string.title_activity_trackers, R.drawable.ic_map_pin_tracker,
                    getString(R.string.title_activity_trackers)));
            menuItems.add(new DrawerItem(R.string.title_activity_map_feedback, R.drawable.ic_map_feedback_list_icon,
                    getString(R.string.title_activity_map_feedback)));
            menuItems.add(new DrawerItem(R.string.menu_activity_summary,
                    R.drawable.ic_info,
                    getString(R.string.title_activity_summary)));
            // Drawing and machine route items are not shown for truck drivers
            if (!AppSettings.isSpecialMachineType(getContext())) {
                menuItems.add(new DrawerItem(R.string.menu_draw_and_measure_list,
                        R.drawable.ic_ic_menu_map_markings,
                        getString(R.string.menu_draw_and_measure_list)));
                menuItems.add(new DrawerItem(R.string.menu_machine_routes,
                        R.drawable.ic_menu_machine_routes,
                        getString(R.string.title_activity_machine_routes)));
                // This is a switch row with no icon. Its checked state mirrors whether a recording
                // id is stored, which is the same test the click handler uses.
                boolean recordedRouteStarted = CorePreferences.getRecordedRouteLocalId(getContext()) != null;
                menuItems.add(new DrawerItem(
                        R.string.menu_record_route,
                        getString(R.string.menu_record_route),
                        getString(R.string.menu_machine_routes_subtitle),
                        recordedRouteStarted));
            }
            // Measurement files are listed for every machine type except 1.
            if (AppSettings.getMachineType(getContext()) != 1) {
                menuItems.add(new DrawerItem(R.string.menu_measurement_files,
                        R.drawable.ic_file,
                        getString(R.string.menu_measurement_files)));
            }
        }

        DrawerAdapter adapter = new DrawerAdapter(getContext(), menuItems);
        menuList.setAdapter(adapter);
        // The settings list is rebuilt at the same time so that both lists reflect the same state.
        populateUserInfo(); // Refresh user info menu
    }

    /**
     * Rebuilds the settings list and every header text from stored preferences; it is called after
     * each menu rebuild, animation end and sync broadcast.
     */
    private void populateUserInfo() {
        // Detached fragments cannot resolve strings or context, so a broadcast arriving at that
        // point is ignored.
        if (!isAdded()) {
            return;
        }

        tapCount = 0; // Reset tapping counter

        ArrayList<DrawerItem> menuItems = new ArrayList<>();

        // User information menu
        if (!CorePreferences.hasAuthToken(getContext())) {
            // User is not logged in
            menuItems.add(new DrawerItem(R.string.menu_login, R.drawable.ic_karttaselain_logo, getString(R.string.menu_login)));
        } else {
            menuItems.add(new DrawerItem(R.string.menu_logout, R.drawable.ic_log_out, getString(R.string.menu_logout)));
        }

        menuItems.add(new DrawerItem(R.string.menu_about, R.drawable.ic_info, getString(R.string.menu_about)));
        menuItems.add(new DrawerItem(R.string.menu_license, R.drawable.ic_welcome_license, getString(R.string.menu_license)));
        // The settings title has no icon and is pre-selected, which makes the click handler skip
        // it.
        DrawerItem settingsTitle = new DrawerItem(R.string.menu_settings, null,
                getString(R.string.menu_settings));
        settingsTitle.select();
        menuItems.add(settingsTitle);

        // Switch rows take their checked state from the current preferences, so a rebuild always
        // matches what is stored.
        menuItems.add(new DrawerItem(R.string.menu_offline, getString(R.string.menu_offline), null,
                CorePreferences.isOfflineMode(getContext())));
        menuItems.add(new DrawerItem(R.string.menu_wifi_only, getString(R.string.menu_wifi_only), null,
                CorePreferences.isWifiOnlySync(getContext())));

        menuItems.add(new DrawerItem(R.string.menu_lighten_map,
                getString(R.string.menu_lighten_map),
                getString(R.string.menu_lighten_map_subtitle),
                CorePreferences.isLightenMapEnabled(getContext())));

        menuItems.add(new DrawerItem(R.string.menu_dpi_scaling_setting_title,
                getString(R.string.menu_dpi_scaling_setting_title),
                getString(R.string.menu_dpi_scaling_setting_subtitle),
                CorePreferences.isDpiScalingEnabled(getContext())));

        menuItems.add(new DrawerItem(R.string.menu_speed_display_enabled,
                getString(R.string.menu_speed_display_enabled),
                getString(R.string.menu_speed_display_enabled_subtitle),
                CorePreferences.isSpeedDisplayEnabled(getContext())));

        // Here the fourth argument is a string rather than a boolean, so this row is built through
        // a different DrawerItem constructor than the switch rows.
        menuItems.add(new DrawerItem(R.string.menu_export_unsynced_data,
                getString(R.string.menu_export_unsynced_data),
                null,
                getString(R.string.menu_export_unsynced_data_subtitle)));

        // The recorded-route visibility switch is omitted for the special machine type, matching
        // the main menu, which also hides recording for it.
        if (!AppSettings.isSpecialMachineType(getContext())) {
            menuItems.add(new DrawerItem(R.string.menu_show_recorded_route_on_map,
                    getString(R.string.menu_show_recorded_route_on_map),
                    getString(R.string.menu_show_recorded_route_on_map_info),
                    AppSettings.isShownRecordedRoute(getContext())));
        }

        String role;

        // In account mode the header's role slot shows the version text and the role appears only
        // as a demo-mode row. In main mode the slot shows the role name.
        if (accountMode) {
            role = getVersionText();
            if (AppSettings.isDemoMode(getContext())) {
                menuItems.add(new DrawerItem(R.string.menu_role, getString(R.string.menu_role),
                        getRoleName(AppSettings.getMachineType(getContext())), getString(R.string.menu_role_info)));
            }
            emailText.setVisibility(View.GONE); // On version view header has no email text in use
        } else {
            role = getRoleName(AppSettings.getMachineType(getContext()));
            // Insert supported machine type settings (role) when in the demo mode
            if (AppSettings.isDemoMode(getContext())) {
                menuItems.add(new DrawerItem(R.string.menu_role, getString(R.string.menu_role),
                        role, getString(R.string.menu_role_info)));
            }
            emailText.setVisibility(View.VISIBLE);
        }

        DrawerAdapter adapter = new DrawerAdapter(getContext(), menuItems);
        userInfoList.setAdapter(adapter);

        // When logged out only the email text changes; roleText keeps whatever visibility it last
        // had.
        if (!CorePreferences.hasAuthToken(getContext())) {
            emailText.setText(R.string.drawer_header_not_logged_in);
        } else {
            emailText.setText(CorePreferences.getRememberMeUsername(getContext()));

            if (role != null) {
                roleText.setVisibility(View.VISIBLE);
                roleText.setText(role);
            } else {
                roleText.setVisibility(View.GONE);
            }
        }

        // Subscription header cases: "expired" shows the expired text; "valid" shows the plus
        // text, or the trial text when the type is "trial"; an empty type shows the free default;
        // anything else hides the text.
        if ("expired".equals(CorePreferences.getSubscriptionStatus(getContext()))) {
            subscriptionText.setText(R.string.title_license_expiration_expired);
        } else if ("valid".equals(CorePreferences.getSubscriptionStatus(getContext()))) {
            String subscription = getString(R.string.plus_subscription);
            if ("trial".equals(CorePreferences.getSubscriptionType(getContext()))) {
                subscription = getString(R.string.trial_period_drawer);
            }
            subscriptionText.setText(subscription);
        } else if (TextUtils.isEmpty(CorePreferences.getSubscriptionType(getContext()))) {
            subscriptionText.setText(getString(R.string.default_free_subscription));
        } else {
            subscriptionText.setVisibility(View.GONE);
        }

        // A new listener replaces the old one on each rebuild. It toggles between the two lists,
        // and the email text is selected only while account mode is active.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountMode) {
                    populateMainMenu(fullMenu);
                    emailText.setSelected(false);
                } else {
                    accountMode = true;
                    animateSwitch(false);
                    emailText.setSelected(true);
                }
            }
        });
    }

    /**
     * Plays the out animation on the list that is currently visible. Its end callback hides that
     * list, shows the other one with the in animation and refreshes the settings list. Meanwhile
     * the arrow rotates between 0 and 90 degrees and the settings icon between 0 and 180 degrees,
     * both about their centres.
     */
    private void animateSwitch(final boolean showMenu) {
        final Animation in = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_in_anim);
        final Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.drawer_out_anim);

        final RotateAnimation arrowAnim;
        final RotateAnimation settingIconAnim;
        final int duration = 200;

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The callback runs when the out animation finishes, so the visible list changes
                // only after the current one has animated away.
                if (showMenu) {
                    userInfoList.setVisibility(View.GONE);
                    menuList.setVisibility(View.VISIBLE);
                    menuList.startAnimation(in);
                } else {
                    menuList.setVisibility(View.GONE);
                    userInfoList.setVisibility(View.VISIBLE);
                    userInfoList.startAnimation(in);
                }

                // Refreshing here picks up the accountMode value current at the end of the
                // animation, for example the version text after switching to account mode.
                populateUserInfo(); // Refresh user info
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Clearing earlier animations stops a half-finished rotation from a previous switch from
        // interfering with the new one.
        arrowImage.setAnimation(null); // Remove existing animations
        settingsIcon.setAnimation(null);

        // Show menu
        if (showMenu) {
            arrowAnim = new RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            settingIconAnim = new RotateAnimation(180f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            userInfoList.startAnimation(out);
        } else { // Show user info
            // userInfoList is hidden before the main list animates out, and onAnimationEnd makes
            // it visible again with the in animation.
            userInfoList.setVisibility(View.GONE);
            arrowAnim = new RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            settingIconAnim = new RotateAnimation(0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            menuList.startAnimation(out);
        }

        // Both rotations use a linear 200 ms animation. Fill-after keeps the icons at their end
        // angle, for example the arrow stays at 90 degrees while the settings list is shown.
        arrowAnim.setInterpolator(new LinearInterpolator());
        arrowAnim.setDuration(duration);
        arrowAnim.setFillAfter(true);
        arrowAnim.setFillEnabled(true);

        settingIconAnim.setInterpolator(new LinearInterpolator());
        settingIconAnim.setDuration(duration);
        settingIconAnim.setFillAfter(true);
        settingIconAnim.setFillEnabled(true);

        arrowImage.startAnimation(arrowAnim);
        settingsIcon.startAnimation(settingIconAnim);
    }

}
