/*
 * Lists the trackers stored in SyncDatabase2 and supports a selection mode for deleting and
 * renaming them. A switch turns the tracker feature on or off, gated by FeatureLockDialog. A local
 * broadcast receiver reloads the list after a sync and applies the outcome of rename requests. The
 * rename dialog queues a TrackerEditRequest with KarttaselainBackendRequestIntentService; the
 * result returns as a "karttaselain_backend_request_complete" broadcast tagged
 * "task_rename_tracker", and only then is the new name written to the database. A handler redraws
 * the list every 5 seconds without reloading it.
 */
package com.melletor.karttaselaincore.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.TrackerEditRequest;
import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.FeatureLockDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TrackersActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    TrackerListAdapter trackerAdapter;
    /**
     * This is the same list object handed to the adapter, so refreshTrackers clears and refills it
     * rather than replacing it.
     */
    List<TrackerInfo> trackers;


    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sync completion only needs a reload. Backend completions are handled only when
            // tagged as a rename, and other tags are ignored.
            if (intent.getAction().equals("broadcast_sync_succeeded")) {
                refreshTrackers();
            } else if (intent.getAction().equals("karttaselain_backend_request_complete") &&
                    "task_rename_tracker".equals(intent.getStringExtra("extra_tag"))) {

                // Tracker rename finished.
                TrackerEditRequest trackerEditRequest = (TrackerEditRequest) intent.getSerializableExtra("extra_request");
                // The original request is read back from the broadcast because it holds the
                // server's response for the renamed tracker.
                RequestResult requestResult = (RequestResult) intent.getSerializableExtra("extra_result");
                if (requestResult.equals(RequestResult.Success) == true) {
                    // Edit success.
                    TrackerResponse trackerResponse = trackerEditRequest.getTrackerResponse();
                    // Commit.
                    SyncDatabase2 syncDatabase2 = SyncDatabase2.getInstance(TrackersActivity.this);
                    // The local rename happens only after the backend confirms it. A failed
                    // request leaves the database unchanged and shows the error message instead.
                    syncDatabase2.renameTracker(trackerResponse.id, trackerResponse.name);
                    refreshTrackers();

                } else {
                    // Edit fail.
                    AlertDialogFragment.showDialog(getSupportFragmentManager(),
                            "dialog_renaming_tracker",
                            requestResult.getMessage(TrackersActivity.this),
                            getString(R.string.back),
                            null
                    );
                }

            }
        }
    };

    Handler handler = new Handler();
    /**
     * Redraws rows every 5000 ms without touching the database. Clearing every pending callback on
     * this handler before reposting keeps at most one refresh queued.
     */
    Runnable refreshTask = new Runnable() {
        public void run() {
            trackerAdapter.notifyDataSetChanged();
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView) findViewById(R.id.trackers_list);
        trackers = new ArrayList<TrackerInfo>();
        trackerAdapter = new TrackerListAdapter(this, R.layout.single_item, trackers);
        listView.setAdapter(trackerAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In selection mode a tap toggles the row's selection. Otherwise, a tracker is
                // shown on the map only when the feature is enabled and the tracker has a known
                // position.
                if (trackerAdapter.getSelectionManager().isSelectionMode() == true) {
                    trackerAdapter.getSelectionManager().toggleItem(Integer.valueOf(position));
                    trackerAdapter.notifyDataSetChanged();
                } else {
                    if (CorePreferences.isTrackersEnabled(TrackersActivity.this) == true) {
                        TrackerInfo trackerInfo = trackerAdapter.getItemAt(position);
                        if (trackerInfo.position != null) {
                            MapManager.selectTrack(TrackersActivity.this, trackerInfo);
                        }
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A long press enters selection mode with the pressed row already selected.
                // Returning true consumes the press, so no item click follows.
                trackerAdapter.getSelectionManager().setSelectionMode(true);
                trackerAdapter.getSelectionManager().setItemSelected(position, true);
                trackerAdapter.notifyDataSetChanged();
                return true;
            }
        });

        // The receiver is registered here and unregistered in onDestroy, so it also receives
        // broadcasts while the activity is in the background.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_sync_succeeded");
        intentFilter.addAction("karttaselain_backend_request_complete");
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);
        final Switch trackersEnabledSwitch = (Switch) findViewById(R.id.trackersEnabledSwitch);
        trackersEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Turning the switch on while the feature is locked shows the lock dialog and
                // forces the setting off. setChecked(false) runs this listener again with false,
                // which then sets the disabled text.
                if (isChecked == true && FeatureLockDialog.showIfFeatureLocked(TrackersActivity.this, getSupportFragmentManager(), FeatureLockDialog.FeatureContext.Trackers) == true) {
                    // Revert.
                    trackersEnabledSwitch.setChecked(false);
                    CorePreferences.setTrackersEnabled(TrackersActivity.this, false);
                } else {
                    // Update tracker setting.
                    CorePreferences.setTrackersEnabled(TrackersActivity.this, isChecked);
                    if (isChecked == true) {
                        trackersEnabledSwitch.setText(R.string.tracker_location_enabled);
                    } else {
                        trackersEnabledSwitch.setText(R.string.tracker_location_disabled);
                    }

                    // Update adapter.
                    trackerAdapter.notifyDataSetChanged();
                }
            }
        });
        // The listener is attached before this call, so restoring a stored "on" state runs it,
        // including the feature lock check. The text is set again below in either case.
        trackersEnabledSwitch.setChecked(CorePreferences.isTrackersEnabled(TrackersActivity.this));
        if (trackersEnabledSwitch.isChecked() == true) {
            trackersEnabledSwitch.setText(R.string.tracker_location_enabled);
        } else {
            trackersEnabledSwitch.setText(R.string.tracker_location_disabled);
        }

        // The first periodic redraw runs 5 seconds after creation, and the list is loaded straight
        // away.
        handler.postDelayed(refreshTask, 5000);
        refreshTrackers();
    }

    /**
     * Reloads every tracker from the database into the shared list, then shows the empty-list text
     * only when nothing was loaded.
     */
    private void refreshTrackers() {
        trackers.clear();
        SyncDatabase2 syncDatabase2 = SyncDatabase2.getInstance(this);
        trackers.addAll(syncDatabase2.getAllTrackers());
        trackerAdapter.notifyDataSetChanged();
        if (trackers.isEmpty() == true) {
            findViewById(R.id.emptyListTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyListTextView).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trackers_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete and rename are visible only in selection mode. Delete is enabled with at least
        // one row selected, and rename with exactly one. Adding is visible only outside selection
        // mode.
        boolean selectionEnabled = trackerAdapter.getSelectionManager().isSelectionMode();
        MenuItem deleteItemsMenuItem = menu.findItem(R.id.delete_items);
        deleteItemsMenuItem.setVisible(selectionEnabled);
        if (trackerAdapter.getSelectionManager().getSelectedCount() > 0) {
            deleteItemsMenuItem.setEnabled(true);
        } else {
            deleteItemsMenuItem.setEnabled(false);
        }
        MenuItem addAnnotationMenuItem = menu.findItem(R.id.add_tracker);
        addAnnotationMenuItem.setVisible(!selectionEnabled);

        MenuItem renameTrackerMenuItem = menu.findItem(R.id.rename_tracker);
        renameTrackerMenuItem.setVisible(selectionEnabled);
        if (trackerAdapter.getSelectionManager().getSelectedCount() == 1) {
            renameTrackerMenuItem.setEnabled(true);
        } else {
            renameTrackerMenuItem.setEnabled(false);
        }
        MenuItem closeEditingMenuItem = menu.findItem(R.id.close_editing);
        // Editing cannot be started on an empty list, and the item's title flips between starting
        // and ending the edit.
        if (trackers.size()==0){
            closeEditingMenuItem.setEnabled(false);
        }else {
            closeEditingMenuItem.setEnabled(true);
        }
        if (selectionEnabled==true) {
            closeEditingMenuItem.setTitle(R.string.end_edit_button_title_annotations);
        }else {
            closeEditingMenuItem.setTitle(R.string.edit_button_title_annotations);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This item toggles selection mode, redraws the rows so selection state is shown or
        // cleared, and is consumed here.
        if(item.getItemId()==R.id.close_editing) {
            if (trackerAdapter.getSelectionManager().isSelectionMode() == true) {
                trackerAdapter.getSelectionManager().setSelectionMode(false);
            } else {
                trackerAdapter.getSelectionManager().setSelectionMode(true);
            }
            trackerAdapter.notifyDataSetChanged();
            return true;
        }
        if (item.getItemId() == R.id.delete_items) {
            // The selection is captured before the confirmation dialog, and the count shown in the
            // dialog comes from it.
            final Collection<TrackerInfo> selected = trackerAdapter.getSelectionManager().getSelectedItems();
            DialogUtils.showDefaultDeleteConfirmDialog(this, selected.size(), new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteTrackers(selected);
                }
            });

        } else if (item.getItemId() == R.id.add_tracker) {

            // The create screen opens only when the tracker feature is not locked.
            if (FeatureLockDialog.showIfFeatureLocked(this, getSupportFragmentManager(), FeatureLockDialog.FeatureContext.Trackers) == false) {
                Intent intent = new Intent(TrackersActivity.this, TrackerCreateActivity.class);
                TrackersActivity.this.startActivity(intent);
            }
        } else if (item.getItemId() == R.id.rename_tracker) {
            showRenameDialog();
        }     else if (item.getItemId() == android.R.id.home) {
            finish();
            }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The parameter shadows the field. The rows are deleted from the database, selection mode
     * ends, and the list is reloaded, so the deleted rows disappear.
     */
    private void deleteTrackers(Collection<TrackerInfo> trackers) {
        SyncDatabase2 syncDatabase2 = SyncDatabase2.getInstance(this);
        syncDatabase2.deleteTrackers(trackers);
        trackerAdapter.getSelectionManager().setSelectionMode(false);
        refreshTrackers();
    }

    @Override
    public void onDestroy() {
        // Unregister the receiver!
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        // Removing the runnable stops it from reposting itself after the activity is gone.
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }


    private void showRenameDialog() {
        // Takes the first selected tracker. The rename menu item is enabled only when exactly one
        // row is selected.
        final TrackerInfo tracker = ((Set<TrackerInfo>) trackerAdapter.getSelectionManager().getSelectedItems()).iterator().next();
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        ((TextView) view.findViewById(R.id.marker_dialog_title_text)).setText(R.string.rename_tracker);
        view.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE);
        view.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);
        builder.setCustomTitle(view);
        // The dialog cannot be cancelled by tapping outside it or pressing back, so only its
        // buttons close it.
        builder.setCancelable(false);
        final EditText input = new EditText(this);
        builder.setView(input);
        input.setText(tracker.title);
        input.setSelectAllOnFocus(true);

        // Set up the buttons
        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.rename_tracker, null);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();

        // Set the click listener after show() so that the dialog is dismissed only by this listener.
        dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A request is queued only for a non-empty name that differs from the current
                // title, and only then does selection mode end. The dialog closes in every case.
                // The result arrives later through syncReceiver.
                if (TextUtils.isEmpty(input.getText()) == false && tracker.title.equals(input.getText().toString()) == false) {
                    TrackerEditRequest trackerEditRequest = new TrackerEditRequest(input.getText().toString(), tracker.tag);
                    KarttaselainBackendRequestIntentService.enqueueRequest(TrackersActivity.this, "task_rename_tracker", trackerEditRequest);
                    trackerAdapter.getSelectionManager().setSelectionMode(false);

                }

                // Dismiss dialog.
                dialog.dismiss();
            }
        });
    }

    /**
     * These dialog callbacks are empty, so dialogs reporting back to this activity cause no
     * action.
     */
    @Override
    public void onNegativeClick(String title, String message) {

    }

    @Override
    public void onPositiveClick(String title, String message, String listItem) {

    }

    @Override
    public void onCancel2(String title, String message) {

    }

    @Override
    public void onNeutralClick(String title, String message, String listItem) {

    }
}
