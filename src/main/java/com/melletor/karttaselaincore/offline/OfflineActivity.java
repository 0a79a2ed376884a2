/*
 * Lists the stored offline maps and lets the user open a ready map, pause, resume or cancel
 * downloads through dialogs, and select entries to delete or rename. refreshList reloads the
 * shared offlineMaps list from MapStore and redraws the adapter. It runs on resume, on the local
 * "offline_maps_updated" and "offline_maps_deleted" broadcasts, and after each change made here.
 * Dialog buttons come back through the DialogCallback methods keyed by dialog tag, with the entry
 * id as extra1. These set the entry status in MapStore and start or stop
 * OfflineDownloadIntentService, or mark the entry for deletion and enqueue
 * OfflineMapDeleteIntentService. Selection state lives in the adapter's selection manager and
 * decides which menu items are shown.
 */
package com.melletor.karttaselaincore.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.FeatureLockDialog;
import com.melletor.karttaselaincore.utils.NetworkJobService;
import com.melletor.karttaselaincore.utils.NetworkUtils;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements AlertDialogFragment.DialogCallback so that dialogs shown with
 * AlertDialogFragment.showDialog report their button presses to the onPositiveClick,
 * onNeutralClick, onNegativeClick and onCancel2 methods below. Those methods tell dialogs apart
 * only by their tag string.
 */
public class OfflineActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    /**
     * Wraps offlineMaps; its selection manager holds whether selection mode is on and which
     * positions are selected, and both click listeners and the options menu read it.
     */
    OfflineMapAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so refreshList must clear and refill it in
     * place rather than assign a new list, or the adapter would keep showing stale rows.
     */
    List<OfflineMapEntry> offlineMaps;
    /**
     * Captured in onCreateOptionsMenu; onOptionsItemSelected and the rename dialog use it to show
     * or hide the add item directly.
     */
    private Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Register for maps updates message
        IntentFilter intentFilter = new IntentFilter();
        // Only these two actions reach updateReceiver, and each of them triggers refreshList.
        intentFilter.addAction("offline_maps_updated");
        intentFilter.addAction("offline_maps_deleted");
        // Registered here and unregistered in onDestroy, so updates keep refreshing the list while
        // the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);


        setContentView(R.layout.activity_offline);



        // The up arrow arrives in onOptionsItemSelected as android.R.id.home and simply finishes
        // the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView list = (ListView)findViewById(R.id.offline_list);
        offlineMaps = new ArrayList<OfflineMapEntry>();
        // The adapter reads offlineMaps directly, so rows appear only after refreshList fills the
        // list in onResume.
        adapter = new OfflineMapAdapter<>(this, R.layout.single_item,offlineMaps);
        list.setAdapter(adapter);


        // In selection mode a tap toggles the row; otherwise the entry's status string picks which
        // dialog or action follows, and statuses not matched by any branch do nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            final OfflineMapEntry entry = (OfflineMapEntry) adapter.getItem(position);
                            // Rows that are pending deletion or downloading cannot be toggled, but
                            // the list is still redrawn either way.
                            if(adapter.getSelectionManager().isSelectionMode()){
                                if(!"pending_delete".equals(entry.status)&& !"downloading".equals(entry.status)){
                                    adapter.getSelectionManager().toggleItem(position);
                                }
                                adapter.notifyDataSetChanged();
                            }else {
                                // When the feature is locked, showIfFeatureLocked shows its own
                                // dialog and returns true; this branch is intentionally empty, so
                                // no download dialog is shown on top of it.
                                if(FeatureLockDialog.showIfFeatureLocked(OfflineActivity.this, getSupportFragmentManager(), FeatureLockDialog.FeatureContext.OfflineMaps)){

                                } else if(!NetworkJobService.isNetworkConnected(OfflineActivity.this) &&
                                        !"downloading".equals(entry.status) && !"ready".equals(entry.status)){

                                    // Reached when NetworkJobService reports no connection and the
                                    // entry is neither downloading nor ready; only an OK button is
                                    // offered, and no callback here handles the
                                    // "dialog_no_network" tag. Ready maps skip this branch so they
                                    // can still be opened offline.
                                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_no_network", entry.id,
                                            getString(R.string.title_dialog_offline_download),
                                            null,
                                            getString(R.string.offline_download_no_network),
                                            getString(R.string.ok),
                                            null,null,
                                            null,
                                            false, true);

                                } else  if("downloading".equals(entry.status)){
                                    // For a running download the positive button pauses it (see
                                    // onPositiveClick) and the neutral button cancels and deletes
                                    // it (see onNeutralClick).
                                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cancel_pause_download", entry.id,
                                            getString(R.string.title_dialog_offline_download),
                                            null,
                                            getString(R.string.downloading_offline_confirm_cancel_pause),
                                            getString(R.string.pause_download),
                                            getString(R.string.back),
                                            getString(R.string.cancel_download),
                                            null,
                                            false, true);
                                } else if("paused".equals(entry.status) || "no_valid_quota".equals(entry.status)){
                                    // Paused and quota-less entries both use this branch. If the
                                    // entry may not download without Wi-Fi and NetworkUtils
                                    // reports no connection, the user is asked to allow it;
                                    // confirming sets allowDownloadWithoutWifi in onPositiveClick.
                                    // Otherwise a plain continue dialog is shown.
                                    if(!entry.allowDownloadWithoutWifi && !NetworkUtils.isNetworkConnected(OfflineActivity.this)){
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download_no_wifi", entry.id,
                                                getString(R.string.title_dialog_offline_download),
                                                null,
                                                getString(R.string.continue_download_no_wifi),
                                                getString(R.string.download_without_wifi),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    } else {
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download", entry.id,
                                                getString(R.string.title_dialog_offline_download),
                                                null,
                                                getString(R.string.download_paused_continue),
                                                getString(R.string.continue_download),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    }

                                } else if("paused_no_wifi".equals(entry.status)){
                                    // Same two-way choice as the paused case; only the message
                                    // differs, and the positive button is labelled retry but still
                                    // resumes through the "dialog_continue_download" tag.
                                    if(!entry.allowDownloadWithoutWifi && !NetworkUtils.isNetworkConnected(OfflineActivity.this)){
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download_no_wifi", entry.id,
                                                getString(R.string.title_dialog_offline_download),
                                                null,
                                                getString(R.string.continue_download_no_wifi),
                                                getString(R.string.download_without_wifi),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    } else {
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download", entry.id,
                                                getString(R.string.title_dialog_offline_download),
                                                null,
                                                getString(R.string.download_paused_no_wifi_continue),
                                                getString(R.string.retry),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    }

                                } else if("paused_no_network".equals(entry.status)){
                                    // Same pattern for a download paused by lost network, with its
                                    // own message text.
                                    if(!entry.allowDownloadWithoutWifi && !NetworkUtils.isNetworkConnected(OfflineActivity.this)){
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download_no_wifi", entry.id,
                                                getString(R.string.title_dialog_offline_download),
                                                null,
                                                getString(R.string.continue_download_no_wifi),
                                                getString(R.string.download_without_wifi),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    } else {
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download", entry.id,
                                                getString(R.string.title_dialog_offline_download),
                                                null,
                                                getString(R.string.download_paused_no_network_continue),
                                                getString(R.string.continue_download),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    }

                                } else if("failed_network_error".equals(entry.status)){
                                    // Failed downloads use the continue title instead of the plain
                                    // download title; the tags and button actions are the same as
                                    // for paused entries.
                                    if(!entry.allowDownloadWithoutWifi && !NetworkUtils.isNetworkConnected(OfflineActivity.this)){
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download_no_wifi", entry.id,
                                                getString(R.string.title_dialog_continue_offline_download),
                                                null,
                                                getString(R.string.continue_download_no_wifi),
                                                getString(R.string.download_without_wifi),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    } else {
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download", entry.id,
                                                getString(R.string.title_dialog_continue_offline_download),
                                                null,
                                                getString(R.string.download_failed_network_continue),
                                                getString(R.string.continue_download),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    }

                                } else if("failed_writing_file".equals(entry.status)){
                                    // A file-writing failure is offered the same resume and cancel
                                    // choices, with its own message.
                                    if(!entry.allowDownloadWithoutWifi && !NetworkUtils.isNetworkConnected(OfflineActivity.this)){
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download_no_wifi", entry.id,
                                                getString(R.string.title_dialog_continue_offline_download),
                                                null,
                                                getString(R.string.continue_download_no_wifi),
                                                getString(R.string.download_without_wifi),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    } else {
                                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_continue_download", entry.id,
                                                getString(R.string.title_dialog_continue_offline_download),
                                                null,
                                                getString(R.string.download_failed_writing_file_continue),
                                                getString(R.string.continue_download),
                                                getString(R.string.back),
                                                getString(R.string.cancel_download),
                                                null,
                                                false, true);
                                    }

                                } else if("ready".equals(entry.status)) {
                                    // A ready map is opened only if its tile file exists: the
                                    // entry id is stored as the offline map preview and the
                                    // activity finishes. If the file is missing, the tap does
                                    // nothing.
                                    File mapFile = StorageFolders.getTileFile(OfflineActivity.this, entry.id);
                                    if (mapFile.exists()){
                                        CorePreferences.setOfflineMapPreview(OfflineActivity.this, entry.id);

                                        finish();

                                    }

                                }

                            }
                        }
                    });



        // A long press starts selection mode with the pressed row already selected, unless the
        // entry is downloading.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                final OfflineMapEntry entry = (OfflineMapEntry) adapter.getItem(position);
                if(!entry.status.equals("downloading")){
                    adapter.getSelectionManager().setSelectionMode(true);
                    adapter.getSelectionManager().setItemSelected(position, true);
                    adapter.notifyDataSetChanged();
                }else {
                    // Returning false reports the long press as not consumed, so selection mode is
                    // not entered for a downloading entry.
                    return false;
                }
                return true;

            }
        });


        // Opens the feature dialog unconditionally; refreshList hides this button while the
        // subscription is valid.
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureLockDialog.showFeatureDialog(getSupportFragmentManager(), FeatureLockDialog.FeatureContext.OfflineMaps);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the screen was away, for example a
        // map finished or deleted in the background.
        refreshList();

        // Asked on every resume, after the list has been reloaded.
        OfflineDownloadIntentService.startDownloadService(this);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already admits only these two actions; both lead to the same full reload.
            if (intent.getAction().equals("offline_maps_updated") || intent.getAction().equals("offline_maps_deleted")) {
                refreshList();
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Unregisters before calling super so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

        /**
         * Rebuilds the whole list from MapStore, then updates the login button and the empty-list
         * view to match; it is called from many places, so it must stay cheap and free of side
         * effects on selection.
         */
        private void refreshList() {
        offlineMaps.clear();
        // Clearing first and then adding all entries means entries deleted from the store
        // disappear and no row is duplicated.
        offlineMaps.addAll(MapStore.getInstance(this).getOfflineMaps(null, null));
        adapter.notifyDataSetChanged();

        // The login button is shown only while CorePreferences reports no valid subscription.
        if (CorePreferences.isSubscriptionValid(this)){
            findViewById(R.id.login_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);

        }

        LinearLayout emptyContent = (LinearLayout) findViewById(R.id.emptyListContent);
        TextView desc = (TextView) findViewById(R.id.emptyListTextView);

        // The empty hint is HTML-formatted text and is shown only when the reloaded list has no
        // entries.
        if (offlineMaps.isEmpty()) {
            desc.setText(Html.fromHtml(getString(R.string.empty_offline_map_list_info)));
            emptyContent.setVisibility(View.VISIBLE);
        } else {
            emptyContent.setVisibility(View.GONE);
        }

        // The listener is set again on every refresh, replacing the previous one; tapping the
        // empty hint starts map creation exactly like the add menu item.
        emptyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!FeatureLockDialog.showIfFeatureLocked(OfflineActivity.this, getSupportFragmentManager(), FeatureLockDialog.FeatureContext.OfflineMaps)){
                    // Creating a new map is refused while MapStore reports pending maps, and an
                    // informational dialog is shown instead.
                    if(MapStore.getInstance(OfflineActivity.this).hasPendingMaps()){
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cant_create_offline_maps_pending", getString(R.string.cant_create_new_offline_maps_pending),
                                getString(R.string.ok), null );
                        return;
                    }
                    // These three preferences switch the map screen into creation mode with
                    // location tracking off and the guide not yet shown; finish then hands control
                    // back to that screen.
                    CorePreferences.setTrackLocationEnabled(OfflineActivity.this, false);
                    CorePreferences.setCreatingOfflineMap(OfflineActivity.this, true);
                    CorePreferences.setCreatingOfflineMapGuideShown(OfflineActivity.this, false);
                    finish();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_menu, menu);
        // Kept so onOptionsItemSelected can change the add item without waiting for a menu
        // rebuild.
        optionsMenu = menu;

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item states follow the selection count. In selection mode with 0 selected, delete and
        // rename are visible but disabled; with 1 both are enabled; with 2 only delete is enabled.
        // Outside selection mode only add is visible.
        boolean hasSelection = adapter.getSelectionManager().isSelectionMode();

        MenuItem deleteTrackItem = menu.findItem(R.id.delete_items);
        deleteTrackItem.setVisible(hasSelection);
        if(adapter.getSelectionManager().getSelectedCount() > 0){
            deleteTrackItem.setEnabled(true);
        }else{
            deleteTrackItem.setEnabled(false);
        }

        MenuItem addOfflineMap = menu.findItem(R.id.add_offline_map);
        addOfflineMap.setVisible(!hasSelection);

        MenuItem menuItemOfflineMap = menu.findItem(R.id.rename_offline_map);
        menuItemOfflineMap.setVisible(hasSelection);
        if(adapter.getSelectionManager().getSelectedCount() == 1){
            menuItemOfflineMap.setEnabled(true);
        }else{
            menuItemOfflineMap.setEnabled(false);
        }

        MenuItem editButton = menu.findItem(R.id.close_editing);
        // The edit toggle is disabled when there are no maps, and its title switches between start
        // and end editing depending on selection mode.
        if(offlineMaps.size() == 0){
            editButton.setEnabled(false);
        }else{
            editButton.setEnabled(true);
        }
        if(hasSelection){

            editButton.setTitle(R.string.end_edit_button_title_annotations);
        }else{

            editButton.setTitle(R.string.edit_button_title_annotations);
        }


        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Looked up before the branches because both the edit toggle and delete change the add
        // item's visibility.
        MenuItem menuItem =  (MenuItem)optionsMenu.findItem(R.id.add_offline_map);

        int id = item.getItemId();
        // The edit item toggles selection mode; the add item is hidden while selecting and shown
        // again when selection ends.
        if(id == R.id.close_editing){
            if(adapter.getSelectionManager().isSelectionMode()){
                adapter.getSelectionManager().setSelectionMode(false);
                menuItem.setVisible(true);
            } else {
                adapter.getSelectionManager().setSelectionMode(true);
                menuItem.setVisible(false);
            }
            adapter.notifyDataSetChanged();
            return true;
        } else if (id == R.id.delete_items) {
            // Captured as final so the confirm callback, which runs later, deletes exactly these
            // entries.
            final Collection<OfflineMapEntry> selected = adapter.getSelectionManager().getSelectedItems();

            boolean hasDownloadingItem = false;

            // A single downloading entry blocks the whole delete; the user must pause or cancel it
            // first.
            for (OfflineMapEntry entry : selected) {
                if(entry.status.equals("downloading")){
                    hasDownloadingItem = true;
                    break;
                }
            }

            if(hasDownloadingItem){
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cant_delete_downloading_offline_map",
                        getString(R.string.cant_delete_downloading_offline_map),
                        getString(R.string.ok),
                        null);
            } else {
                // Nothing is deleted yet; deleteOfflineMaps runs only if the user confirms, with
                // the selection size shown in the dialog.
                DialogUtils.showDefaultDeleteConfirmDialog(this, selected.size(),new DialogUtils.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteOfflineMaps(selected);
                    }
                });
            }

            // Selection mode ends as soon as the dialog is shown, whether the delete is blocked,
            // confirmed or dismissed.
            adapter.getSelectionManager().setSelectionMode(false);
            menuItem.setVisible(true);
        } else if(id == R.id.add_offline_map){

            // Same locked-feature and pending-map checks as the empty-list tap; if the feature is
            // locked, nothing else happens.
            if(!FeatureLockDialog.showIfFeatureLocked(this, getSupportFragmentManager(), FeatureLockDialog.FeatureContext.OfflineMaps)){
                if(MapStore.getInstance(OfflineActivity.this).hasPendingMaps()){
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cant_create_offline_maps_pending", getString(R.string.cant_create_new_offline_maps_pending),
                            getString(R.string.ok), null );
                    // Returns early so map-creation mode is not entered while pending maps exist.
                    return super.onOptionsItemSelected(item);
                }
                CorePreferences.setTrackLocationEnabled(OfflineActivity.this, false);
                CorePreferences.setCreatingOfflineMap(OfflineActivity.this, true);
                CorePreferences.setCreatingOfflineMapGuideShown(OfflineActivity.this, false);
                finish();
            }

        }else if(id == R.id.rename_offline_map){
            // The rename item is enabled only when exactly one entry is selected, which
            // renameOfflineMap relies on.
            renameOfflineMap();
        }
        else if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Entries are first marked for deletion in the store and the list refreshed to show that
     * state; the actual removal is then left to the delete service enqueued afterwards.
     */
    private void deleteOfflineMaps(Collection<OfflineMapEntry> maps) {
        MapStore.getInstance(this).markOfflineMapsForDelete(maps);
        adapter.getSelectionManager().setSelectionMode(false);
        refreshList();
        OfflineMapDeleteIntentService.enqueueDelete(this);
    }

    private void renameOfflineMap() {
        // Takes the first selected entry; with the menu rule above this is the only selected one.
        final OfflineMapEntry entry = (OfflineMapEntry) adapter.getSelectionManager().getSelectedItems().iterator().next();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.marker_dialog_title_text);
        titleTextView.setText(R.string.rename_tracker);
        titleView.findViewById(R.id.marker_dialog_subtitle_text).setVisibility(View.GONE);
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);
        builder.setCustomTitle(titleView);
        builder.setCancelable(false);

        // Prefilled with the current name, with the cursor placed after its last character.
        final EditText input = new EditText(this);
        builder.setView(input);
        input.setText(entry.name);
        input.setSelection(entry.name.length());

        builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        // The positive button gets its listener after show() so the dialog is closed from there
        builder.setPositiveButton(R.string.rename_tracker, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only after show(); setting this listener means the dialog
        // no longer closes by itself, so it calls dismiss at the end.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty input leaves the name unchanged; a non-empty one is saved, the list is
                // reloaded, selection mode ends and the add item reappears.
                if (!TextUtils.isEmpty(input.getText()) && !input.getText().equals(entry.name)) {
                    entry.name = input.getText().toString();
                    MapStore.getInstance(OfflineActivity.this).updateOfflineMap(entry);
                    refreshList();
                    adapter.getSelectionManager().setSelectionMode(false);
                    MenuItem menuItem = (MenuItem)optionsMenu.findItem(R.id.add_offline_map);
                    menuItem.setVisible(true);
                }
                // The dialog closes in every case, whether or not the name was changed.
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onPositiveClick(String dialogTag, String extra1, String extra2) {
        if(dialogTag.equals("dialog_continue_download_no_wifi")){
            OfflineMapEntry entry = MapStore.getInstance(this).getOfflineMap(extra1);
            // Allowing download without Wi-Fi is stored on the entry, so later dialogs for this
            // entry skip the Wi-Fi question.
            entry.allowDownloadWithoutWifi = true;
            // The status is saved as downloading before the service is started, and the list is
            // refreshed in between.
            entry.status = "downloading";
            MapStore.getInstance(this).updateOfflineMap(entry);
            refreshList();
            OfflineDownloadIntentService.startDownloadService(this);
        }else if(dialogTag.equals("dialog_continue_download")){
            OfflineMapEntry entry = MapStore.getInstance(this).getOfflineMap(extra1);
            entry.status = "downloading";
            MapStore.getInstance(this).updateOfflineMap(entry);
            refreshList();
            OfflineDownloadIntentService.startDownloadService(this);
        } else if (dialogTag.equals("dialog_cancel_pause_download")) {
            // The service is stopped and the tile executor reset before the entry is saved as
            // paused.
            OfflineDownloadIntentService.stopDownloadService(this);
            TileTaskPool.resetExecutor();
            OfflineMapEntry entry = MapStore.getInstance(this).getOfflineMap(extra1);
            entry.status = "paused";
            MapStore.getInstance(this).updateOfflineMap(entry);
            refreshList();
        }else if(dialogTag.equals("dialog_cancel_prepare")) {
            // The service is stopped and the executor reset, and then the entry goes through the
            // same mark-then-enqueue delete as deleteOfflineMaps.
            OfflineDownloadIntentService.stopDownloadService(this);
            TileTaskPool.resetExecutor();
            final OfflineMapEntry entry = MapStore.getInstance(this).getOfflineMap(extra1);
            // An anonymous ArrayList subclass built with an instance initializer, holding just
            // this one entry.
            MapStore.getInstance(this).markOfflineMapsForDelete(new ArrayList<OfflineMapEntry>() {
                {
                    add(entry);
                }
            });
            refreshList();
            OfflineMapDeleteIntentService.enqueueDelete(this);
        }
    }

    @Override
    public void onNegativeClick(String dialogTag, String extra1) {

    }

    @Override
    public void onCancel2(String dialogTag, String extra1) {

    }

    @Override
    public void onNeutralClick(String dialogTag, String extra1, String extra2) {
        // The neutral button is the cancel-download button in all three dialogs. It stops the
        // service, resets the executor, marks the entry for deletion, refreshes the list and
        // enqueues the delete service, in that order.
        if (dialogTag.equals("dialog_continue_download_no_wifi") || dialogTag.equals("dialog_continue_download") || dialogTag.equals("dialog_cancel_pause_download")) {
            OfflineDownloadIntentService.stopDownloadService(this);
            TileTaskPool.resetExecutor();
            final OfflineMapEntry entry = MapStore.getInstance(this).getOfflineMap(extra1);
            MapStore.getInstance(this).markOfflineMapsForDelete(new ArrayList<OfflineMapEntry>() {
                {
                    add(entry);
                }
            });
            refreshList();
            OfflineMapDeleteIntentService.enqueueDelete(this);
        }
    }
}
