/*
 * Shows the harvesting work lines of the active worksite for the current resource, lets the user
 * enter corrected volumes, stores each correction as a harvesting receipt and marks the resource's
 * harvesting done. populateList reads the active worksite id and resource id from settings and
 * builds WorkLine items from HarvestingRowBuilder rows, or takes lines restored from saved state,
 * and hands them to a new WorkLineAdapter. The worksite, resource and adapter fields are shared
 * state that populateList resets on every call. A local broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, rebuilds the list when synced data touches this worksite, unless
 * the user is typing or holds unsaved corrections. Marking done runs through a chain of dialogs
 * whose answers come back by tag to onPositiveClick.
 */
package fi.dorvolix.silvalogis.harvesting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.HarvestReceipt;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.CrashLogHandler;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.storages.AddProductActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements DialogCallback so that every AlertDialogFragment shown here reports the user's choice
 * back by its tag, and the follow-up action is chosen in onPositiveClick.
 */
public class HarvestingActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {
    private static final String TAG = "HarvestingActivity";
    /**
     * Set only by populateList, and left null when no worksite is active or its LohkoResource is
     * missing.
     */
    private WorkSite worksite;
    /**
     * Replaced by a new adapter each time populateList has lines to show, and null until the first
     * such build.
     */
    private WorkLineAdapter adapter;
    /**
     * The LohkoResource for the configured resource id on the active worksite. Its done flag
     * decides whether lines stay editable, whether save is enabled and which menu items are
     * active.
     */
    private LohkoResource resource;

    /**
     * Refreshes the list after background sync so that hakkuu statuses stay current. It only ever
     * rebuilds from the database, never from the lines held in memory.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Journal updates carry three id lists: storage amounts, lohkos and harvesting
            // receipts. They are checked in that order, and the first one that ties to the open
            // worksite ends the search.
            if (intent.getAction().equals("broadcast_journal_updated_succeeded")) {
                // Changes in harvesting receipts or affected lohkos / assortments could affect hakkuu statuses in work line list.
                // Refresh the work line list immediately if user has already opened the harvesting screen.

                // Do not refresh the list if user has started typing anything on the list
                if (adapter != null && worksite != null && !adapter.isEditFocused() && !hasUnsavedChanges()) {
                    // Becomes true at the first id that matches worksiteCode, and the later lists
                    // are then not read at all.
                    boolean populate = false;

                    ArrayList<String> storageAmountIds = intent.getStringArrayListExtra("storage_amounts");
                    if (storageAmountIds != null) {
                        for (String storageAmountId : storageAmountIds) {
                            // Storage amount ids are only ids, so each record is loaded and its
                            // pvt is compared with the open worksite code. An id with no record is
                            // skipped.
                            HarvestRecord amount = SyncDatabase.getInstance(context).getStorageAmountById(storageAmountId);
                            // Assortment affects to the currently open worksite?
                            if (amount != null && worksite.worksiteCode.equals(amount.pvt)) {
                                populate = true;
                                break;
                            }
                        }
                    }

                    if (!populate) {
                        ArrayList<String> lohkoIds = intent.getStringArrayListExtra("lohkos");
                        if (lohkoIds != null) {
                            for (String lohkoId : lohkoIds) {
                                // Lohko affects to the currently open worksite?
                                if (worksite.worksiteCode.equals(lohkoId)) {
                                    populate = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!populate) {
                        ArrayList<String> receiptIds = intent.getStringArrayListExtra("harvesting_receipts");
                        if (receiptIds != null) {
                            for (String receiptId : receiptIds) {
                                // Each receipt is loaded so that its pvt can be compared, and a
                                // missing receipt is skipped.
                                HarvestReceipt receipt = SyncDatabase.getInstance(context).getHarvestingReceipt(receiptId);
                                // Harvesting receipt was saved for the currently open worksite? -> hakkuu statuses might be affected
                                if (receipt != null && worksite.worksiteCode.equals(receipt.pvt)) {
                                    populate = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (populate) {
                        // Passing null makes populateList build fresh lines from the database
                        // instead of reusing the current ones.
                        populateList(null);
                    }
                }
            }
            else if (intent.getAction().equals("broadcast_measurement_file_sent")) {
                // Measurement files have been uploaded -> Refresh list to update status texts
                // unless the user is typing or has unsaved corrections
                if (adapter == null || (!adapter.isEditFocused() && !hasUnsavedChanges())) {
                    populateList(null);
                }
            }
        }
    };

    /**
     * Builds the list from the database when lines is null, or shows the given lines as they are,
     * for example after a restore. The scroll position is kept across the rebuild.
     */
    private void populateList(ArrayList<WorkLine> lines) {
        int index = 0;
        int top = 0;

        RecyclerView listView = (RecyclerView) findViewById(android.R.id.list);
        LinearLayoutManager lm = (LinearLayoutManager) listView.getLayoutManager();
        if (lm != null) {
            // Records the first visible item and its pixel offset from the padded top. For
            // example, item 5 scrolled 20 px above the padding gives index 5 and top -20, and the
            // call at the end restores exactly that view.
            index = lm.findFirstVisibleItemPosition();
            View v = lm.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop() - lm.getPaddingTop());
        }

        // A new layout manager is installed on every call, which resets scrolling. That is why the
        // position is captured above and re-applied at the end.
        listView.setLayoutManager(new LinearLayoutManager(this));

        // Make sure focus is not left on some edit field when list is repopulated
        View focusView = getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
        }

        Button btnWorksiteReady = (Button) findViewById(R.id.button_worksite_ready);
        Button btnSave = (Button) findViewById(R.id.button_save);

        String lohkoCode = AppSettings.getActiveWorksiteId(this);
        int resourceCode = AppSettings.getResourceId(this);

        // Cleared first so that a missing active worksite leaves both fields null. The receiver
        // and the menu test these fields for null.
        worksite = null;
        resource = null;
        if (lohkoCode != null) {
            worksite = SyncDatabase.getInstance(this).getLohko(lohkoCode);
            resource = SyncDatabase.getInstance(this).getLohkoResource(resourceCode, lohkoCode);
        }

        // Without both the worksite and its resource nothing can be edited, so the list and header
        // are hidden and both buttons disabled. The error is logged only when the worksite exists
        // but its resource does not.
        if (worksite == null || resource == null) {
            if (worksite != null) {
                Log.e(TAG, "LohkoResource not found.");
            }

            listView.setVisibility(View.GONE);
            showStatusText(getString(R.string.no_worksite_selected));
            ((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);

            btnSave.setEnabled(false);
            btnWorksiteReady.setEnabled(false);
            btnWorksiteReady.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_disabled, 0, 0, 0);
        }
        else {
           showStatusText(null);
           listView.setVisibility(View.VISIBLE);
           ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);
           // finish() only schedules the close, so the rest of this method still runs against the
           // inactive worksite.
           if (!worksite.isActiveFor(this)) finish();

            if (lines != null) {
                // The editable flag passed to the adapter is the inverse of resource.done, so a
                // finished resource shows read-only lines.
                adapter = new WorkLineAdapter(this, lines, "Ei nimitietoa", !resource.done);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                List<HarvestingRowBuilder.HarvestingRow> rows = HarvestingRowBuilder.getHarvestingRows(this, lohkoCode);

                // A worksite with no rows gets the same hidden-list, disabled-button state as
                // having no worksite, but with its own message.
                if (rows.size() < 1) {
                    listView.setVisibility(View.GONE);
                    showStatusText(getString(R.string.no_work_lines));
                    ((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);

                    btnSave.setEnabled(false);
                    btnWorksiteReady.setEnabled(false);
                    btnWorksiteReady.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_disabled, 0, 0, 0);
                } else {
                    ArrayList<WorkLine> items = new ArrayList<>();
                    for (HarvestingRowBuilder.HarvestingRow row : rows) {
                        WorkLine item = new WorkLine();

                        String code = row.tCode;
                        String extraCode = row.species;

                        item.code = code;
                        item.extraCode = extraCode;
                        item.isNew = true;
                        item.title = row.displayName;

                        // Each row has four volume columns, indexed 0 to 3, matching the four
                        // volume headers set in showVolumeHeaders.
                        for (int i = 0; i < 4; i++) {
                            HarvestRecord amount = row.getStorage(i);
                            if (amount != null) {
                                // A code mismatch between the storage record and the row is only
                                // reported to the crash log. The item keeps the row's codes.
                                if (!TextUtils.equals(amount.tKoodi, item.code)) CrashLogHandler.sendSentryLog(this, "TKoodi mismatch in HarvestingActivity");
                                if (!TextUtils.equals(amount.tsop, item.extraCode)) CrashLogHandler.sendSentryLog(this, "TSop mismatch in HarvestingActivity");
                                // setKey runs for every column that has a storage record, so the
                                // varasto of the last such column is the one the line keeps.
                                item.putIndex(i, amount.rivi);
                                item.setKey(amount.varasto);
                            }

                            BigDecimal planned = row.getTotal(i);
                            // A column without a planned total simply gets no planned volume,
                            // rather than zero.
                            if (planned != null) item.putPlannedVolume(i, planned);

                            // totalVolumes holds the remaining volume, while putVolume below holds
                            // the already harvested actual volume. Both are computed for this
                            // lohko and resource code.
                            item.totalVolumes.put(i, row.getRemainder(this, lohkoCode, i, Integer.valueOf(resource.resourceCode)));
                            item.putVolume(i, row.getActualVolume(this, lohkoCode, i, Integer.valueOf(resource.resourceCode)));

                            // The same row value is written on every pass, so a row with remarks
                            // becomes a fully read-only line.
                            item.isReadOnly = row.hasRemarks;
                        }

                        items.add(item);
                    }

                    adapter = new WorkLineAdapter(this, items, "Ei nimitietoa", !resource.done);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

            // Show or hide the worksite ready button and save button
            int userLevel = AppSettings.getUserLevel(this);
            // Save and ready are hidden for everyone except user level 1 or users allowed to edit
            // harvesting.
            if (userLevel != 1 && !AppSettings.canEditHarvesting(this)) {
                btnSave.setVisibility(View.GONE);
                btnWorksiteReady.setVisibility(View.GONE);
            } else {
                // For a finished resource, save is disabled, the ready button is hidden and the
                // status shows the done time, for example "05.03.2020 14:07:30" with the pattern
                // dd.MM.yyyy HH:mm:ss.
                if (resource.done) {
                    btnSave.setEnabled(false);
                    btnWorksiteReady.setVisibility(View.GONE);

                    SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                    showStatusText(String.format(getString(R.string.lohko_resource_marked_done), df.format(resource.workDoneAt)));
                }
                else if (!isEditingAllowed()) {
                    // Once measurement files have been synced, only a notice is shown here. The
                    // buttons keep their state.
                    showStatusText(getString(R.string.measurement_files_uploaded_editing_not_allowed));
                }
                else {
                    showStatusText(null);
                }
            }
        }

        // The layout manager is read again because the one captured at the start was replaced
        // above.
        lm = (LinearLayoutManager) listView.getLayoutManager();
        lm.scrollToPositionWithOffset(index, top);
    }

    /**
     * Hakkuu lines may be edited only while no measurement files have been sent for this resource
     */
    private boolean isEditingAllowed() {
        // Reads worksite and resource without null checks. Its only caller runs it after both have
        // been confirmed non-null.
        return !SyncDatabase.getInstance(HarvestingActivity.this).hasHarvestingSyncedToLohko(worksite.worksiteCode, resource.resourceCode);
    }

    /**
     * Whatever activity returns, and with whatever result code, the list is rebuilt from the
     * database so that products added or receipts changed elsewhere appear.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        populateList(null);
    }

    /**
     * Shows the given status text, or hides the status text view when the text is null
     */
    private void showStatusText(String text) {
        TextView statusMessage = (TextView) findViewById(R.id.harvesting_status_text);
        if (text == null) {
            statusMessage.setVisibility(View.GONE);
        } else {
            statusMessage.setVisibility(View.VISIBLE);
            statusMessage.setText(text);
        }
    }

    /**
     * Entry point for other screens. Until the initial sync has finished, the database may be
     * incomplete, so a message dialog is shown instead of starting the activity.
     */
    public static void open(final Context context) {
        if (!CorePreferences.isInitialSyncDone(context)) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_database_loading));
        }
        else {
            Intent intent = new Intent(context, HarvestingActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is intercepted only while the resource is still open and some line holds
            // corrections. A yes answer to the dialog comes back as "confirm_exit_without_saving"
            // and finishes the activity.
            if (resource != null && !resource.done && hasUnsavedChanges()) {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_exit_without_saving", getString(R.string.confirm_exit_without_saving), getString(R.string.yes), getString(R.string.no));
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * True as soon as any line reports corrections, and false when no adapter exists yet.
     */
    private boolean hasUnsavedChanges() {
        if (adapter != null) {
            for (WorkLine line : adapter.getLines()) {
                if (line.hasCorrections()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the layout is set so that the screen setting holds for the whole lifetime
        // of the activity.
        AppSettings.applyKeepScreenOn(this);

        setContentView(R.layout.activity_work_lines);

        // This local variable hides the field and is used only for the action bar title. The field
        // itself is filled by populateList later in onCreate.
        WorkSite worksite = SyncDatabase.getInstance(this).getLohko(AppSettings.getActiveWorksiteId(this));

        if (worksite != null) {
            getSupportActionBar().setTitle(worksite.tPiste);
            getSupportActionBar().setSubtitle(worksite.worksiteCode);
        }
        else {
            getSupportActionBar().setTitle("");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The receiver is registered before the first populateList, so updates that arrive while
        // the list is being built are not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_journal_updated_succeeded");
        filter.addAction("broadcast_measurement_file_sent");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);

        Button btnSave = (Button) findViewById(R.id.button_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus makes the focused edit field commit its value, so the loop below
                // reads every correction the user typed.
                View focusView = getCurrentFocus();
                if (focusView != null) {
                    // Make sure edit focus is removed so no edits can be made while data is being stored.
                    // Also make sure all values are committed even if window focus is not lost.
                    InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
                    imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
                    focusView.clearFocus();
                }

                // Resets the adapter's typing flag so that receiver refreshes are no longer held
                // back.
                adapter.setEditFocused(false);

                boolean changesSynced = false;

                // Generate journal entries for modified hakkuu rows
                for (WorkLine line : adapter.getLines()) {
                    for (Integer index : line.getAssortmentIds()) {
                        if (line.isCorrected(index)) {
                            changesSynced = true;

                            // Save modifications into journal
                            HarvestRecord amount = SyncDatabase.getInstance(HarvestingActivity.this).findStorageAmount(worksite.worksiteCode, null, line.extraCode, line.code, index);

                            HarvestReceipt receipt = new HarvestReceipt();
                            receipt.receiptId = UUID.randomUUID().toString();
                            receipt.pvt = worksite.worksiteCode;
                            receipt.resourceId = AppSettings.getResourceId(HarvestingActivity.this);
                            // The lohko resource id is looked up again from the database rather
                            // than taken from the resource field.
                            receipt.lohkoResourceId = SyncDatabase.getInstance(HarvestingActivity.this).getLohkoResource(AppSettings.getResourceId(HarvestingActivity.this), worksite.worksiteCode).id;

                            // How the row is chosen: a storage record with a valid rivi supplies
                            // that rivi, a record without one gives null, and no record at all
                            // falls back to the index stored on the line for that column.
                            if (amount != null) {
                                if (amount.hasValidRivi()) {
                                    receipt.row = amount.rivi;
                                }
                                else {
                                    // Assortment has no Rivi value yet
                                    Log.d(TAG, "Assortment found but has no Rivi value. Setting transport receipt Rivi value to null.");
                                    receipt.row = null;
                                }
                            }
                            else {
                                receipt.row = line.getIndex(index);
                            }

                            receipt.tKoodi = line.code;
                            receipt.tSop = line.extraCode;
                            // The corrected BigDecimal is stored as a double in the receipt.
                            receipt.amount = line.getCorrectedVolume(index).doubleValue();
                            if (amount != null) {
                                receipt.storage = amount.varasto;
                            }
                            else {
                                receipt.storage = line.getKey();
                            }
                            // Each receipt is recorded as a created change, with a new UUID as its
                            // id, the current time as its date and the column index as
                            // actualHtapa.
                            receipt.key = SyncTypes.ChangeType.created.toString();
                            receipt.receiptDate = new Date();
                            receipt.harvestPeriodId = null;
                            receipt.deleted = false;
                            receipt.actualHtapa = index;

                            SyncDatabase.getInstance(HarvestingActivity.this).saveHarvestingReceipt(receipt);

                            // Update worksite work state
                            resource.updateWorkState(HarvestingActivity.this, true, false, SyncDatabase.getInstance(HarvestingActivity.this));
                            SyncDatabase.getInstance(HarvestingActivity.this).triggerSync();

                            // Update corrected volume back into actual volume
                            line.putVolume(index, line.getVolume(index));
                            line.subtitle = adapter.getHarvestingId(); // Update hakkuu ID
                        }
                    }
                    // Runs for every line, including lines with no corrected cell.
                    line.clearCorrections();
                }

                String msg = getString(R.string.work_lines_saved);

                Toast.makeText(HarvestingActivity.this, msg, Toast.LENGTH_SHORT).show();

                // The toast appears on every save, but the "work_lines_data_saved" broadcast is
                // sent only when at least one receipt was written.
                if (changesSynced) {
                    // Notify that work line data has been saved
                    Intent intent = new Intent("work_lines_data_saved");
                    LocalBroadcastManager.getInstance(HarvestingActivity.this).sendBroadcast(intent);
                }

                // Rebuilds from the database so the list shows what was actually stored, including
                // the updated hakkuu statuses.
                populateList(null);
            }
        });

        Button btnWorksiteReady = (Button) findViewById(R.id.button_worksite_ready);
        btnWorksiteReady.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking done is refused while corrections are unsaved, because the done state
                // would not include them.
                if (hasUnsavedChanges()) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info", getString(R.string.unable_to_set_harvesting_done_with_unsaved_changes), getString(R.string.ok), null);
                }
                else {
                    // Show confirmation text only if a route recording is on-going
                    if (CorePreferences.getRecordedRouteLocalId(HarvestingActivity.this) != null) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_stop_route_recording", "Reitin tallennus on lopetettava ennen hakkuiden valmiiksi kuittausta. Lopetetaanko reitin tallennus nyt?", getString(R.string.yes), getString(
                                R.string.no));
                    }
                    else {
                        confirmMarkDone();
                    }
                }
            }
        });

        // Restores lines that onSaveInstanceState stored under "itemsList". The class loader has
        // to be set so that WorkLine parcelables can be unmarshalled, and Arrays.copyOf turns the
        // Parcelable[] into a WorkLine[].
        ArrayList<WorkLine> items = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("itemsList")) {
            savedInstanceState.setClassLoader(WorkLine.class.getClassLoader());
            Parcelable[] parcelableArray = savedInstanceState.getParcelableArray("itemsList");
            WorkLine[] arr = Arrays.copyOf(parcelableArray, parcelableArray.length, WorkLine[].class);
            items = new ArrayList<>(Arrays.asList(arr));
        }

        // A null items value, as on a fresh start, makes populateList build from the database.
        populateList(items);

        // Headers are set once here. They do not depend on the worksite, so populateList leaves
        // them alone.
        showVolumeHeaders();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.harvesting_menu, menu);
        return true;
    }

    /**
     * Runs again after invalidateOptionsMenu, which is how marking done disables add product. The
     * summary only needs a resource to exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem addProductItem = menu.findItem(R.id.menu_item_add_product);
        if (addProductItem != null) {
            addProductItem.setEnabled(resource != null && !resource.done);
        }

        MenuItem harvestingSummaryItem = menu.findItem(R.id.menu_item_harvesting_summary);
        if (harvestingSummaryItem != null) {
            harvestingSummaryItem.setEnabled(resource != null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation uses the same unsaved-changes guard as the back key.
                if (resource != null && !resource.done && hasUnsavedChanges()) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_exit_without_saving", getString(R.string.confirm_exit_without_saving), getString(R.string.yes), getString(R.string.no));
                }
                else {
                    finish();
                }
                return true;

            case R.id.menu_item_harvesting_summary:
                HarvestingSummaryActivity.start(this);
                return true;

            case R.id.menu_item_add_product:
                // Passes the active worksite id from settings, the same id populateList uses.
                AddProductActivity.start(HarvestingActivity.this, AppSettings.getActiveWorksiteId(HarvestingActivity.this), false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcasts reach this activity after it
        // is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (adapter != null) {
            // Saves the lines together with their corrections, so a recreation such as a rotation
            // keeps the typed values. onCreate restores them.
            outState.putParcelableArray("itemsList", adapter.getLines().toArray(new WorkLine[adapter.getItemCount()]));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Dispatches on the dialog tag. The done flow runs confirm_done_1, then confirm_done_2, then
     * updateWorkState with the done flag set, a sync, a list rebuild and a menu refresh.
     */
    @Override
    public void onPositiveClick(String tag, String args1, String args2) {
        if (tag.equals("confirm_exit_without_saving")) {
            finish();
        }
        else if (tag.equals("confirm_refresh_data")) {
            populateList(null);
        }
        else if (tag.equals("confirm_done_1")) {
            // Confirm the work has been done
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_done_2", "Työmaan hakkuu on valmis kuitattavaksi. Kuitataanko valmiiksi?", getString(R.string.yes), getString(R.string.no));
        }
        else if (tag.equals("confirm_done_2")) {
            // Mark the worksite work done
            resource.updateWorkState(this, false, true, SyncDatabase.getInstance(this));
            SyncDatabase.getInstance(this).triggerSync();

            // Update the page
            populateList(null);
            invalidateOptionsMenu();
        }
        else if (tag.equals("confirm_stop_route_recording")) {
            // Stop route recording and then show "confirm done" popup
            RouteRecorder.getInstance().stopRecording(this);
            confirmMarkDone();
        }
    }

    /**
     * A negative answer leaves all state unchanged for every tag.
     */
    @Override
    public void onNegativeClick(String tag, String args) {
    }

    @Override
    public void onNeutralClick(String tag, String args1, String args2) {
    }

    @Override
    public void onCancel2(String tag, String args) {
    }

    /**
     * Commits and hides any open edit field, then opens the first of the two done confirmations.
     * Both the ready button and the route-stop answer lead here.
     */
    private void confirmMarkDone() {
        View focusView = getCurrentFocus();
        if (focusView != null) {
            // Make sure edit focus is removed so no edits can be made while data is being stored.
            // Also make sure all values are committed even if window focus is not lost.
            InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            focusView.clearFocus();
        }

        // Uses the adapter without a null check. Both callers are reached through the ready
        // button, which is disabled when no lines are built.
        adapter.setEditFocused(false);

        AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_done_1", "Aloitetaan hakkuun kuittaus valmiiksi. Ennen kuittausta tarkista" +
                " suoritemäärät työrivilistalta. Oletko valmis jatkamaan kuittausta?", getString(R.string.yes), getString(R.string.no));
    }

    /**
     * The value list is keyed by Double: keys 1.0, 2.0 and 3.0 give the first three header texts,
     * and the fourth header has fixed text.
     */
    private void showVolumeHeaders() {
        Map<Double, ValueList> lei = SyncDatabase.getInstance(this).getValueList(SyncDatabase.LeiTyColumn);

        TextView header1 =  ((TextView) findViewById(R.id.actual_volume_header1));
        header1.setText(lei.get(1.0).selite);

        TextView header2 =  ((TextView) findViewById(R.id.actual_volume_header2));
        header2.setText(lei.get(2.0).selite);

        TextView header3 =  ((TextView) findViewById(R.id.actual_volume_header3));
        header3.setText(lei.get(3.0).selite);

        TextView header4 =  ((TextView) findViewById(R.id.actual_volume_header4));
        header4.setText("Muu hakkuu");
    }

}
