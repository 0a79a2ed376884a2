/*
 * Shows the truck's transport receipts for one group (in transit, ongoing or done) as a list
 * grouped by delivery destination, then contract, then transportation. reloadTransportations
 * queries the sync database with flags derived from the group and the arguments, and builds an
 * insertion-ordered three-level tree of Stock entries. populateList then flattens the tree into
 * header rows plus one row per entry for TruckTransportationAdapter. A local broadcast receiver
 * reloads the list when sync or transportation data changes and applies search filter changes.
 * Tapping a row opens the receipt dialog, and any change made there is broadcast back into the
 * same reload path.
 */
package fi.dorvolix.silvalogis.truck_transportations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.ConsignmentContract;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.ResourceSummary;
import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.CrashLogHandler;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays transportation entries
 */
public class TruckTransportationsFragment extends Fragment implements AlertDialogFragment.DialogCallback {

    /**
     * Replaced by a new adapter on every populateList call.
     */
    private TruckTransportationAdapter adapter;
    /**
     * Destination and contract lookups keyed by id. Neither cache is cleared in this class, so a
     * record found once is reused across reloads.
     */
    private Map<String, ResourceSummary> deliverySiteCache = new HashMap<>();
    private Map<String, ConsignmentContract> contractCache = new HashMap<>();
    /**
     * Maps delivery destination id (stock.source) to contract id (stock.name) to transportation id
     * (stock.rivi) to that transportation's entries. LinkedHashMap keeps the order in which the
     * query returned them, and the whole tree is rebuilt on every reload.
     */
    Map<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<Stock>>>> transportationTree;
    /**
     * The current text filter, which is passed to the database query and mirrored into the
     * arguments.
     */
    private String searchFilter;

    /**
     * Registered in onCreateView for four actions. The three data-change actions reload against
     * the current view. The filter action applies the new filter, which reloads only if the filter
     * actually differs.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("broadcast_sync_succeeded") ||
                    intent.getAction().equals("broadcast_journal_updated_succeeded") ||
                    intent.getAction().equals("broadcast_transportation_data_changed")) {
                // Data changed -> update ListView contents.
                reloadTransportations(getView());
            } else if (intent.getAction().equals("broadcast_truck_transportations_text_filter_changed")) {
                setSearchFilter(intent.getStringExtra("extra_truck_transportations_text_filter"));
            }
        }
    };
    /**
     * Selects which receipts are queried, through the ongoing and nonCommentedOnly flags derived
     * in reloadTransportations.
     */
    public enum TransportationGroup {IN_TRANSIT, ONGOING, DONE};

    /**
     * All settings go into the arguments bundle so they survive fragment recreation. The
     * highlighted result is stored serialized and compared with each entry when the list is built.
     */
    public static TruckTransportationsFragment newInstance(TransportationGroup group, int tabIndex, boolean displayCurrentLoadingStatus, boolean displayTransportationInfo, String searchFilter, StorageAmountsSearchResult highlightedResult) {
        TruckTransportationsFragment fragment = new TruckTransportationsFragment();
        Bundle args = new Bundle();
        args.putSerializable("group", group);
        args.putInt("tabIndex", tabIndex);
        args.putBoolean("displayCurrentLoadingStatus", displayCurrentLoadingStatus);
        args.putBoolean("displayTransportationInfo", displayTransportationInfo);
        args.putString("searchFilter", searchFilter);
        args.putSerializable("highlightedResult", highlightedResult);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the list from the database while keeping the scroll position. It returns early when
     * there is no view, for example when a broadcast arrives while the view does not exist.
     */
    private void reloadTransportations(View view) {
        if (view == null) {
            return;
        }
        int scrollPosition;
        int top = 0;
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            // Save scroll position.
            scrollPosition = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            // The offset of the first visible row from the list's top padding, so a partly
            // scrolled row is restored to the same pixel position.
            top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        } else {
            scrollPosition = 0;
        }

        TransportationGroup group = (TransportationGroup) getArguments().getSerializable("group");
        // ONGOING and IN_TRANSIT both query ongoing receipts. IN_TRANSIT, or the loading-status
        // view, also restricts the query to receipts without comments. For example, DONE without
        // loading status gives false, false, while IN_TRANSIT gives true, true.
        boolean ongoing = group.equals(TransportationGroup.ONGOING) || group.equals(TransportationGroup.IN_TRANSIT);
        boolean nonCommentedOnly = getArguments().getBoolean("displayCurrentLoadingStatus") || group.equals(TransportationGroup.IN_TRANSIT);

        // Retrieve transport receipts from DB.
        List<Stock> transportReceipts = SyncDatabase.getInstance(getContext()).getTransportReceiptsForResourceByDate(String.valueOf(AppSettings.getResourceId(getContext())), ongoing, nonCommentedOnly, searchFilter);

        // Group entries by delivery destination, contract and transportation.
        Integer truckLoadNumber = null;

        // Null ids are valid keys here; the format methods turn them into fixed "no delivery site"
        // and "no contract" header texts.
        transportationTree = new LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, ArrayList<Stock>>>>();
        for (Stock stock : transportReceipts) {
            LinkedHashMap<String, LinkedHashMap<String, ArrayList<Stock>>> deliveryDestinationTree = transportationTree.get(stock.source);
            if (deliveryDestinationTree == null) {
                deliveryDestinationTree = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<Stock>>>();
                transportationTree.put(stock.source, deliveryDestinationTree);
            }

            LinkedHashMap<String, ArrayList<Stock>> contractTree = deliveryDestinationTree.get(stock.name);
            if (contractTree == null) {
                contractTree = new LinkedHashMap<>();
                deliveryDestinationTree.put(stock.name, contractTree);
            }

            ArrayList<Stock> transportEntries = contractTree.get(stock.rivi);
            if (transportEntries == null) {
                transportEntries = new ArrayList<>();
                contractTree.put(stock.rivi, transportEntries);
            }

            // Check that there is just one active number.
            if (stock.extraCode != null && ongoing && getArguments().getBoolean("displayCurrentLoadingStatus")) {
                // This check applies only to the loading-status view of an ongoing group. The
                // first code becomes the load number, and each later entry with another code shows
                // a dialog and sends a crash log. For example, codes 3, 3, 4 keep 3 and report 4
                // once.
                if (truckLoadNumber == null) {
                    truckLoadNumber = stock.extraCode;
                } else if (!truckLoadNumber.equals(stock.extraCode)) {
                    String errorMsg = "Huomio! Keskeneräisiä kuormia löytyi väärällä kuormanumerolla: " + stock.extraCode;
                    DialogUtils.showMessageDialog(getContext(), getString(R.string.app_name),errorMsg);
                    CrashLogHandler.sendSentryLog(getContext(), errorMsg);
                }
            }
            transportEntries.add(stock);
        }

        // Set load number to title bar.
        if (truckLoadNumber != null && getArguments().getBoolean("displayCurrentLoadingStatus")) {
            // The host activity must be a TruckTransportationsActivity for this cast to succeed.
            TruckTransportationsActivity activity = (TruckTransportationsActivity) getActivity();
            activity.updateTitleWithCount(truckLoadNumber);
        }

        // Finally, display
        populateList(view);

        // Restore scroll position.
        listView.setSelection(scrollPosition);
        // setSelection jumps to the saved row, and this zero-duration scroll then reapplies the
        // pixel offset saved above.
        listView.smoothScrollToPositionFromTop(scrollPosition, top, 0);
    }

    /**
     * Flattens transportationTree into adapter rows: a header per destination, a header per
     * contract under it, then one transportation row per Stock. It installs a new adapter with the
     * flags and highlighted result read from the arguments.
     */
    private void populateList(View view) {
        boolean displayLoadingStatus = getArguments().getBoolean("displayCurrentLoadingStatus");
        boolean displayTransportationInfo = getArguments().getBoolean("displayTransportationInfo");
        final StorageAmountsSearchResult highlightedResult = (StorageAmountsSearchResult) getArguments().getSerializable("highlightedResult");

        ListView transportationList = (ListView) view.findViewById(android.R.id.list);

        ArrayList<TruckTransportationItem> truckTransportationItems = new ArrayList<>();
        for (String deliveryDestinationId : transportationTree.keySet()) {
            truckTransportationItems.add(new TruckTransportationItem(formatDeliverySite(deliveryDestinationId), null, null, null));

            LinkedHashMap<String, LinkedHashMap<String, ArrayList<Stock>>> deliveryDestination = transportationTree.get(deliveryDestinationId);
            for (String contractId : deliveryDestination.keySet()) {
                truckTransportationItems.add(new TruckTransportationItem(null, formatContract(contractId), null, null));

                LinkedHashMap<String, ArrayList<Stock>> assortment = deliveryDestination.get(contractId);
                for (String transportationId : assortment.keySet()) {
                    // The transportation is fetched once per id and shared by every row of that
                    // id. The item constructor throws AssertionError if this lookup returns null.
                    Contract transportation = SyncDatabase.getInstance(getContext()).getTransportationById(transportationId);
                    for (Stock stock : assortment.get(transportationId)) {
                        // Each entry gets its own single-element list, so each row's totals, load
                        // data and click concern exactly one receipt.
                        ArrayList<Stock> stockList = new ArrayList<>();
                        stockList.add(stock);
                        TruckTransportationItem item = new TruckTransportationItem(null, null, transportation, stockList);
                        truckTransportationItems.add(item);

                        // Check if this item is a part of search results. -> Highlighting needed.
                        if (highlightedResult != null) {
                            item.setHighlighted(highlightedResult.transportReceiptsBelongsToResult(stock));
                        }
                    }
                }
            }
        }

        adapter = new TruckTransportationAdapter(getContext(), truckTransportationItems, displayLoadingStatus, displayTransportationInfo, new TruckTransportationAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(TruckTransportationItem item) {
                // Opens the receipt dialog for the row's entry. On a change, the data-changed
                // broadcast reaches syncReceiver, which reloads this list.
                TransportReceiptDialog.show(getFragmentManager(), item.transportationEntries.get(0).pvt, new TransportReceiptDialog.ReceiptChangeListener() {
                    @Override
                    public void onChanged() {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("broadcast_transportation_data_changed"));
                    }
                });
            }
        });
        transportationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the header text as the id plus the destination's code, or the id alone when no
     * destination is found, and uses a fixed text for a null id. A failed lookup stores null,
     * which reads back as a miss, so it is queried again on the next call.
     */
    private String formatDeliverySite(String deliverySiteId) {
        if (deliverySiteId == null) {
            return "Ei toimituspistettä";
        }
        ResourceSummary deliveryDestination = deliverySiteCache.get(deliverySiteId);
        if (deliveryDestination == null) {
            deliveryDestination = SyncDatabase.getInstance(getContext()).getDeliveryDestination(deliverySiteId);
            deliverySiteCache.put(deliverySiteId, deliveryDestination);
        }
        if (deliveryDestination != null) {
            return deliverySiteId + " " + deliveryDestination.code;
        } else {
            return deliverySiteId;
        }
    }

    /**
     * Uses the same caching and null handling as formatDeliverySite, with the contract's nimi
     * field appended to the id.
     */
    private String formatContract(String contractId) {
        if (contractId == null) {
            return "Ei sopimusta";
        }
        ConsignmentContract consignmentContract = contractCache.get(contractId);
        if (consignmentContract == null) {
            consignmentContract = SyncDatabase.getInstance(getContext()).getConsignmentContract(contractId);
            contractCache.put(contractId, consignmentContract);
        }
        if (consignmentContract != null) {
            return contractId + " " + consignmentContract.nimi;
        } else {
            return contractId;
        }
    }

    /**
     * The comparison is null-safe, so repeating the same filter, or null twice, does nothing. The
     * new value is written into the arguments so that a recreated view starts with it.
     */
    public void setSearchFilter(String searchFilter) {
        if (!TextUtils.equals(this.searchFilter, searchFilter)) {
            this.searchFilter = searchFilter;
            getArguments().putString("searchFilter", searchFilter);
            reloadTransportations(getView());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The column headers are shown or hidden with the same two flags the adapter uses for the
        // row columns, so headers and cells stay aligned.
        boolean displayLoadingStatus = getArguments().getBoolean("displayCurrentLoadingStatus");
        boolean displayTransportationInfo = getArguments().getBoolean("displayTransportationInfo");
        searchFilter = getArguments().getString("searchFilter", null);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_truck_loads, null);

        // Visibility for loading status and transport info column headers.
        TextView columnHead = (TextView) view.findViewById(R.id.column_title_truck_head);
        TextView columnTrailer1 = (TextView) view.findViewById(R.id.column_title_truck_trailer_1);
        TextView columnTrailer2 = (TextView) view.findViewById(R.id.column_title_truck_trailer_2);
        columnHead.setVisibility(displayLoadingStatus ? View.VISIBLE : View.GONE);
        columnTrailer1.setVisibility(displayLoadingStatus ? View.VISIBLE : View.GONE);
        columnTrailer2.setVisibility(displayLoadingStatus ? View.VISIBLE : View.GONE);
        TextView columnDestination = (TextView) view.findViewById(R.id.column_title_delivery_destination);
        TextView columnKm = (TextView) view.findViewById(R.id.column_title_km);
        TextView columnFactoryM3 = (TextView) view.findViewById(R.id.column_title_factory_volume);
        TextView columnLoadNumber = (TextView) view.findViewById(R.id.column_title_load_number);
        columnDestination.setVisibility(displayTransportationInfo ? View.VISIBLE : View.GONE);
        columnKm.setVisibility(displayTransportationInfo ? View.VISIBLE : View.GONE);
        columnFactoryM3.setVisibility(displayTransportationInfo ? View.VISIBLE : View.GONE);
        columnLoadNumber.setVisibility(displayTransportationInfo ? View.VISIBLE : View.GONE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_journal_updated_succeeded");
        filter.addAction("broadcast_transportation_data_changed");
        filter.addAction("broadcast_truck_transportations_text_filter_changed");
        // Unregistered in onDestroy. Any earlier registration from a previous view is dropped first.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(syncReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(syncReceiver, filter);

        // The new view is passed in because getView() still returns null until onCreateView has
        // returned.
        reloadTransportations(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the activity as the context, so the receiver stays registered while the view is
        // recreated and is removed only here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onPositiveClick(String tag, String extraData, String editText) {
        // Only the refresh confirmation dialog triggers a reload; other tags are ignored, as are
        // the other dialog callbacks below.
        if (tag.equals("confirm_refresh_data")) {
            reloadTransportations(getView());
        }
    }

    @Override
    public void onNegativeClick(String tag, String extraData) {

    }

    @Override
    public void onNeutralClick(String tag, String extraData, String editText) {

    }

    @Override
    public void onCancel2(String tag, String extraData) {

    }

    /**
     * Sends the filter to the receiver of every registered instance of this fragment, and each one
     * applies it through setSearchFilter.
     */
    public static void broadcastSearchFilter(Context context, String searchFilter) {
        Intent intent = new Intent("broadcast_truck_transportations_text_filter_changed");
        intent.putExtra("extra_truck_transportations_text_filter", searchFilter);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
