/*
 * Lists the current resource's storage amounts grouped under worksite and storage title rows, and
 * lets the driver mark whole worksites, storages or single amounts as transported, then save those
 * marks. refreshList runs a filtered database query built from the persisted exclude sets and text
 * filter. It then rebuilds four multi-select filter spinners by comparing the unfiltered
 * allResults from loadStorages with the filtered results, and flattens the results into rows for
 * TruckWorksiteAdapter. Unsaved marks are kept in modifiedWorksites and modifiedReceipts, handed
 * to the adapter as overrides, and written to the database only by saveChanges, which then
 * schedules a sync. loadStorages must run before refreshList, because the filters read allResults.
 * A journal-update broadcast reloads the list, and the map menu item broadcasts a padded bounding
 * box of the filtered worksites and closes the screen.
 */
package fi.dorvolix.silvalogis.worksites_truck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.ConsignmentContract;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.ResourceSummary;
import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.mapbox.mapboxsdk.geometry.BoundingBox;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.storages.StorageTransportationActivity;
import fi.dorvolix.silvalogis.ui.WorksiteDialogs;
import fi.dorvolix.silvalogis.utils.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DriverWorksitesActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback, TruckWorksiteAdapter.ActionListener {
    private static final String TAG = DriverWorksitesActivity.class.getSimpleName();

    /**
     * Pending done-state per listed amount. setPending keeps an entry only while the requested
     * value differs from that amount's transportationDone, so a non-empty map means there are
     * unsaved changes. Lookups depend on StorageAmountsSearchResult equality, because the keys are
     * result objects.
     */
    private HashMap<StorageAmountsSearchResult, Boolean> modifiedReceipts = new HashMap<>();
    /**
     * Pending completed-state per worksite, keyed by the PVT value. An entry is put only when the
     * confirmed value differs from the previous one, and is removed otherwise.
     */
    private HashMap<String, Boolean> modifiedWorksites = new HashMap<>();

    private ListView listView;
    private TruckWorksiteAdapter adapter;
    /**
     * Selects which amounts get storage rows: done amounts when true, not-done amounts when false.
     * It is read from settings in onCreate and is also passed to both database searches.
     */
    private boolean showCompleted;
    /**
     * Used only by the text-search watcher to delay and coalesce refreshes.
     */
    Handler handler = new Handler();
    /**
     * Every amount for the resource, with no exclude filters and matching only showCompleted.
     * FilterColumn.addItem iterates it, so it must be loaded before any refreshList call.
     */
    ArrayList<StorageAmountsSearchResult> allResults;
    ImageButton clearSearchButton;

    /**
     * Opens the screen only after the initial sync is done. Otherwise it shows a message dialog
     * and starts nothing.
     */
    public static void open(Context context) {
        if (!CorePreferences.isInitialSyncDone(context)) {
            DialogUtils.showMessageDialog(
                    context,
                    context.getString(R.string.app_name),
                    context.getString(R.string.error_cannot_open_view_database_loading)
            );
            return;

        }

        Intent intent = new Intent(context, DriverWorksitesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the local "storage_filters_updated" action is broadcast before the default key
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent leaveIntent = new Intent("storage_filters_updated");
            LocalBroadcastManager.getInstance(this).sendBroadcast(leaveIntent);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only defers to the superclass. The pending maps are stored by the single-argument overload
     * further down.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Passes null for every filter and for the text search, so the result depends only on the
     * resource id and showCompleted.
     */
    private void loadStorages() {
        allResults = SyncDatabase.getInstance(this).searchStorageAmounts(AppSettings.getResourceId(this), null, null, null, null, null, null, null, showCompleted);
    }

    /**
     * Queries with the four persisted exclude sets and the stored text filter, rebuilds every
     * spinner, turns the results into rows, drops pending marks for rows no longer listed, then
     * creates or updates the adapter.
     */
    private void refreshList() {
        ArrayList<StorageAmountsSearchResult> results = SyncDatabase.getInstance(this).searchStorageAmounts(
                        AppSettings.getResourceId(this),
                        AppSettings.getPtlExcludeFilters(this),
                        AppSettings.getCustomerExcludeFilters(this),
                        AppSettings.getTransferClassesExcludeFilters(this),
                        AppSettings.getDeliveryDestinationsExcludeFilters(this),
                        AppSettings.getStorageTextFilter(this),
                        null, null, showCompleted);
        // The reflective lookups in FilterColumn can throw. The exception is only printed, and the
        // list, spinners and visibility are then left as they were.
        try {
            Map<String, String> ptlFilters = buildTkoodiFilter(results);
            ArrayList<ConsignmentContract> customerFilters = buildSopFilter(results);
            ArrayList<ResourceSummary> deliveryDestinationFilters = buildDeliveryFilter(results);
            buildTransferClassFilter(results);

            TextView searchInfoText = (TextView)findViewById(R.id.worksites_search_info_text);
            // An empty query result shows a fixed message. The list is still rebuilt below, with
            // only the adapter's rows changing.
            if (results.size() < 1) {
                searchInfoText.setText("Hakuehdoilla ei löydy varastoja.");
                searchInfoText.setVisibility(View.VISIBLE);
            }
            else {
                searchInfoText.setVisibility(View.GONE);
            }

            // Rows are grouped by first appearance. For results [A/s1, A/s1, A/s2, B/s3] this
            // gives: title A, storage s1, amount, amount, storage s2, amount, title B, storage s3,
            // amount. Amounts attach to the current title rows, so grouping is correct only when
            // the query returns rows of one worksite and one storage next to each other.
            ArrayList<TruckWorksiteRow> rows = new ArrayList<>();

            Set<String> workSitesAdded = new HashSet<>();
            Set<String> storagesAdded = new HashSet<>();
            TruckWorksiteRow currentWorksiteRow = null;
            TruckWorksiteRow currentStorageRow = null;
            for (StorageAmountsSearchResult sr: results)
            {
                // A worksite title is added even when none of its amounts pass the showCompleted
                // check, so a title can appear with no storage rows beneath it.
                if (!workSitesAdded.contains(sr.PVT)) {
                    workSitesAdded.add(sr.PVT);
                    currentWorksiteRow = new TruckWorksiteRow(TruckWorksiteRow.RowType.WorksiteTitle, sr);
                    rows.add(currentWorksiteRow);
                }

                // Only amounts whose done state equals the toggle are listed. With showCompleted
                // false, a done amount still contributes its worksite title above but gets no row
                // itself.
                if (showCompleted == sr.transportationDone) {
                    String storageId = sr.StorageId;
                    if (!storagesAdded.contains(storageId)) {
                        storagesAdded.add(storageId);
                        currentStorageRow = new TruckWorksiteRow(TruckWorksiteRow.RowType.StorageTitle, sr);
                        rows.add(currentStorageRow);
                    }

                    rows.add(new TruckWorksiteRow(TruckWorksiteRow.RowType.StorageAmount, sr));

                    // Each title row gathers in storageResults every amount listed under it.
                    currentWorksiteRow.storageResults.add(sr);
                    currentStorageRow.storageResults.add(sr);
                }
            }

            // Pruning before the adapter sees the rows keeps the overrides limited to amounts and
            // worksites that are still listed after filtering.
            removeStaleEntries(rows);

            // The first call looks up the ListView field and sets a new adapter with the current
            // overrides. Later calls reuse that adapter and only push new rows and filter data.
            if (adapter == null) {
                listView = (ListView)findViewById(android.R.id.list);
                adapter = new TruckWorksiteAdapter(this, this, rows, ptlFilters, customerFilters, deliveryDestinationFilters);
                adapter.setOverrides(modifiedReceipts, modifiedWorksites);
                listView.setAdapter(adapter);
            }
            else {
                adapter.updateData(rows, ptlFilters, customerFilters, deliveryDestinationFilters);
            }

            // These views become visible only after a build that threw no reflection exception.
            listView.setVisibility(View.VISIBLE);
            findViewById(R.id.filtersRow).setVisibility(View.VISIBLE);
            findViewById(R.id.header).setVisibility(View.VISIBLE);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


    }

    /**
     * Offers the product codes from getUniqueProductCodes, matched against the TKoodi column. The
     * same map is returned for the adapter to use.
     */
    private Map<String, String> buildTkoodiFilter(ArrayList<StorageAmountsSearchResult> results)
            throws IllegalAccessException, NoSuchFieldException {
        Map<String, String> ptlMap = SyncDatabase.getInstance(this).getUniqueProductCodes();
        Set<String> excludedValues = AppSettings.getPtlExcludeFilters(this);

        FilterColumn filter = new FilterColumn(results, "TKoodi", excludedValues);
        for (String key: ptlMap.keySet()) {
            filter.addItem(key, ptlMap.get(key));
        }

        filter.sortItems();

        MultiSelectionSpinner ptlSpinner = filter.configureSpinner(R.id.ptlSpinner);

        // On save, each unticked code becomes part of the stored exclude set and the list is
        // refreshed. That refresh rebuilds this spinner and attaches a new listener.
        ptlSpinner.setSaveListener(new MultiSelectionSpinner.OnSaveListener() {
            @Override
            public void onSelectionSaved(MultiSelectionSpinner multiSelectionSpinner) {
                AppSettings.setPtlExcludeFilters(
                        DriverWorksitesActivity.this,
                        getUnselectedCodes(multiSelectionSpinner));
                refreshList();
            }
        });

        return ptlMap;
    }

    /**
     * Offers each consignment contract's oKoodi, labelled with its name and matched against the
     * TSop column. The contract list is returned for the adapter.
     */
    private ArrayList<ConsignmentContract> buildSopFilter(ArrayList<StorageAmountsSearchResult> results)
            throws IllegalAccessException, NoSuchFieldException {
        ArrayList<ConsignmentContract> customers = SyncDatabase.getInstance(this).getConsignmentContracts();
        Set<String> excludedValues = AppSettings.getCustomerExcludeFilters(this);

        FilterColumn filter = new FilterColumn(results, "TSop", excludedValues);
        for (ConsignmentContract cc : customers) {
            filter.addItem(cc.oKoodi, cc.nimi);
        }

        filter.sortItems();

        MultiSelectionSpinner c_spinner = filter.configureSpinner(R.id.customerSpinner);

        c_spinner.setSaveListener(new MultiSelectionSpinner.OnSaveListener() {
            @Override
            public void onSelectionSaved(MultiSelectionSpinner multiSelectionSpinner) {
                AppSettings.setCustomerExcludeFilters(
                        DriverWorksitesActivity.this,
                        getUnselectedCodes(multiSelectionSpinner));
                refreshList();
            }
        });

        return customers;
    }

    /**
     * Offers the transfer-class value list matched against the KuljKelp column. Nothing is
     * returned because the adapter receives no transfer-class data.
     */
    private void buildTransferClassFilter(ArrayList<StorageAmountsSearchResult> results)
            throws IllegalAccessException, NoSuchFieldException {
        Map<Double, ValueList> transferClasses = SyncDatabase.getInstance(this).getValueList(SyncDatabase.KulkeTranColumn);
        Set<String> excludedValues = AppSettings.getTransferClassesExcludeFilters(this);

        FilterColumn filter = new FilterColumn(results, "KuljKelp", excludedValues);
        for (Double key: transferClasses.keySet()) {
            // Double keys are cut to integers, so a key of 3.0 is matched and shown as "3".
            filter.addItem(String.valueOf(key.intValue()), transferClasses.get(key).selite);
        }

        filter.sortItems();

        MultiSelectionSpinner tc_spinner = filter.configureSpinner(R.id.transferClassSpinner);

        tc_spinner.setSaveListener(new MultiSelectionSpinner.OnSaveListener() {
            @Override
            public void onSelectionSaved(MultiSelectionSpinner multiSelectionSpinner) {
                AppSettings.setTransferClassesExcludeFilters(
                        DriverWorksitesActivity.this,
                        getUnselectedCodes(multiSelectionSpinner));
                refreshList();
            }
        });
    }

    /**
     * Offers the delivery destinations, with each destination's name used as the code matched
     * against the TPiste column and stored in the exclude set. Its code is used as the label text
     * after the separator.
     */
    private ArrayList<ResourceSummary> buildDeliveryFilter(ArrayList<StorageAmountsSearchResult> results)
            throws IllegalAccessException, NoSuchFieldException {

        ArrayList<ResourceSummary> ddList = SyncDatabase.getInstance(this).getDeliveryDestinations(false);
        Set<String> excludedValues = AppSettings.getDeliveryDestinationsExcludeFilters(this);

        FilterColumn filter = new FilterColumn(results, "TPiste", excludedValues);
        for (ResourceSummary res: ddList) {
            filter.addItem(res.name, res.code);
        }

        filter.sortItems();

        MultiSelectionSpinner dd_spinner = filter.configureSpinner(R.id.deliveryDestinationSpinner);

        dd_spinner.setSaveListener(new MultiSelectionSpinner.OnSaveListener() {
            @Override
            public void onSelectionSaved(MultiSelectionSpinner multiSelectionSpinner) {
                AppSettings.setDeliveryDestinationsExcludeFilters(
                        DriverWorksitesActivity.this,
                        getUnselectedCodes(multiSelectionSpinner));
                refreshList();
            }
        });

        return ddList;

    }

    /**
     * Labels have the form "code - name", so the text before the first " - " is taken as the code.
     * For example, an unticked "123 - Pine" adds "123" to the returned exclude set.
     */
    private Set<String> getUnselectedCodes(MultiSelectionSpinner multiSelectionSpinner) {
        String[] all_items = multiSelectionSpinner.getItems();
        Set<String> unselected_items = new HashSet<>();
        List<String> selected_items = multiSelectionSpinner.getSelectedStrings();

        for(String item: all_items) {
            if (!selected_items.contains(item)) {
                String code = item.split(" - ")[0];
                unselected_items.add(code);
            }
        }

        return unselected_items;
    }

    /**
     * Builds the spinner contents for one public field of StorageAmountsSearchResult, named by
     * column and read by reflection. It compares all amounts with the currently filtered ones.
     */
    class FilterColumn
    {
        public FilterColumn(ArrayList<StorageAmountsSearchResult> results, String column, Set<String> excluded) {
            this.results = results;
            this.column = column;
            this.excluded = excluded;
        }

        final ArrayList<StorageAmountsSearchResult> results;
        final String column;
        final Set<String> excluded;
        /**
         * Labels of codes not in the exclude set; these are shown ticked.
         */
        ArrayList<String> selectedItems = new ArrayList<>();
        /**
         * Labels of codes present in allResults but absent from the filtered results; these are
         * shown greyed out.
         */
        ArrayList<String> disabledItems = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();

        /**
         * Adds a "code - name" label only if some amount in allResults has this code in the
         * column. It stops after the first match, so each call adds at most one label. getField
         * throws NoSuchFieldException when the column name matches no public field.
         */
        public void addItem(String code, String name)
                throws IllegalAccessException, NoSuchFieldException {
            for (StorageAmountsSearchResult r : allResults) {
                if (StorageAmountsSearchResult.class.getField(column).get(r).toString().equals(code)) {
                    String item = code + " - " + name;
                    boolean itemExistsInResults = false;
                    for (StorageAmountsSearchResult res : results) {
                        if (res.getClass().getField(column).get(res).toString().equals(code)) {
                            itemExistsInResults = true;
                            break;
                        }
                    }
                    // The label is longer than " - " only when the code and name together are
                    // non-empty. So an empty code with an empty name gives exactly " - " and is
                    // skipped.
                    if (item.length() > (String.format(" - ")).length()) {
                        items.add(item);
                        if (!itemExistsInResults) {
                            disabledItems.add(item);
                        }
                        if (!excluded.contains(code)) {
                            selectedItems.add(item);
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Sorts the labels case-insensitively as text. Since labels start with the code, "10 - x"
         * sorts before "9 - y". The selected and disabled lists stay unsorted because they are
         * matched by label.
         */
        public void sortItems()
        {
            Collections.sort(items,new Comparator<String>()
            {
                @Override
                public int compare(String s, String t1)
                {
                    return compareLabels(s, t1);
                }

                public int compareLabels(String s, String t1)
                {
                    return s.compareToIgnoreCase(t1);
                }
            });
        }


        /**
         * Applies the labels, ticks and greyed items to the spinner, and disables it when no code
         * from allResults matched.
         */
        public MultiSelectionSpinner configureSpinner(int spinnerId) {
            MultiSelectionSpinner spinner = (MultiSelectionSpinner)findViewById(spinnerId);
            spinner.setItems(items);
            spinner.setSelection(selectedItems);
            spinner.setDisabledItems(disabledItems);

            if (items.size() == 0) {
                spinner.setEnabled(false);
            }
            else {
                spinner.setEnabled(true);
            }

            return spinner;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores pending marks after recreation. onSaveInstanceState always stores both keys, so
        // these replace the empty maps created with the fields.
        if (savedInstanceState != null) {
            modifiedWorksites = (HashMap<String, Boolean>)savedInstanceState.getSerializable("modifiedWorksites");
            modifiedReceipts = (HashMap<StorageAmountsSearchResult, Boolean>)savedInstanceState.getSerializable("modifiedReceipts");
        }

        setContentView(R.layout.activity_driver_worksites);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppSettings.applyKeepScreenOn(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_journal_updated_succeeded");
        intentFilter.addAction("broadcast_journal_updated_failed");
        // Registered here and unregistered in onDestroy, so journal updates also reload the list
        // while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(journalReceiver, intentFilter);

        // Worksite text search

        final EditText textFilter = (EditText)findViewById(R.id.textFilter);
        // The stored text is set before the watcher is attached, so restoring it does not persist
        // it again or schedule a refresh.
        String textFilterValue = AppSettings.getStorageTextFilter(this);
        textFilter.setText(textFilterValue);
        textFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The text is saved at once, because refreshList reads the filter from settings
                // rather than from the field.
                AppSettings.setStorageTextFilter(DriverWorksitesActivity.this, s.toString());

                // Slightly delay list refresh after text entry, in case user continues writing
                handler.removeCallbacksAndMessages(null);
                // All pending callbacks are removed before posting, so only the last edit within
                // one second refreshes. For example, three characters typed 200 ms apart cause a
                // single refresh about 1000 ms after the third.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 1000);


                // clearSearchButton is assigned further down, before this watcher can fire on user
                // input.
                if (s.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                }
                else {
                    clearSearchButton.setVisibility(View.GONE);
                }
            }
        });

        clearSearchButton = (ImageButton) findViewById(R.id.clearSearchTextButton);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which stores the empty filter, hides this
                // button and schedules a refresh.
                textFilter.setText("");
            }
        });
        if (!TextUtils.isEmpty(textFilterValue)) {
            clearSearchButton.setVisibility(View.VISIBLE);
        }

        final CheckBox showCompletedCheckbox = (CheckBox) findViewById(R.id.showCompletedCheckbox);
        // Read before the first loadStorages and refreshList, which happen in onResume.
        showCompleted = AppSettings.isShowCompletedFilter(this);
        showCompletedCheckbox.setChecked(showCompleted);
        showCompletedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setShowCompletedFilter(DriverWorksitesActivity.this, isChecked);
                showCompleted = isChecked;
                // Pending marks are dropped because the listed amounts switch between done and
                // not-done ones. allResults is reloaded because loadStorages also filters by
                // showCompleted.
                modifiedReceipts.clear();
                modifiedWorksites.clear();
                adapter.setOverrides(modifiedReceipts, modifiedWorksites);

                loadStorages();
                refreshList();
            }
        });

        // This local lookup is separate from the listView field, which refreshList assigns. Title
        // rows also carry a search result, so any clicked row opens its worksite.
        ListView listView = (ListView) findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TruckWorksiteRow r = adapter.getRow(position);
                openWorksite(r.searchResult, adapter);
            }
        });

    }

    /**
     * Opens the transportation screen for the result's PVT and VKoodi. A null result does nothing.
     */
    public void openWorksite(StorageAmountsSearchResult sr, ArrayAdapter<TruckWorksiteRow> adapter) {
        if (sr != null) {
            StorageTransportationActivity.launch2(this,  sr.PVT, sr.VKoodi);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(journalReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.storage_search_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_item_save_changes);
        // invalidateOptionsMenu, called after each change to the pending maps, reruns this so the
        // save item appears only while changes are pending.
        item.setVisible(modifiedReceipts.size() > 0 || modifiedWorksites.size() > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Reloading on every resume means the list reflects the database whenever the screen
        // returns to the foreground.
        super.onResume();
        loadStorages();
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.menu_item_clear_filters:
                // Null is passed for all four exclude sets, and refreshList then rebuilds the
                // spinners from whatever settings now return. The text filter and showCompleted
                // are left unchanged.
                AppSettings.setPtlExcludeFilters(DriverWorksitesActivity.this, null);
                AppSettings.setCustomerExcludeFilters(DriverWorksitesActivity.this, null);
                AppSettings.setTransferClassesExcludeFilters(DriverWorksitesActivity.this, null);
                AppSettings.setDeliveryDestinationsExcludeFilters(DriverWorksitesActivity.this, null);
                refreshList();
                break;

            case R.id.menu_item_show_filtered_storages_on_map:
                // Clears the active worksite, repeats the same filtered query as refreshList, and
                // loads each distinct worksite once by its PVT.
                AppSettings.setActiveWorksiteId(this, null);

                Set<String> ptfExcludeFilters = AppSettings.getPtlExcludeFilters(this);
                Set<String> customerExcludeFilters = AppSettings.getCustomerExcludeFilters(this);
                Set<String> transferClassesExludeFilters = AppSettings.getTransferClassesExcludeFilters(this);
                Set<String> deliveryDestinations = AppSettings.getDeliveryDestinationsExcludeFilters(this);

                ArrayList<StorageAmountsSearchResult> results = SyncDatabase.getInstance(this)
                        .searchStorageAmounts(
                                AppSettings.getResourceId(this),
                                ptfExcludeFilters,
                                customerExcludeFilters,
                                transferClassesExludeFilters,
                                deliveryDestinations,
                                AppSettings.getStorageTextFilter(this),
                                null,
                                null,
                                showCompleted);
                Map<String, WorkSite> worksites = new HashMap<>();
                for (StorageAmountsSearchResult sr: results) {
                    if (!worksites.containsKey(sr.PVT)) {
                        worksites.put(
                                sr.PVT,
                                SyncDatabase.getInstance(this).getLohko(sr.PVT));
                    }
                }

                BoundingBox boundingBox = null;
                // Unions the bounding boxes of all worksites that have geometry. Worksites without
                // geometry are only logged and do not affect the box.
                for (WorkSite ws: worksites.values()) {
                    BoundingBox bb = ws.getBoundingBox(this);
                    if (bb != null) {
                        if (boundingBox == null) {
                            boundingBox = bb;
                        }
                        else {
                            boundingBox = boundingBox.union(bb);
                        }
                    }
                    else {
                        Log.d(TAG, "Filtered worksite has no geometries: " + ws.worksiteCode);
                    }
                }

                // When no worksite has geometry, a message is shown and the screen stays open.
                if (boundingBox == null) {
                    DialogUtils.showMessageDialog(
                            this,
                            getString(R.string.app_name),
                            "Varastoja ei voida näyttää kartalla, koska niillä ei ole karttamerkintöjä.");
                    return super.onOptionsItemSelected(item);
                }

                double margin = 0.3;
                // The margin is 30% of the box size on each side, for example 0.10 degrees of
                // latitude gives 0.03 plus 0.0000001 added north and south. The small constant
                // keeps a box around a single point from having zero height or width.
                double vertMargin = ((boundingBox.getLatNorth() - boundingBox.getLatSouth()) * margin) + 0.0000001;
                double horizMargin = ((boundingBox.getLonEast() - boundingBox.getLonWest()) * margin) + 0.0000001;

                BoundingBox finalBox = new BoundingBox(
                        boundingBox.getLatNorth() + vertMargin,
                        boundingBox.getLonEast() + horizMargin,
                        boundingBox.getLatSouth() - vertMargin,
                        boundingBox.getLonWest() - horizMargin);

                // Broadcasts the padded box to local receivers of the worksite-changed action,
                // then closes this screen.
                Intent intent = new Intent("broadcast_work_site_changed");

                if (boundingBox != null) {
                    intent.putExtra("worksite_boundingbox", (Parcelable) finalBox);
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                finish();
                break;

            case R.id.menu_item_save_changes:
                saveChanges();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveChanges() {
        // Pruning against the adapter's current rows first means only marks for listed rows are
        // written.
        removeStaleEntries(adapter.getRows());

        for (String worksiteId: this.modifiedWorksites.keySet()) {
            Boolean markDone = this.modifiedWorksites.get(worksiteId);
            if (markDone != null) {
                // Each pending worksite updates the work state of its resource entry for the
                // current resource id, passing the requested completed value.
                SyncDatabase.getInstance(this).getLohkoResource(AppSettings.getResourceId(this), worksiteId)
                        .updateWorkState(this, false, markDone, SyncDatabase.getInstance(this));
            }
        }

        for (StorageAmountsSearchResult sr: this.modifiedReceipts.keySet()) {
            Boolean markDone = this.modifiedReceipts.get(sr);
            if (markDone != null) {
                // Each pending amount updates every harvest record matching its PVT, TSop, TKoodi
                // and VKoodi.
                ArrayList<HarvestRecord> harvestRecords = SyncDatabase.getInstance(this).getStorageAmounts(
                        sr.PVT, sr.TSop, sr.TKoodi, sr.VKoodi, null);
                updateTransportations(harvestRecords, markDone);
            }
        }

        // Database edits are written above, and the sync is scheduled to start after 2000 ms.
        SyncManager.scheduleDelayedSync(this, 2000);

        // After saving, the overrides are cleared and the list is reloaded from the database, so
        // the rows show the saved states. The menu is then refreshed to hide the save item.
        modifiedReceipts.clear();
        modifiedWorksites.clear();
        adapter.setOverrides(modifiedReceipts, modifiedWorksites);
        loadStorages();
        refreshList();
        invalidateOptionsMenu();
    }

    /**
     * Drops pending marks whose worksite or amount no longer appears in rows. A worksite survives
     * if any row has its PVT, and an amount survives if any row's searchResult equals it.
     */
    private void removeStaleEntries(ArrayList<TruckWorksiteRow> rows) {
        // Remove stale worksiteIds from modifiedWorksite list
        for (String wsId: modifiedWorksites.keySet().toArray(new String[0])) {
            boolean found = false;
            for (TruckWorksiteRow row: rows) {
                if (row.searchResult.PVT.equals(wsId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                modifiedWorksites.remove(wsId);
            }
        }

        // Remove stale storages from modifiedReceipts list
        for (StorageAmountsSearchResult rec: modifiedReceipts.keySet().toArray(new StorageAmountsSearchResult[0])) {
            boolean found = false;
            for (TruckWorksiteRow row: rows) {
               if (row.searchResult.equals(rec)) {
                   found = true;
                   break;
               }
            }

            if (!found) {
                modifiedReceipts.remove(rec);
            }
        }

        // Removals can empty both maps, so the menu is re-evaluated to hide the save item.
        invalidateOptionsMenu();
    }

    @Override
    public void onShowWorksite(String worksiteId) {
        // Notifies the worksite and closes the screen only when the id resolves to a worksite.
        WorkSite ws = SyncDatabase.getInstance(this).getLohko(worksiteId);
        if (ws != null) {
            ws.notifyChanged(this);
            finish();
        }
    }

    @Override
    public void onWorksiteCompletedChanged(final String pvt, final List<StorageAmountsSearchResult> storages, final boolean previousValue, final boolean newValue) {
        // Nothing is recorded until the dialog's click listener runs. The passed storages are then
        // marked with the same value through setPending.
        WorksiteDialogs.showCompleteWorksiteDialog(this, pvt, newValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (previousValue != newValue) {
                    modifiedWorksites.put(pvt, newValue);
                }
                else {
                    modifiedWorksites.remove(pvt);
                }

                // Change also storage checks when marking completed or when completed storages are not shown
                if (newValue || !showCompleted) {
                    for (StorageAmountsSearchResult sp : storages) {
                        setPending(sp, newValue);
                    }
                }

                // The overrides are handed to the adapter and the rows are redrawn. The menu
                // refresh updates the save item's visibility.
                adapter.setOverrides(modifiedReceipts, modifiedWorksites);
                adapter.notifyDataSetChanged();
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onStorageCompletedChanged(List<StorageAmountsSearchResult> storages, boolean newValue) {
        for (StorageAmountsSearchResult sp: storages) {
            setPending(sp, newValue);
        }

        adapter.setOverrides(modifiedReceipts, modifiedWorksites);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    @Override
    public void onStorageAmountChecked(StorageAmountsSearchResult storage, boolean newValue) {
        setPending(storage, newValue);

        adapter.setOverrides(modifiedReceipts, modifiedWorksites);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
    }

    /**
     * Records a mark only when it changes the stored state. For an amount with transportationDone
     * true, unticking puts false, and ticking it again removes the entry, so toggling back leaves
     * nothing to save.
     */
    private void setPending(StorageAmountsSearchResult sr, boolean markDone) {
        if (sr.transportationDone != markDone) {
            modifiedReceipts.put(sr, markDone);
        }
        else {
            modifiedReceipts.remove(sr);
        }
    }

    // Marks harvest transportations into Database Contracts for synchronization
    private void updateTransportations(ArrayList<HarvestRecord> harvestRecords, boolean markDone) {
        for (HarvestRecord hr: harvestRecords) {
            // Harvest records with no matching transportation are skipped. Each match gets
            // sentFlag set to the requested value and its status set to the name of
            // ChangeType.updated before it is saved.
            Contract transportation = SyncDatabase.getInstance(this).queryTransportation(null, null, hr.pvt, hr.rivi, markDone, AppSettings.getResourceId(this));
            if (transportation == null) continue;

            transportation.sentFlag = markDone;
            transportation.status = SyncTypes.ChangeType.updated.name();
            SyncDatabase.getInstance(this).saveTransportation(transportation);
            Log.d(TAG, "Update transportation " + transportation.party + " : " + transportation.reference + " Res: " + transportation.version + " TransportDone: " + markDone);
        }
    }

    /**
     * Both journal outcomes hide the progress bar and reload allResults and the list. A failure
     * also shows a toast, unless the extra flags a too-old app version.
     */
    private BroadcastReceiver journalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_journal_updated_succeeded")) {
                ((ProgressBar)findViewById(R.id.refreshProgressBar)).setVisibility(View.GONE);
                loadStorages();
                refreshList();

            }
            else if (intent.getAction().equals("broadcast_journal_updated_failed")) {
                ((ProgressBar)findViewById(R.id.refreshProgressBar)).setVisibility(View.GONE);
                loadStorages();
                refreshList();

                boolean tooOldAppVersionError = intent.getBooleanExtra("broadcast_sync_failed_extra_too_old_app_version", false);
                if (!tooOldAppVersionError) {
                    String errorMsg = getString(R.string.error_while_updating_worksites);
                    Toast.makeText(DriverWorksitesActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onPositiveClick(String query_id, String response, String extra_param) {
        if (query_id.equals("complete_worksite_query_dialog")) {

        }
    }

    @Override
    public void onNegativeClick(String query_id, String extra_param) {

    }

    @Override
    public void onNeutralClick(String query_id, String response, String extra_param) {

    }

    @Override
    public void onCancel2(String query_id, String extra_param) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate. Writing the bundle requires the
        // StorageAmountsSearchResult keys to be serializable.
        outState.putSerializable("modifiedReceipts", modifiedReceipts);
        outState.putSerializable("modifiedWorksites", modifiedWorksites);

        super.onSaveInstanceState(outState);
    }
}
