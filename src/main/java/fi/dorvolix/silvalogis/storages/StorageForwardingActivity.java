/*
 * Shows and edits the storage stock of one worksite for the resource picked in the block, and lets
 * the user move amounts between storages before saving or cancelling. onCreate resolves which
 * resource's LohkoResource to use, builds a StorageStockTable over it, and wraps it in a
 * StorageGridView whose callbacks drive the seek bar, the scale buttons and the options menu.
 * Unsaved edits live as an adjustment matrix in the stock table; it is kept across recreation
 * through the saved state bundle. A local broadcast receiver refreshes the view after sync, but
 * defers the refresh while adjustments are pending.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.ConsignmentProduct;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.Machine;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.KarttaselainApplication;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.truck_transportations.TruckTransportationsActivity;
import fi.dorvolix.silvalogis.worksites.WorksiteInfoActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog callback so that confirmation dialogs opened here by tag report back to
 * onPositiveClick and onNegativeClick.
 */
public class StorageForwardingActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {
    View seekBarLayout;
    TextView workDescriptionText;
    LinearLayout scaleLayout;
    protected StorageGridView storageTable;
    /**
     * In-memory stock table that holds the loaded rows plus unsaved adjustments; the grid and the
     * inspection screen both work on this one instance.
     */
    StorageStockTable storageData;
    /**
     * LohkoResource row whose resourceCode selects which resource's data the grid shows; it is
     * replaced on resume and when another forwarder is picked.
     */
    protected LohkoResource block;
    /**
     * Storage code from the launch intent; when non-null it is selected once the grid exists and
     * is passed on to the inspection screen.
     */
    String highlightVkoodi;
    String worksiteId;
    /**
     * Set when a relevant sync arrives while adjustments are unsaved, so the refresh waits until
     * saveChanges runs.
     */
    private boolean pendingSave = false;

    /**
     * Clears the deferred flag, then re-runs the grid search for the current block and updates the
     * info text and scale state, so the grid reloads for the current resource.
     */
    private void refreshAfterSave() {
        pendingSave = false;
        storageTable.setSearchText(block.resourceCode);
        updateInfoText();
        updateScaleState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyKeepScreenOn(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.worksiteId = getIntent().getStringExtra("extra_pvt");
        this.highlightVkoodi = getIntent().getStringExtra("extra_highlight_vkoodi");

        String forwarderRId = null;
        // In machine type 1 the data shown belongs to a chosen type-2 machine of this worksite
        // rather than to the device's own resource.
        if (AppSettings.getMachineType(this) == 1) {
            forwarderRId = AppSettings.getSelectedForwarder(this);
            // A stored forwarder that has no LohkoResource for this worksite is dropped with a
            // message, so the code below falls back to the first listed machine.
            if (forwarderRId != null && SyncDatabase.getInstance(StorageForwardingActivity.this).getLohkoResource(Integer.valueOf(forwarderRId), worksiteId) == null) {
                AppSettings.setSelectedForwarder(this, null);
                DialogUtils.showMessageDialog(StorageForwardingActivity.this, getString(R.string.app_name), getString(R.string.lohko_resource_not_found_for_selected_forwarder));
                forwarderRId = null;
            }
            List<Machine> forwarders = SyncDatabase.getInstance(StorageForwardingActivity.this).getMachines(this.worksiteId, (Integer) 2);
            // Example: no valid stored choice and two type-2 machines listed, so the first one's
            // resourceId is used; with none listed the stored choice is cleared.
            if (!forwarders.isEmpty()) {
                if (forwarderRId == null) {
                    forwarderRId = forwarders.get(0).resourceId;
                }
            } else {
                AppSettings.setSelectedForwarder(this, null);
            }
        }

        // Reached for other machine types, or when type 1 found no forwarder; the device's own
        // resource id is used, converted to a string for the lookup below.
        if (forwarderRId == null) {
            forwarderRId = String.valueOf(AppSettings.getResourceId(this));
        }
        this.block = SyncDatabase.getInstance(this).getLohkoResource(Integer.valueOf(forwarderRId), this.worksiteId);

        createData();
        // savedInstanceState is null on a fresh start, so restoring only happens on recreation.
        if (savedInstanceState != null) {
            restoreChanges(savedInstanceState);
        }
        inflateLayout(savedInstanceState);

        if (highlightVkoodi != null) {
            storageTable.selectStorage(highlightVkoodi);
        }

        WorkSite worksite = SyncDatabase.getInstance(this).getLohko(worksiteId);
        getSupportActionBar().setTitle(worksite.tPiste);
        getSupportActionBar().setSubtitle(worksite.worksiteCode);

        // Registered here and unregistered in onDestroy, so sync updates are received for the
        // whole lifetime of the activity, including while paused.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_sync_succeeded");
        intentFilter.addAction("broadcast_journal_updated_succeeded");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.syncReceiver, intentFilter);
    }

    /**
     * Overridable hook that sets the content view and builds the grid; this version passes no
     * TrailerVolumeTracker.
     */
    protected void inflateLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_storage_forwarding);
        initStorageTable(null, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.syncReceiver);
    }

    /**
     * Every child of the scale layout is routed here. The min and max views pass Integer.MIN_VALUE
     * and Integer.MAX_VALUE as amounts, leaving their handling to StorageGridView.setAmount. The
     * zero view deletes the selection. Any other child's label is parsed as a BigDecimal, so a
     * label of "5" sets 5, while a non-numeric label would throw NumberFormatException.
     */
    protected void applyScaleValue(TextView scaleView) {
        if (scaleView.getId() == R.id.valueChangeMin) {
            this.storageTable.setAmount(new BigDecimal(Integer.MIN_VALUE));
        } else if (scaleView.getId() == R.id.valueChangeMax) {
            this.storageTable.setAmount(new BigDecimal(Integer.MAX_VALUE));
        } else if (scaleView.getId() == R.id.valueChangeZero) {
            this.storageTable.deleteSelected();
        } else {
            this.storageTable.setAmount(new BigDecimal(scaleView.getText().toString()));
        }
        updateScaleState();
    }

    /**
     * Needs block to be set already; the table is keyed by worksite, the device's own resource id
     * and the block's resourceCode.
     */
    protected void createData() {
        int resId = AppSettings.getResourceId(this);
        this.storageData = new StorageStockTable(this, this.worksiteId, SyncDatabase.getInstance(StorageForwardingActivity.this), resId, this.block.resourceCode);

    }

    /**
     * Reads the adjustment matrix written by onSaveInstanceState; a missing entry leaves the fresh
     * table without adjustments.
     */
    protected void restoreChanges(Bundle savedInstanceState) {
        BigDecimal[][] changes = (BigDecimal[][])savedInstanceState.getSerializable("instance_data_changes");
        if (changes != null) {
            this.storageData.setAdjustments(changes);
        }
    }

    /**
     * Restores the grid's own state, so it must run after storageTable is constructed.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            storageTable.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.block = SyncDatabase.getInstance(this).getLohkoResource(Integer.valueOf(this.block.resourceCode), worksiteId);
        storageTable.setSearchText(block.resourceCode);

        updateMachineSelection();
        updateInfoText();
        updateScaleState();
    }

    /**
     * Calls updateMachineSelection before the grid exists, then builds the grid and restores its
     * state. The seek bar and scale views are looked up last, just before updateInfoText, which
     * needs the grid.
     */
    protected void initStorageTable(TrailerVolumeTracker trailerVolumeTracker, Bundle savedInstanceState) {
        updateMachineSelection();

        storageTable = new StorageGridView((TableLayout)findViewById(R.id.storagesTable),
                (TableLayout)findViewById(R.id.totalsTable),
                new StorageGridView.StorageGridCallback() {
                    // Any grid change can alter the selection or the adjustments, so the seek bar
                    // and menu are recomputed.
                    @Override
                    public void onChanged() {
                        updateScaleState();
                    }

                    @Override
                    public void onHeaderClick(int column) {

                    }

                    // Forwarded to the overridable onSelectionCleared hook, which is empty here.
                    @Override
                    public void onDataChanged() {
                        onSelectionCleared();
                    }

                    @Override
                    public void showMessage(String text) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info", text, getString(R.string.ok), null);
                    }
                }, this.storageData, this.block.resourceCode);

        restoreState(savedInstanceState);

        // Each child of the scale layout becomes a scale button; applyScaleValue casts the clicked
        // view to TextView, so every child must be one.
        LinearLayout layout = (LinearLayout) findViewById(R.id.scale_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setOnClickListener(scaleClickListener);
        }

        workDescriptionText = (TextView) findViewById(R.id.workDescriptionText);
        seekBarLayout = findViewById(R.id.seekBarLayout);
        scaleLayout = (LinearLayout) findViewById(R.id.scale_layout);

        updateInfoText();
    }

    /**
     * Builds the status line and enables or disables editing. A done block disables the grid and
     * shows one of three texts: done by another machine (its registration number), done by this
     * resource with a "dd.MM.yyyy HH:mm:ss" time, or done with no time. A non-done block
     * re-enables the grid.
     */
    protected void updateInfoText() {
        String info = null;

        if (block.done) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            // resourceCode is a string while the resource id is numeric, so it is compared with
            // the id's string form, e.g. "123" against 123.
            if (!TextUtils.equals(this.block.resourceCode, String.valueOf(AppSettings.getResourceId(this)))) {
                Machine machine = SyncDatabase.getInstance(this).getMachine(block.resourceCode);
                info = String.format(getString(R.string.lohko_other_resource_marked_done), machine.registrationNumber);
            } else if (block.workDoneAt != null) {
                info = String.format(getString(R.string.lohko_resource_marked_done), sdf.format(block.workDoneAt));
            } else {
                info = getString(R.string.lohko_resource_marked_done_no_date);

            }

            storageTable.setEnabled(false);
        } else {
            storageTable.setEnabled(true);
        }

        // With no rows and no filter applied the grid is hidden, and a fixed message replaces
        // whatever done-text was chosen above.
        if (this.storageData.hasItems() || this.storageData.wasFiltered()) {
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.scrollView).setVisibility(View.GONE);
            info = "Ty\u00f6maalla ei ole varastom\u00e4\u00e4ri\u00e4.";
        }

        TextView textInfo = (TextView)findViewById(R.id.text_info);
        // An empty or null info hides the text view entirely instead of showing a blank line.
        if (TextUtils.isEmpty(info)) {
            textInfo.setVisibility(View.GONE);
        } else {
            textInfo.setVisibility(View.VISIBLE);
            textInfo.setText(info);
        }
    }

    /**
     * Returns silently when the layout has no picker. For type 1 it fills a spinner with the
     * worksite's type-2 machines and selects the stored one. If none is stored but machines exist,
     * it stores block.resourceCode and informs the user. Other machine types hide the picker.
     */
    private void updateMachineSelection() {
        View machineSelectionInfo = findViewById(R.id.machine_selection_layout);
        if (machineSelectionInfo == null) {
            return;
        }
        Integer machineType = AppSettings.getMachineType(this);
        if (machineType.equals(1)) {
            machineSelectionInfo.setVisibility(View.VISIBLE);
            TextView machineSelectionInfoText = (TextView) findViewById(R.id.text_machine_selection_info);
            String selectedForwarder = AppSettings.getSelectedForwarder(this);
            final List<Machine> forwarders = SyncDatabase.getInstance(this).getMachines(worksiteId, 2);
            List<String> registrationNumbers = new ArrayList<>();
            Integer foundIndex = null;
            for (Machine machine : forwarders) {
                // Label is the registration number, plus ", " and the person's name when one is
                // set.
                String name = machine.registrationNumber
                        + (machine.personName == null ? "" : ", " + machine.personName);
                registrationNumbers.add(name);

                // Labels are added in list order, so the list index of the stored machine equals
                // its spinner position.
                if (TextUtils.equals(machine.resourceId, selectedForwarder)) {
                    foundIndex = forwarders.indexOf(machine);
                }
            }

            if (forwarders.isEmpty()) {
                AppSettings.setSelectedForwarder(this, null);
            }

            Spinner spinner = (Spinner) findViewById(R.id.machine_selection_spinner);
            ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, registrationNumbers);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);

            if (forwarders.isEmpty()) {
                machineSelectionInfoText.setText("Olet hakkuukoneroolissa. Ty\u00f6maalla ei ole ajokoneita suoritteiden tekoa varten.");
                spinner.setVisibility(View.GONE);
            } else {
                machineSelectionInfoText.setText("Olet hakkuukoneroolissa. Valitse kone suoritteiden tekoa varten.");
                spinner.setVisibility(View.VISIBLE);
            }

            if (foundIndex != null) {
                spinner.setSelection(foundIndex);
            } else {
                if (!forwarders.isEmpty()) {
                    // Here block.resourceCode is whatever onCreate fell back to, usually the first
                    // machine's resourceId, and it becomes the stored choice.
                    AppSettings.setSelectedForwarder(this, block.resourceCode);
                    DialogUtils.showMessageDialog(this, getString(R.string.title_forwarding_as_harvester), getString(R.string.forwarding_as_harvester_info));
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i maps straight into forwarders because the adapter was filled from
                    // it in the same order; the block is reloaded for that machine and the grid
                    // and info text follow it.
                    Machine selectedMachine = forwarders.get(i);
                    AppSettings.setSelectedForwarder(StorageForwardingActivity.this, selectedMachine.resourceId);
                    block = SyncDatabase.getInstance(StorageForwardingActivity.this).getLohkoResource(Integer.valueOf(selectedMachine.resourceId), worksiteId);
                    storageTable.setSearchText(block.resourceCode);
                    updateInfoText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } else {
            machineSelectionInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Invalidates the menu first so save and cancel track the adjustments. The seek bar and scale
     * are shown only when a cell is selected in MOVE_TO_STORAGE mode, labelled as amount label, "
     * - ", cell title. Every other case hides both layouts.
     */
    protected void updateScaleState() {
        invalidateOptionsMenu();

        if (storageTable.isSelectionMode() && storageTable.getSelectedCell() != null) {
            switch (storageTable.getMode()) {

                case MOVE_TO_STORAGE:
                    showSeekBar(true, true, storageTable.getSelectedCell().getAmountLabel() + " - " + storageTable.getSelectedCell().getTitle());
                    break;
                default:
                    showSeekBar(false, false, null);
                    seekBarLayout.setVisibility(View.GONE);
                    scaleLayout.setVisibility(View.GONE);
                    break;
            }
        } else {

            showSeekBar(false, false, null);
            seekBarLayout.setVisibility(View.GONE);
            scaleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * wasVisible is true exactly when visibility actually changes: hidden to shown in the first
     * branch, shown to hidden in the second. The in and out animations therefore run only on a
     * transition, not on repeated calls.
     */
    protected void showSeekBar(boolean show, boolean showScale, String actionText) {
        boolean wasVisible = false;
        if (show) {
            wasVisible = (seekBarLayout.getVisibility() != View.VISIBLE);
            seekBarLayout.setVisibility(View.VISIBLE);
            if (showScale) {
                scaleLayout.setVisibility(View.VISIBLE);
            } else {
                scaleLayout.setVisibility(View.GONE);
            }

            if (wasVisible) {
                seekBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.seekbar_anim_in));
            }

            workDescriptionText.setText(actionText);
        } else {
            wasVisible = (seekBarLayout.getVisibility() == View.VISIBLE);
            seekBarLayout.setVisibility(View.GONE);
            if (wasVisible) {
                seekBarLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.seekbar_anim_out));
            }
        }
    }


    /**
     * Preferred entry point. It refuses with a dialog before the first sync has completed or when
     * no worksite is selected. Otherwise it starts the activity with the extras onCreate reads; a
     * null storageHighlight means nothing is preselected.
     */
    public static void launch(Context context, String worksiteId, String storageHighlight) {
        if (!CorePreferences.isInitialSyncDone(context)) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_database_loading));
            return;
        }

        if (worksiteId == null) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_worksite_no_selected));
            return;
        }

        Intent intent = new Intent(context, StorageForwardingActivity.class);
        intent.putExtra("extra_pvt", worksiteId);
        intent.putExtra("extra_highlight_vkoodi", storageHighlight);
        context.startActivity(intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.storages_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.menu_item_save);
        MenuItem cancelItem = menu.findItem(R.id.menu_item_cancel);

        MenuItem showAllProductsItem = menu.findItem(R.id.menu_item_show_all_products);
        if (showAllProductsItem != null) {
            showAllProductsItem.setChecked(AppSettings.shouldShowAllAssortmentsInStorageView(this));
        }

        // While there are unsaved changes only save and cancel are shown
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(!hasChanges());
        }
        if (hasChanges()) {
            saveItem.setVisible(true);
            cancelItem.setVisible(true);
        } else {
            saveItem.setVisible(false);
            cancelItem.setVisible(false);
        }

        MenuItem addProductItem = menu.findItem(R.id.menu_item_add_product);
        if (addProductItem != null) {
            // Adding products or storages is disabled once the block is marked done, matching the
            // disabled grid.
            addProductItem.setEnabled(!block.done);
        }

        MenuItem addStorageItem = menu.findItem(R.id.menu_item_add_storage);
        if (addStorageItem != null) {
            addStorageItem.setEnabled(!block.done);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Unsaved edits are exactly the adjustments held in the stock table.
     */
    protected boolean hasChanges() {
        return this.storageData.hasAnyAdjustment();
    }
    
    @Override
    public void onBackPressed() {
        if (storageTable.getSelectedCell() != null && storageTable.isSelectionMode()) {
            storageTable.resetSelection(true);
            updateScaleState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Initialized with the activity instance, so it already exists when initStorageTable attaches
     * it to the scale buttons.
     */
    View.OnClickListener scaleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            applyScaleValue((TextView)v);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        storageTable.getSelectedCell();

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_edit_storage:
                if (storageTable.getSelectedStorage() != null) {
                    // An empty id marks a storage not yet created on the server, so editing is
                    // refused with a message instead of opening the editor.
                    if (storageTable.getSelectedStorage().id.isEmpty()) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info", "Varaston luonti on kesken. Yrit\u00e4 uudelleen kun tiedot ovat p\u00e4ivittyneet palvelimelta.", getString(R.string.ok), null);
                    } else {
                        EditStorageActivity.start(this, storageTable.getSelectedStorage().pvt, storageTable.getSelectedStorage().vKoodi);
                    }
                } else if (storageTable.getSelectedCell() == null) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info", "Valitse ensin varasto jonka tietoja haluat tarkastella.", getString(R.string.ok), null);
                }
                break;
            case R.id.menu_item_worksite_info:
                WorksiteInfoActivity.start(this, worksiteId);
                break;
            case R.id.menu_item_save:
                saveChanges(true);
                break;
            case R.id.menu_item_cancel:
                saveChanges(false);
                break;
            case R.id.menu_item_begin_inspection:
                beginInspection();
                break;
            case R.id.menu_item_add_product:
                addProduct();
                break;
            case R.id.menu_item_add_storage:
                Delivery insertedDelivery = new Delivery();
                insertedDelivery.pvt = worksiteId;

                AppSettings.setCreatingStorage(this, insertedDelivery);

                finish();
                break;
            case R.id.menu_item_show_all_products:
                AppSettings.setShowAllAssortmentsInStorageView(this, !AppSettings.shouldShowAllAssortmentsInStorageView(this));
                storageTable.setSearchText(block.resourceCode);
                break;
            case R.id.menu_item_show_content:
                TruckTransportationsActivity.start(this, true);
                break;
            case R.id.menu_item_complete_transportation:
                List<Contract> contracts = SyncDatabase.getInstance(StorageForwardingActivity.this).getTransportations(AppSettings.getResourceId(StorageForwardingActivity.this).intValue(), worksiteId, true);
                for (Contract contract : contracts) {
                    if (!SyncDatabase.getInstance(StorageForwardingActivity.this).getTransportReceiptsForTransportation(contract.pvt, Boolean.valueOf(true)).isEmpty()) {
                        DialogUtils.showMessageDialog(StorageForwardingActivity.this, getString(R.string.app_name), "Ty\u00f6maan kuljetuksia ei voi merkit\u00e4 valmiiksi, koska ty\u00f6maan tuotteita on viel\u00e4 kuormassa.");
                        // Returns at the first transportation with receipts, so the confirmation
                        // dialog below is never shown in that case.
                        return super.onOptionsItemSelected(item);
                    }
                }
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_complete_worksite", null, "Ty\u00f6maan " + worksiteId + " kuljetukset merkit\u00e4\u00e4n tehdyiksi. Jatketaanko?", getString(R.string.yes), getString(R.string.no));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overridable hook; opens the product screen for this worksite with the flag false.
     */
    protected void addProduct() {
        AddProductActivity.start(this, this.worksiteId, false);
    }

    /**
     * result true saves and false cancels. A pending selection is just cleared. Otherwise, when
     * saving an additive table with a positive adjustment in the selected cell that makes the
     * column total exceed its opening amount, confirmation is asked. Example: opening 100, total
     * 120 after +20 opens the dialog, and the commit waits for onPositiveClick.
     */
    protected void saveChanges(boolean result) {
        if (this.storageTable.hasPendingSelection()) {
            this.storageTable.clearSelection(result);
        } else {
            int col = this.storageTable.getSelectedCell().amountIndex;
            int row = this.storageTable.getSelectedCell().storageIndex;
            if (result && this.storageData.isAdditive() && this.storageData.getAdjustment(row, col).signum() > 0 && this.storageData.getTotal(col).compareTo(this.storageData.getOpening(col)) > 0) {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_exceed_cut_amount", "Huomio!", "Varastoilla oleva m\u00e4\u00e4r\u00e4 ylitt\u00e4\u00e4 hakatun m\u00e4\u00e4r\u00e4n. Hyv\u00e4ksyt\u00e4\u00e4nk\u00f6?", getString(R.string.ok), getString(R.string.cancel));
            } else {
                this.storageTable.finishSelection(result);
                if (result) {
                    Toast.makeText(this, "Tallennettu", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // A refresh deferred by the sync receiver runs now, even when the confirmation dialog was
        // just opened.
        if (pendingSave) {
            refreshAfterSave();
        }
    }

    /**
     * Hands the live stock table, including unsaved adjustments, to the application object so the
     * inspection screen works on the same instance.
     */
    private void beginInspection() {
        ((KarttaselainApplication) getApplication()).setStorage(storageData);
        WorksiteInspectionActivity.start(this, worksiteId, highlightVkoodi);
    }

    protected void onSelectionCleared() {
    }

    /**
     * Both tags commit the selection; only the exceed confirmation also shows the saved toast.
     */
    @Override
    public void onPositiveClick(String tag, String extraData, String editText) {
        if (tag.equals("dialog_save")) {
            this.storageTable.finishSelection(true);
        } else if (tag.equals("confirm_exceed_cut_amount")) {
            this.storageTable.finishSelection(true);
            Toast.makeText(this, "Tallennettu", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNeutralClick(String tag, String extraData, String editText) {
    }

    /**
     * Only "dialog_save" discards on a negative answer; cancelling the exceed confirmation leaves
     * the selection pending and unsaved.
     */
    @Override
    public void onNegativeClick(String tag, String extraData) {
        if (tag.equals("dialog_save")) {
            this.storageTable.finishSelection(false);
        }
    }

    @Override
    public void onCancel2(String tag, String extraData) {
    }

    /**
     * Saves the adjustment matrix under the key restoreChanges reads, plus the grid's own state,
     * so edits survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable("instance_data_changes", this.storageData.getAdjustments());
        storageTable.saveState(savedInstanceState);
    }

    /**
     * Finishes when the worksite is gone or no longer active. Otherwise it decides whether the
     * sync touched this worksite, checking in turn: storage or lohko ids naming it, ids of this
     * resource's transportations, consignment products behind the shown harvest rows, and any
     * delivery_destinations extra. A hit refreshes now, or defers while adjustments exist. The
     * machine picker is refreshed on every broadcast.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded") ||
                    intent.getAction().equals("broadcast_journal_updated_succeeded")) {
                WorkSite worksite = SyncDatabase.getInstance(StorageForwardingActivity.this).getLohko(StorageForwardingActivity.this.worksiteId);
                if (worksite == null || !worksite.isActiveFor(StorageForwardingActivity.this)) {
                    finish();
                    return;
                }

                boolean updatesForThisWorksite = false;
                List<String> idsForWorksite = new ArrayList<>();
                List<String> storageWorksiteIds = intent.getStringArrayListExtra("storage_amounts");
                if (storageWorksiteIds != null) {
                    idsForWorksite.addAll(storageWorksiteIds);
                }
                List<String> lohkoWorksiteIds = intent.getStringArrayListExtra("lohkos");
                if (lohkoWorksiteIds != null) {
                    idsForWorksite.addAll(lohkoWorksiteIds);
                }
                // The storage_amounts and lohkos extras carry worksite ids, so one contains check
                // covers both lists.
                if (idsForWorksite.contains(worksiteId)) {
                    updatesForThisWorksite = true;
                }

                if (!updatesForThisWorksite) {
                    List<String> transportationIds = intent.getStringArrayListExtra("transportations");
                    if (transportationIds != null) {
                        for (Contract c : SyncDatabase.getInstance(StorageForwardingActivity.this).getTransportations(AppSettings.getResourceId(StorageForwardingActivity.this).intValue(), worksiteId, false)) {
                            if (transportationIds.contains(c.id)) {
                                updatesForThisWorksite = true;
                                break;
                            }
                        }
                    }
                }

                if (!updatesForThisWorksite) {
                    List<String> consignmentProductIds = intent.getStringArrayListExtra("consignment_contract_products");
                    if (consignmentProductIds != null) {
                        // Each shown harvest row is mapped to its consignment product by tsop and
                        // tKoodi; rows without a product are skipped.
                        for (HarvestRecord hr : storageData.items) {
                            ConsignmentProduct cp = SyncDatabase.getInstance(StorageForwardingActivity.this).getConsignmentProduct(hr.tsop, hr.tKoodi);
                            if (cp != null && consignmentProductIds.contains(cp.id)) {
                                updatesForThisWorksite = true;
                                break;
                            }
                        }
                    }
                }

                if (!updatesForThisWorksite) {
                    // Only the presence of this extra counts, whatever its content.
                    if (intent.hasExtra("delivery_destinations")) {
                        updatesForThisWorksite = true;
                    }
                }

                if (updatesForThisWorksite) {
                    // Unsaved adjustments are kept; the refresh runs after they are saved or cancelled
                    if (!storageData.hasAnyAdjustment()) {
                        refreshAfterSave();
                    } else {
                        pendingSave = true;
                    }
                }
                updateMachineSelection();
            }
        }
    };
}
