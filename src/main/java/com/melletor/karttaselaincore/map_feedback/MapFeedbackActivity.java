/*
 * Lists saved map feedback records, lets the user delete pending or sent ones, and starts the
 * upload service. On each reload, records are read from MapStore into three lists. Reloads happen
 * at creation and on local "map_feedbacks_updated" or "map_feedback_created" broadcasts. The full
 * list backs the adapter, while the pending and sent lists decide which delete menu items are
 * enabled. Editing and deleting are refused while the upload service reports uploading. Adding a
 * feedback closes this screen with a preference flag set.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapFeedback;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapFeedbackActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.DialogCallback{


    /**
     * Entry point used by the create form: clears the creating and location-tracking preferences
     * before opening the list. It passes the map id and whether a feedback was just saved, which
     * onResume turns into a one-off dialog.
     */
    public static void openFeedbackScreen(Context context, String mapId, boolean feedbackCreated) {
        CorePreferences.setMapFeedbackCreating(context, false);
        CorePreferences.setTrackLocationEnabled(context, false);
        Intent intent = new Intent(context, MapFeedbackActivity.class);
        intent.putExtra("extra_map_id", mapId);
        intent.putExtra("extra_feedback_created", feedbackCreated);
        context.startActivity(intent);
    }


    /**
     * All three lists are created once in onCreate and afterwards only cleared and refilled;
     * feedbacks is the list handed to the adapter, and pendingFeedbacks and sentFeedbacks drive
     * the enabled state of the delete menu items.
     */
    MapFeedbackAdapter feedbackAdapter;
    List<MapFeedback> feedbacks;
    List<MapFeedback> sentFeedbacks;
    List<MapFeedback> pendingFeedbacks;
    private String mapId;
    /**
     * Kept from onCreateOptionsMenu so the edit toggle in onOptionsItemSelected can reach items
     * other than the one clicked.
     */
    private Menu menu;

    /**
     * Both actions lead to a full reload from the store.
     */
    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contex, Intent intent) {
            if (intent.getAction().equals("map_feedbacks_updated") || intent.getAction().equals("map_feedback_created")) {
                reloadFeedbacks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered for the whole activity lifetime and unregistered in onDestroy, so the lists
        // also refresh while another screen is in front.
        IntentFilter filter = new IntentFilter();
        filter.addAction("map_feedbacks_updated");
        filter.addAction("map_feedback_created");
        LocalBroadcastManager.getInstance(this).registerReceiver(feedbackReceiver, filter);

        // Used only when adding a feedback, to look up the map layer's provider.
        mapId = getIntent().getStringExtra("extra_map_id");
        setContentView(R.layout.activity_map_feedbacks);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView) findViewById(R.id.map_feedbacks_list);
        feedbacks = new ArrayList<>();
        sentFeedbacks = new ArrayList<>();
        pendingFeedbacks = new ArrayList<>();
        feedbackAdapter = new MapFeedbackAdapter(this, R.layout.single_item, feedbacks);
        listView.setAdapter(feedbackAdapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press enters selection mode with the pressed row selected; while an
                // upload runs, only a notice is shown instead. Returning true consumes the press
                // either way.
                if(MapFeedbackUploadService.uploading){
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cant_delete_when_sending",
                            getString(R.string.cant_edit_feedbacks_when_sending),
                            getString(R.string.ok), null);
                } else {
                    feedbackAdapter.getSelectionHelper().setSelectionMode(true);
                    feedbackAdapter.getSelectionHelper().setItemSelected(position, true);
                    feedbackAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        reloadFeedbacks();

        // Started here and again in every onResume, so the first launch starts it twice.
        MapFeedbackUploadService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MapFeedbackUploadService.start(this);
        // The extra is removed after the check, so later resumes of the same intent do not show
        // the dialog again.
        if (getIntent().getBooleanExtra("extra_feedback_created", false)) {
            getIntent().removeExtra("extra_feedback_created");
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_feedback_created",
                    getString(R.string.map_feedback_created),
                    getString(R.string.ok), null);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedbackReceiver);
        super.onDestroy();
    }

    /**
     * Runs three store queries, one with null filters and one each for "pending" and "sent", then
     * refreshes the adapter and toggles the empty-list text based on the first result.
     */
    private void reloadFeedbacks() {
        feedbacks.clear();
        feedbacks.addAll(MapStore.getInstance(this).getMapFeedbacks(null, null));
        pendingFeedbacks.clear();
        pendingFeedbacks.addAll(MapStore.getInstance(this).getMapFeedbacks(new String[]{"pending"}, null));
        sentFeedbacks.clear();
        sentFeedbacks.addAll(MapStore.getInstance(this).getMapFeedbacks(new String[]{"sent"}, null));

        feedbackAdapter.notifyDataSetChanged();
        if (feedbacks.isEmpty()) {
            findViewById(R.id.emptyListTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyListTextView).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_feedbacks_menu, menu);
        this.menu=menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In selection mode the add and contact-details items are hidden.
        boolean inSelectionMode = feedbackAdapter.getSelectionHelper().isSelectionMode();
        menu.findItem(R.id.add_map_feedback).setVisible(!inSelectionMode);
        menu.findItem(R.id.edit_contact_details).setVisible(!inSelectionMode);

        MenuItem unsentItem = menu.findItem(R.id.delete_unsent_items);
        // Each delete item is enabled only when its status list from the last reload is non-empty.
        if(pendingFeedbacks.size()==0) {
            unsentItem.setEnabled(false);
        } else {
            unsentItem.setEnabled(true);
        }

        MenuItem sentItem = menu.findItem(R.id.delete_sent_items);
        if(sentFeedbacks.size()==0) {
            sentItem.setEnabled(false);
        } else {
            sentItem.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.close_editing) {
            // Toggles selection mode and shows add_offline_map only outside it; this uses the menu
            // saved in onCreateOptionsMenu, and this branch is the only one that returns without
            // calling super.
            MenuItem addOfflineMapItem = menu.findItem(R.id.add_offline_map);
            if (feedbackAdapter.getSelectionHelper().isSelectionMode()) {
                feedbackAdapter.getSelectionHelper().setSelectionMode(false);
                addOfflineMapItem.setVisible(true);
            } else {
                feedbackAdapter.getSelectionHelper().setSelectionMode(true);
                addOfflineMapItem.setVisible(false);
            }
            feedbackAdapter.notifyDataSetChanged();
            return true;
        } else if(item.getItemId() == R.id.delete_unsent_items) {
            if(MapFeedbackUploadService.uploading){
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cant_delete_when_sending",
                    getString(R.string.cant_delete_feedbacks_when_sending),
                    getString(R.string.ok), null);
            } else {

                // The pending set is queried fresh at tap time rather than taken from
                // pendingFeedbacks, and captured so the confirm callback deletes exactly the
                // records counted in the dialog.
                final Collection<MapFeedback> toDelete = MapStore.getInstance(this).getMapFeedbacks(new String[]{"pending"}, null);

                DialogUtils.showDefaultDeleteConfirmDialog(this, toDelete.size(),
                        new DialogUtils.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                deleteFeedbacks(toDelete);
                            }
                        });
            }
        } else if(item.getItemId() == R.id.delete_sent_items){
            if(MapFeedbackUploadService.uploading){
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_cant_delete_when_sending",
                        getString(R.string.cant_delete_sent_feedbacks_when_sending),
                        getString(R.string.ok), null);
            } else {
                // Same flow as for pending records, but the dialog uses the single- and multi-item
                // clear texts.
                final Collection<MapFeedback> toDelete = MapStore.getInstance(this).getMapFeedbacks(new String[]{"sent"}, null);

                DialogUtils.showDeleteConfirmDialog(this, toDelete.size(), new DialogUtils.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                deleteFeedbacks(toDelete);
                            }
                        },
                        getString(R.string.clear_single_item_confirm_text),
                        getString(R.string.clear_multiple_items_confirm_text));
            }
        } else if (item.getItemId() == R.id.add_map_feedback) {
            // New feedback is only allowed when the current layer's provider is "MML"; the screen
            // then finishes with the creating flag set, and openFeedbackScreen resets that flag
            // later.
            MapLayer mapLayer = MapLayer.findById(this, mapId);
            if ("MML".equals(mapLayer.provider)) {
                CorePreferences.setMapFeedbackCreating(this, true);
                finish();
            } else {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_provider_not_mml", getString(R.string.map_feedback_provider_not_mml), getString(R.string.ok), null);
            }
        } else if(item.getItemId() == R.id.edit_contact_details){
            // Opens the contact details editor.
            startActivity(new Intent(this, MapFeedbackContactDetailsActivity.class));
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes each record by id with one store call per record, then leaves selection mode and
     * reloads, so the lists, menu states and empty text match the store.
     */
    private void deleteFeedbacks(Collection<MapFeedback> feedbacks) {
        for(MapFeedback feedback : feedbacks){
            MapStore.getInstance(this).deleteMapFeedback(feedback.id);
        }
        feedbackAdapter.getSelectionHelper().setSelectionMode(false);
        reloadFeedbacks();
    }

    /**
     * Dialogs shown here need no response, so these callbacks stay empty.
     */
    @Override
    public void onPositiveClick(String tag, String extraData, String editText) {

    }

    @Override
    public void onNegativeClick(String tag, String extraData) {

    }

    @Override
    public void onCancel2(String tag, String extraData) {

    }

    @Override
    public void onNeutralClick(String tag, String extraData, String editText) {

    }
}
