/*
 * Drives a map status bar from local broadcasts, with three parts: a line for route recording or
 * waiting for GPS, a line for offline mode, a missing network or tagged custom messages, and a
 * numeric readout refreshed on a timer. Other code posts intents through requestStatusRefresh,
 * sendStatusMessage or the recording and GPS action. onReceive routes each action to an update
 * method, which sets text, colour and visibility and then hides the whole bar while an annotation
 * or map feedback is being created. Custom messages live in a tag-keyed map and, while any exist,
 * take the sync line's place. register must be called to receive broadcasts and restart the timer;
 * unregister stops both.
 */
package com.melletor.karttaselaincore.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.routes.RouteRecordingService;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.LocationSettings;
import com.melletor.karttaselaincore.utils.NetworkJobService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatusBarReceiver extends BroadcastReceiver {

    /**
     * Static, so every instance shares one handler; the constructor's
     * removeCallbacksAndMessages(null) drops any refresh loop left by an earlier instance, so only
     * the newest one keeps running.
     */
    private static Handler refreshHandler = new Handler();
    private Runnable refreshRunnable;

    private View rootView;
    private TextView recordStatusText;
    private TextView syncStatusText;
    private View syncStatusLayout;
    private ImageView syncStatusIcon;
    private Context context;

    /**
     * Separate handler for the three-second auto-hide of the sync text, so cancelling a pending
     * hide never touches the refresh loop.
     */
    private Handler hideHandler = new Handler();
    /**
     * Custom messages keyed by tag; insertion order is kept, so the joined text lists them oldest
     * first, and re-sending a tag replaces its text without moving it.
     */
    private Map<String, String> messages = new LinkedHashMap<>();
    private FloatingActionButton stopRecordingButton;

    private View speedLayout;
    private TextView speedValueText;
    private TextView speedUnitText;
    /**
     * Colour resource id of the most recently added custom message; it tints the bar for all shown
     * messages at once.
     */
    private int statusColor;

    public StatusBarReceiver(final View rootView, FragmentManager fragmentManager) {
        recordStatusText = rootView.findViewById(R.id.recordStatusBarTextView);
        syncStatusText = rootView.findViewById(R.id.syncStatusBarTextView);
        syncStatusLayout = rootView.findViewById(R.id.syncStatusBarLayout);
        syncStatusIcon = rootView.findViewById(R.id.syncStatusBarIcon);
        speedLayout = rootView.findViewById(R.id.speedStatusBarLayout);
        speedValueText = rootView.findViewById(R.id.speedValueStatusText);
        speedUnitText = rootView.findViewById(R.id.speedUnitStatusText);
        // Every later lookup of strings, colours and preferences uses the views' context, not the
        // one passed to onReceive.
        context = recordStatusText.getContext();

        stopRecordingButton = rootView.findViewById(R.id.stopRecordingButton);
        stopRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showOngoingRecordingsDialog(rootView.getContext());
            }
        });

        this.rootView = rootView;

        refreshHandler.removeCallbacksAndMessages(null);
        // The loop starts here, before register is called, and register restarts it.
        refreshHandler.post(refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (speedValueText != null && speedUnitText != null) {
                    MapConfig config = MapManager.getConfig();
                    float zoomLevel = config != null ? config.getZoomLevel() : 0;
                    // The readout shows only when the map config reports a positive zoom level and
                    // the preference is on; the value is that level times 3.6 with one decimal, so
                    // 10 gives "36.0".
                    if (zoomLevel > 0 && CorePreferences.isSpeedDisplayEnabled(context)) {
                        speedLayout.setVisibility(View.VISIBLE);
                        speedValueText.setText(String.format("%.1f", zoomLevel * 3.6f));
                        speedUnitText.setText(R.string.statusbar_speed_unit_kmh);
                    } else {
                        speedLayout.setVisibility(View.GONE);
                    }
                }

                // Clearing all pending callbacks before re-posting keeps a single tick queued,
                // about every 500 ms, even if register posted an extra one.
                refreshHandler.removeCallbacksAndMessages(null);
                refreshHandler.postDelayed(this, 500);
            }
        });
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentAction.STATUS_MESSAGE);
        intentFilter.addAction(IntentAction.UPDATE_ROUTE_RECORDING_AND_GPS_STATUS);
        intentFilter.addAction(IntentAction.UPDATE_SYNC_STATUS_OR_CUSTOM_MESSAGE);
        intentFilter.addAction("broadcast_journal_update_progress");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
        // Removing first avoids a second parallel tick when the loop is already running.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.post(refreshRunnable);
    }

    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        // Removes only this instance's runnable, so the loop stays stopped until register is
        // called again.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    private final void updateRecordingStatus() {
        String recordedRouteLocalId = CorePreferences.getRecordedRouteLocalId(context);
        // The list is created empty here, so only the recorded route id decides whether the
        // recording branch runs.
        List<TrackerInfo> activeTrackers = new ArrayList<TrackerInfo>();
        if (recordedRouteLocalId != null || !activeTrackers.isEmpty()) {
            showRecordingStatus(recordedRouteLocalId, activeTrackers);
            recordStatusText.setVisibility(View.VISIBLE);
            stopRecordingButton.show();
        } else {
            // Track location is enabled but we are not recording. We might be waiting for a good
            // GPS fix in order to start recording, so in this case we show some information for
            // the user.
            if (CorePreferences.isTrackLocationEnabled(context)) {
                // When showWaitingForGps returns true it has already set the waiting text and
                // hidden the button; otherwise the line is cleared here.
                if (!showWaitingForGps()) {
                    stopRecordingButton.hide();
                    recordStatusText.setVisibility(View.GONE);
                }
            } else {
                stopRecordingButton.hide();
                recordStatusText.setVisibility(View.GONE);
            }
        }
        updateRootVisibility();
    }

    /**
     * Custom messages take priority: while any tag is stored, the network or offline status is not
     * shown.
     */
    private final void updateSyncStatus() {
        if (!messages.isEmpty()) {
            showStatusMessages();
        } else {
            updateSyncStatusText();
        }
        updateRootVisibility();
    }

    private void updateSyncStatusText() {

        String msg = null;
        boolean config = true; // whether the message is hidden after a delay

        // Offline mode is checked before the network; its message stays visible, and tapping the
        // bar asks whether to turn offline mode off.
        if (CorePreferences.isOfflineMode(context)) {
            syncStatusLayout.setBackgroundColor(context.getResources().getColor(R.color.statusBarBackgroundOfflineMode));
            syncStatusIcon.setImageResource(R.drawable.ic_offline_mode);
            msg = context.getString(R.string.status_offline_mode);
            syncStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KarttaselainCoreDialogActivity.show(context, "disable_offline_mode_confirm_dialog",
                            context.getString(R.string.confirm_disable_offline_mode),
                            context.getString(R.string.yes),
                            context.getString(R.string.cancel),
                            new AlertDialogFragment.DialogCallback() {
                                @Override
                                public void onPositiveClick(String foCode, String locCode, String locDetail) {
                                    // Only the positive choice changes state; the other callbacks
                                    // leave offline mode on.
                                    CorePreferences.setOfflineMode(context, false);
                                }

                                @Override
                                public void onNegativeClick(String reqId, String locCode) {
                                }

                                @Override
                                public void onCancel2(String reqId, String locCode) {
                                }

                                @Override
                                public void onNeutralClick(String reqId, String locCode, String locDetail) {
                                }
                            });
                }
            });
            syncStatusLayout.setVisibility(View.VISIBLE);
            config = false; // keep the offline mode message visible
        } else {
            if (!NetworkJobService.isNetworkConnected(context)) {
                syncStatusLayout.setBackgroundColor(context.getResources().getColor(R.color.statusBarBackgroundNoConnection));
                syncStatusIcon.setImageResource(R.drawable.ic_sync_disabled);
                msg = context.getString(R.string.status_sync_no_network);
                // Clears the offline-mode click handler that an earlier pass may have set.
                syncStatusLayout.setOnClickListener(null);
                syncStatusLayout.setVisibility(View.VISIBLE);
            } else {
                syncStatusLayout.setVisibility(View.GONE);
                syncStatusText.setVisibility(View.GONE);
                // Emptying the text lets the next no-network message count as new at the
                // comparison below.
                syncStatusText.setText("");
                msg = null;
            }
        }

        // Text and visibility change only when the message differs from what is shown; for
        // example, once the timer has hidden the no-network message, a repeat update with the same
        // text leaves it hidden and arms no new timer.
        if (msg != null && !msg.equals(syncStatusText.getText().toString())) {
            syncStatusText.setVisibility(View.VISIBLE);
            syncStatusText.setText(msg);
        }

        if (syncStatusText.getVisibility() == View.VISIBLE) {
            // An earlier pending hide is cancelled, so a message shown again gets a full three
            // seconds, or no timer at all in offline mode.
            hideHandler.removeCallbacksAndMessages(null);
            if (config == true) {

                hideHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        syncStatusText.setVisibility(View.GONE);
                    }
                }, 3000);
            }
        }
    }

    private void showStatusMessages() {
        syncStatusLayout.setVisibility(View.VISIBLE);
        syncStatusText.setVisibility(View.VISIBLE);

        // Joins values in insertion order, one per line: tags a then b with texts X and Y give
        // "X\nY".
        String msg = "";
        for (String value : messages.values()) {
            if (msg.length() > 0) {
                msg += "\n";
            }
            msg += value;
        }

        syncStatusText.setText(msg);
        // statusColor holds a colour resource id and is resolved here; the icon is cleared because
        // custom messages carry none.
        syncStatusLayout.setBackgroundColor(ContextCompat.getColor(context, statusColor));
        syncStatusIcon.setImageDrawable(null);
    }

    /**
     * Route recording text takes precedence over trackers; with one tracker its title fills the
     * format string, and with two or more a fixed text is used.
     */
    private void showRecordingStatus(String recordedRouteLocalId, List<TrackerInfo> activeTrackers) {
        recordStatusText.setVisibility(View.VISIBLE);
        stopRecordingButton.show();
        if (recordedRouteLocalId != null) {
            float lastKnownSpeed = RouteRecorder.getInstance().getCurrentSpeed(recordedRouteLocalId);
            String trackerText = RouteRecordingService.buildNotificationText(context, lastKnownSpeed);
            recordStatusText.setText(trackerText);
        } else if (!activeTrackers.isEmpty()) {
            if (activeTrackers.size() == 1) {
                recordStatusText.setText(String.format(context.getString(R.string.recording_tracker_route), activeTrackers.get(0).title));
            } else {
                recordStatusText.setText(R.string.recording_multiple_trackers_route);
            }
        }
    }

    private final boolean showWaitingForGps() {
        // Waiting is shown while no last location is known or the device location setting is off;
        // true tells the caller the line is already set.
        if (MapManager.getConfig().getLastLocation() == null || !LocationSettings.isLocationEnabled(context.getContentResolver())) {
            recordStatusText.setVisibility(View.VISIBLE);
            recordStatusText.setText(R.string.notification_waiting_for_gps);
            stopRecordingButton.hide();
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action not matched by these branches is ignored.
        if (intent.getAction().equals(IntentAction.UPDATE_ROUTE_RECORDING_AND_GPS_STATUS)) {
            updateRecordingStatus();
        } else if (intent.getAction().equals(IntentAction.UPDATE_SYNC_STATUS_OR_CUSTOM_MESSAGE)) {
            updateSyncStatus();
        } else if (intent.getAction().equals(IntentAction.STATUS_MESSAGE)) {
            // An intent carrying message text adds or replaces the tagged message with its colour,
            // defaulting to R.color.statusBarBackground; one without text removes the tag, or
            // every message when the tag is also absent.
            if (intent.hasExtra(StatusBarReceiver.IntentParam.STATUS_MESSAGE)) {
                addStatusMessage(intent.getStringExtra(StatusBarReceiver.IntentParam.STATUS_MESSAGE_TAG),
                        intent.getStringExtra(StatusBarReceiver.IntentParam.STATUS_MESSAGE),
                        intent.getIntExtra(StatusBarReceiver.IntentParam.STATUS_MESSAGE_COLOR, R.color.statusBarBackground));
            } else {
                removeStatusMessage(intent.getStringExtra(StatusBarReceiver.IntentParam.STATUS_MESSAGE_TAG));
            }
        }
    }

    private final void addStatusMessage(String tag, String msg, int color) {
        // A null tag is a valid key here, so an untagged message is stored under null and replaced
        // by the next untagged one.
        messages.put(tag, msg);
        statusColor = color;
        updateSyncStatus();
    }

    private final void removeStatusMessage(String tag) {
        if (tag == null) {
            // A null tag clears all custom messages, after which the bar falls back to the offline
            // or network status.
            messages.clear();
        } else {
            messages.remove(tag);
        }
        updateSyncStatus();
    }

    private void updateRootVisibility() {
        // Runs after every recording or sync update, so the bar stays hidden while either creation
        // flag is set and reappears on the first update after both clear.
        if (CorePreferences.isCreatingAnnotation(context) || CorePreferences.isMapFeedbackCreating(context)) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    public static void requestStatusRefresh(Context context) {
        // Makes every registered receiver run updateSyncStatus.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IntentAction.UPDATE_SYNC_STATUS_OR_CUSTOM_MESSAGE));
    }

    /**
     * The colour is sent only with a message; a null msg turns this into a removal request for
     * msgTag, and null for both clears every message.
     */
    public static void sendStatusMessage(Context context, String msgTag, String msg, int color) {
        Intent intent = new Intent(IntentAction.STATUS_MESSAGE);
        if (msg != null) {
            intent.putExtra(IntentParam.STATUS_MESSAGE, msg);
            intent.putExtra(IntentParam.STATUS_MESSAGE_COLOR, color);
        }

        if (msgTag != null) {
            intent.putExtra(IntentParam.STATUS_MESSAGE_TAG, msgTag);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Action strings registered in register and matched in onReceive.
     */
    public static class IntentAction {

        public static final String STATUS_MESSAGE = "broadcast_status_message";

        // Updates route recording and GPS status messages
        public static final String UPDATE_ROUTE_RECORDING_AND_GPS_STATUS = "broadcast_update_route_recording_and_gps_status";
        public final static String UPDATE_SYNC_STATUS_OR_CUSTOM_MESSAGE = "broadcast_update_sync_status_or_custom_message";
    }

    /**
     * Extra keys that sendStatusMessage writes and onReceive reads.
     */
    public static class IntentParam {
        public static final String STATUS_MESSAGE = "extra_status_message";
        public static final String STATUS_MESSAGE_COLOR = "extra_status_message_color";
        public static final String STATUS_MESSAGE_TAG = "extra_status_message_tag";
    }

}
