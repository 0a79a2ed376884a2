/*
 * Shows harvesting volumes for the active worksite as a list of assortment header rows and code
 * rows plus a per-column summary in the header. loadItems either reuses rows restored from saved
 * state or turns HarvestingRowBuilder.getUnsortedHarvestingRows into rows, adding each
 * HarvestingRow's planned, corrected and actual volumes for columns 0 to 3 to its code row, its
 * assortment header and totalsItem. The totals then set the header texts, the overall title and
 * which columns are hidden before a new SummaryAdapter is installed. The list is rebuilt in
 * onCreate, after any activity result, and when a journal-update broadcast names a record,
 * worksite or receipt of this worksite; the receiver lives from onCreate to onDestroy.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.HarvestReceipt;
import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.CrashLogHandler;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.harvesting.HarvestingRowBuilder.HarvestingRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HarvestingSummaryActivity extends AppCompatActivity {

    private static final String TAG = HarvestingSummaryActivity.class.getSimpleName();

    /**
     * Both maps are keyed by column index 0 to 3, the same index as hTapa; onCreate binds index 0
     * to the views whose ids end in 4 and indexes 1 to 3 to the matching ids.
     */
    private Map<Integer, TextView> actualVolumeHeaders = new HashMap<>();
    private Map<Integer, TextView> summaryTexts = new HashMap<>();
    private SummaryAdapter adapter;
    /**
     * Reset and looked up again by every loadItems call; the broadcast receiver reads it to match
     * incoming ids against worksiteCode.
     */
    private WorkSite worksite;
    private LohkoResource journal;
    private TextView summaryTitle;
    /**
     * Per-column sum over every code row; it is saved with the rows in onSaveInstanceState so a
     * restore can fill the header texts without a database rebuild.
     */
    private SummaryRow totalsItem;

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter also delivers the sync-succeeded and measurement-file-sent actions, but
            // only this action can trigger a reload. The null checks skip broadcasts that arrive
            // before loadItems has built an adapter for a worksite.
            if (intent.getAction().equals("broadcast_journal_updated_succeeded") && adapter != null && worksite != null) {

                // Journal was updated, check if there is any storage amounts, and if one of them matches this work site, reload data
                ArrayList<String> storageAmounts = intent.getStringArrayListExtra("storage_amounts");

                // The three id lists are checked in this order and the first id that belongs to
                // this worksite reloads and returns, so one broadcast causes at most one rebuild.
                if (storageAmounts != null) {
                    for (String key : storageAmounts) {
                        HarvestRecord storageAmount = SyncDatabase.getInstance(context).getStorageAmountById(key);
                        // Ids that no longer resolve to a stored record are skipped; a match
                        // compares the record's pvt with worksiteCode.
                        if (storageAmount != null && worksite.worksiteCode.equals(storageAmount.pvt)) {
                            loadItems(null, null);
                            return;
                        }
                    }
                }

                ArrayList<String> synchedWorksites = intent.getStringArrayListExtra("lohkos");

                if (synchedWorksites != null) {
                    for (String key : synchedWorksites) {
                        // Worksite codes in this list are compared to worksiteCode directly, with
                        // no database lookup.
                        if (worksite.worksiteCode.equals(key)) {
                            loadItems(null, null);
                            return;
                        }
                    }
                }

                ArrayList<String> harvestingReceipts = intent.getStringArrayListExtra("harvesting_receipts");

                if (harvestingReceipts != null) {
                    for (String key : harvestingReceipts) {
                        HarvestReceipt receipt = SyncDatabase.getInstance(context).getHarvestingReceipt(key);
                        if (receipt != null && worksite.worksiteCode.equals(receipt.pvt)) {
                            loadItems(null, null);
                            return;
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads after every result, whatever the request or result code; passing nulls makes
        // loadItems rebuild from the database.
        loadItems(null, null);
    }

    public static void start(Context context) {

        // Until CorePreferences reports the initial sync done, a message dialog is shown and no
        // activity starts.
        if (!CorePreferences.isInitialSyncDone(context)) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name),
                    context.getString(R.string.error_cannot_open_view_database_loading));
            return;
        }

        Intent intent = new Intent(context, HarvestingSummaryActivity.class);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyKeepScreenOn(this);

        setContentView(R.layout.activity_harvesting_summary);

        // This local lookup only sets the action bar titles; it shadows the field, which loadItems
        // assigns.
        WorkSite worksite = SyncDatabase.getInstance(this).getLohko(AppSettings.getActiveWorksiteId(this));

        if (worksite != null) {
            this.getSupportActionBar().setTitle(this.getString(R.string.title_activity_harvesting_summary));
            this.getSupportActionBar().setSubtitle(worksite.worksiteCode);

        } else {
            this.getSupportActionBar().setTitle("");
            this.getSupportActionBar().setSubtitle("");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_sync_succeeded");
        intentFilter.addAction("broadcast_journal_updated_succeeded");
        intentFilter.addAction("broadcast_measurement_file_sent");
        // Registration lasts until onDestroy, so matching broadcasts reload the list also while
        // the activity is stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);

        ArrayList<SummaryRow> itemsList = null;
        SummaryRow totalsItem = null;

        // Restored rows skip the database rebuild, but loadItems still recomputes the header texts
        // and hidden columns from the restored totals row.
        if (savedInstanceState != null && savedInstanceState.containsKey("itemsList")) {
            savedInstanceState.setClassLoader(WorkLine.class.getClassLoader());
            Parcelable[] parcels = savedInstanceState.getParcelableArray("itemsList");
            // getParcelableArray returns a Parcelable[], which can't be cast to SummaryRow[];
            // Arrays.copyOf with the target class builds a typed array and throws
            // ArrayStoreException for any element that isn't a SummaryRow.
            SummaryRow[] items = Arrays.copyOf(parcels, parcels.length, SummaryRow[].class);
            itemsList = new ArrayList<>(Arrays.asList(items));
            totalsItem = savedInstanceState.getParcelable("totalsItem");
        }

        summaryTexts.put(1, (TextView) findViewById(R.id.summaryText1));
        summaryTexts.put(2, (TextView) findViewById(R.id.summaryText2));
        summaryTexts.put(3, (TextView) findViewById(R.id.summaryText3));
        // Column 0 goes to the fourth view, matching bindVolumeHeaders, which gives header 4 a
        // fixed label and headers 1 to 3 labels from value list keys 1.0 to 3.0.
        summaryTexts.put(0, (TextView) findViewById(R.id.summaryText4));

        actualVolumeHeaders.put(1, (TextView) findViewById(R.id.actual_volume_header1));
        actualVolumeHeaders.put(2, (TextView) findViewById(R.id.actual_volume_header2));
        actualVolumeHeaders.put(3, (TextView) findViewById(R.id.actual_volume_header3));
        actualVolumeHeaders.put(0, (TextView) findViewById(R.id.actual_volume_header4));

        summaryTitle = findViewById(R.id.summary_row_title);

        loadItems(itemsList, totalsItem);

        bindVolumeHeaders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Nothing is saved when no adapter was built, so onCreate then rebuilds from the database.
        if (adapter != null) {
            outState.putParcelableArray("itemsList", adapter.getRows().toArray(new SummaryRow[adapter.getItemCount()]));
            outState.putParcelable("totalsItem", totalsItem);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * A null itemsList rebuilds rows and totals through HarvestingRowBuilder; a non-null list and
     * totals row are shown as given. Either way the header sums, hidden columns and a new adapter
     * are rebuilt.
     */
    private void loadItems(ArrayList<SummaryRow> itemsList, SummaryRow totalsItem) {

        RecyclerView recyclerView = findViewById(android.R.id.list);

        // Try to preserve scroll position

        int index = 0;
        int top = 0;

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (layoutManager != null) {
            // Position and pixel offset of the first visible row are read from the old layout
            // manager and restored at the end: row 5 whose top sits 40 px above the padding comes
            // back at position 5 with offset -40.
            index = layoutManager.findFirstVisibleItemPosition();

            View v = layoutManager.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop() - layoutManager.getPaddingTop());
        }

        // A fresh layout manager on each load drops the old scroll state, which is why it is read
        // above before this line.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        View currentFocus = getCurrentFocus();

        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        // resourceCode selects the journal; the row computations further down use
        // journal.resourceCode instead.
        String worksiteId = AppSettings.getActiveWorksiteId(this);
        int resourceCode = AppSettings.getResourceId(this);

        worksite = null;
        journal = null;

        if (worksiteId != null) {
            worksite = SyncDatabase.getInstance(this).getLohko(worksiteId);
            journal = SyncDatabase.getInstance(this).getLohkoResource(resourceCode, worksiteId);
        }

        if (worksite != null && journal != null) {

            setStatusText(null);
            recyclerView.setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.header)).setVisibility(View.VISIBLE);

            // finish() only schedules the close; the rest of this method still runs and builds the
            // list.
            if (!worksite.isActiveFor(this)) {
                // Worksite is no longer active, close the view.
                finish();
            }

            // Build data set

            ArrayList<SummaryRow> rows;

            // Filled below with columns whose totals row has no volumes and passed to
            // SummaryAdapter with the rows.
            ArrayList<Integer> hiddenVolumeColumnIndices = new ArrayList<>();

            if (itemsList != null) {

                rows = itemsList;
                this.totalsItem = totalsItem;

            } else {

                rows = new ArrayList<>();
                this.totalsItem = SummaryRow.forCode(this, null);

                // Rows arrive in getStorageAmountsByProduct order, not the varasto order of
                // getHarvestingRows.
                List<HarvestingRow> harvestingRows = HarvestingRowBuilder.getUnsortedHarvestingRows(this, worksiteId);

                // With no rows the list and header are hidden and the status text shows, yet the
                // header sums below still run over the empty totals row.
                if (harvestingRows.size() < 1) {

                    recyclerView.setVisibility(View.GONE);
                    setStatusText(getString(R.string.no_work_lines));

                    ((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);

                } else {

                    SummaryRow lastAssortment = null;

                    for (HarvestingRow harvestingRow : harvestingRows) {

                        // A header starts whenever tCode differs from the previous row's, so only
                        // consecutive rows share one: tCodes A, A, B, A give headers A, B and a
                        // second A.
                        if (lastAssortment == null || !lastAssortment.assortmentKey.equals(harvestingRow.tCode)) {
                            lastAssortment = SummaryRow.forAssortment(this, harvestingRow.species, harvestingRow.tCode);
                            rows.add(lastAssortment);
                        }

                        SummaryRow currentSummary = SummaryRow.forCode(this, harvestingRow.species);

                        // j is the cutting-type column 0 to 3, the same index HarvestingRow uses
                        // for hTapa.
                        for (int j = 0; j < 4; j++) {

                            HarvestRecord storage = harvestingRow.getStorage(j);

                            if (storage != null) {
                                // Mismatches are only logged; the row is still summed.
                                if (!TextUtils.equals(storage.tKoodi, currentSummary.assortmentKey)) {
                                    CrashLogHandler.sendSentryLog(this, "TKoodi mismatch in HarvestingActivity");
                                }
                                if (!TextUtils.equals(storage.tsop, currentSummary.code)) {
                                    CrashLogHandler.sendSentryLog(this, "TSop mismatch in HarvestingActivity");
                                }
                            }

                            // The journal's resource code is passed on, but HarvestingRow computes
                            // all four columns on the first getRemainder call at j = 0 and reuses
                            // them afterwards.
                            int row = Integer.valueOf(journal.resourceCode);

                            final BigDecimal remainder = harvestingRow.getRemainder(this, worksiteId, j, row);
                            final BigDecimal actual = harvestingRow.getActualVolume(this, worksiteId, j, row);
                            final BigDecimal total = harvestingRow.getTotal(j);

                            // Each value is added at three levels: the code row, its assortment
                            // header and the overall totals row. Planned is the row's ptlM3 sum,
                            // corrected its remainder and total its actual receipt volume.
                            currentSummary.addPlannedVolume(j, total);
                            currentSummary.addCorrectedVolume(j, remainder);
                            currentSummary.addTotalVolume(j, actual);

                            // Add summaries to group and total rows

                            lastAssortment.addPlannedVolume(j, total);
                            lastAssortment.addCorrectedVolume(j, remainder);
                            lastAssortment.addTotalVolume(j, actual);

                            this.totalsItem.addPlannedVolume(j, total);
                            this.totalsItem.addCorrectedVolume(j, remainder);
                            this.totalsItem.addTotalVolume(j, actual);
                        }

                        rows.add(currentSummary);
                    }
                }
            }

            // Sums cover only columns whose totals row has volumes; hidden columns add nothing.
            BigDecimal sumTotal = new BigDecimal(0);
            BigDecimal sumPlanned = new BigDecimal(0);
            BigDecimal sumCorrected = new BigDecimal(0);


            for (int i = 0; i < 4; i++) {

                if (this.totalsItem.hasVolumes(i)) {

                    final BigDecimal totalVolume = this.totalsItem.getTotalVolume(i);
                    final BigDecimal plannedVolume = this.totalsItem.getPlannedVolume(i);
                    final BigDecimal correctedVolume = this.totalsItem.getCorrectedVolume(i);

                    final String txt;

                    // Shown as actual / planned, each rounded half up to whole units: 12.5 and
                    // 99.49 give "13 / 99".
                    txt = totalVolume.setScale(0, RoundingMode.HALF_UP) + " / " + plannedVolume.setScale(0, RoundingMode.HALF_UP);

                    summaryTexts.get(i).setText(txt);
                    summaryTexts.get(i).setVisibility(View.VISIBLE);
                    actualVolumeHeaders.get(i).setVisibility(View.VISIBLE);
                    sumTotal = sumTotal.add(totalVolume);
                    sumPlanned = sumPlanned.add(plannedVolume);
                    sumCorrected = sumCorrected.add(correctedVolume);

                } else {
                    hiddenVolumeColumnIndices.add(i);
                    summaryTexts.get(i).setVisibility(View.GONE);
                    actualVolumeHeaders.get(i).setVisibility(View.GONE);
                }
            }

            // Overall sums are rounded after adding the unrounded column values, so two columns of
            // 1.4 each show 1 while the title shows 3.
            String total = sumTotal.setScale(0, RoundingMode.HALF_UP) + " / " + sumPlanned.setScale(0, RoundingMode.HALF_UP);
            summaryTitle.setText(total);

            // A new adapter replaces the previous one on every successful load.
            adapter = new SummaryAdapter(this, rows, hiddenVolumeColumnIndices);

            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {
            // A worksite without a journal is logged, but both failure cases show the same
            // no-worksite text and leave the previous adapter field in place.
            if (worksite != null) {
                Log.e(TAG, "LohkoResource not found.");
            }
            recyclerView.setVisibility(View.GONE);
            setStatusText(getString(R.string.no_worksite_selected));

            ((LinearLayout) findViewById(R.id.header)).setVisibility(View.GONE);
        }

        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, top);
    }

    private void setStatusText(String text) {

        TextView textView = findViewById(R.id.harvesting_status_text);

        // Null hides the status line; any other text shows it.
        if (text == null) {
            textView.setVisibility(View.GONE);

        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    private void bindVolumeHeaders() {

        // Header labels 1 to 3 come from this value list keyed by Double; if 1.0, 2.0 or 3.0 is
        // missing, get returns null and reading selite throws NullPointerException.
        Map<Double, ValueList> d = SyncDatabase.getInstance(this).getValueList(SyncDatabase.LeiTyColumn);

        TextView site_volume_header = (TextView) findViewById(R.id.site_volume_header);
        // Fixed text rather than a string resource.
        site_volume_header.setText("Yhteensä");

        TextView actual1 = (TextView) findViewById(R.id.actual_volume_header1);
        actual1.setText(d.get(1.0).selite);

        TextView actual2 = (TextView) findViewById(R.id.actual_volume_header2);
        actual2.setText(d.get(2.0).selite);

        TextView actual3 = (TextView) findViewById(R.id.actual_volume_header3);
        actual3.setText(d.get(3.0).selite);

        TextView actual4 = (TextView) findViewById(R.id.actual_volume_header4);
        // Column 0 takes a fixed label instead of a value list entry, matching its binding to
        // header view 4 in onCreate.
        actual4.setText("Muu hakkuu");
    }
}
