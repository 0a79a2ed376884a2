/*
 * Renders a flat list of TruckTransportationItem rows, where each row is one of three kinds: a
 * delivery destination header, a contract header, or a transportation row. getView switches on the
 * item type, inflates a layout for that kind and fills it. Transportation rows take their totals,
 * names and work site from the item, and can also query the sync database for per-vehicle load
 * volumes. Two constructor flags decide whether the loading-status columns and the
 * transportation-info columns are shown. A click listener is attached only to transportation rows
 * and passes the tapped item back to the owner.
 */
package fi.dorvolix.silvalogis.truck_transportations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Measurement;
import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TruckTransportationAdapter extends ArrayAdapter<TruckTransportationItem> {
    /**
     * Shows the head and trailer volume columns, which are summed from transport bundles in the
     * database; the flag is fixed for the adapter's lifetime.
     */
    private boolean displayLoadingStatus;
    /**
     * Shows the destination, kilometre, factory/secondary volume and load number columns.
     */
    private boolean displayTransportationInfo;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private ItemClickListener itemClickListener;
    private Context context;
    private LayoutInflater inflater;
    /**
     * getCount and getView read this list directly rather than through ArrayAdapter's own
     * accessors.
     */
    private ArrayList<TruckTransportationItem> items;

    public TruckTransportationAdapter(Context context, ArrayList<TruckTransportationItem> items, boolean displayLoadingStatus, boolean displayTransportationInfo, ItemClickListener itemClickListener) {
        super(context, 0, items);
        this.displayLoadingStatus = displayLoadingStatus;
        this.displayTransportationInfo = displayTransportationInfo;
        this.itemClickListener = itemClickListener;
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Counts header rows as well as transportation rows.
        return items.size();
    }

    public boolean isEnabled(int position) {
        // Rows are not selectable through the list; transportation rows set their own click listener.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new layout is inflated on every call, so convertView is only handed back unchanged
        // when the item is null.
        final TruckTransportationItem item = items.get(position);
        View view = convertView;
        if (item != null) {
            TruckTransportationItem.TransportationItemType itemType = item.itemType;
            switch (itemType) {
                case DELIVERY_DESTINATION_TITLE:
                    view = inflater.inflate(R.layout.list_item_truck_transportation_destination_title_line, null);
                    TextView destinationTitleView = (TextView) view.findViewById(R.id.delivery_destination_title);
                    destinationTitleView.setText("Toim.piste: " + item.getDeliveryDestinationTitle());
                    return view;
                case CONTRACT_TITLE:
                    view = inflater.inflate(R.layout.list_item_truck_transportation_contract_title_line, null);
                    TextView consignmentContractView = (TextView) view.findViewById(R.id.column_title_consignment_contract);
                    consignmentContractView.setText("Sopimus: " + item.getContractTitle());
                    return view;
                case TRANSPORTATION:
                    view = inflater.inflate(R.layout.list_item_truck_transportation_line, null);

                    // Highlighted rows get the accent colour; other rows have their background
                    // cleared explicitly.
                    if (item.highlighted) {
                        view.setBackgroundResource(R.color.accent);
                    } else {
                        view.setBackground(null);
                    }

                    TextView transportationNumberView = (TextView) view.findViewById(R.id.truck_transportation_number);
                    // A transportation without a title shows the loading placeholder text instead.
                    if (item.getTransportationNumber() == null) {
                        transportationNumberView.setText(context.getText(R.string.truck_transportation_number_loading));
                    } else {
                        transportationNumberView.setText(item.getTransportationNumber());
                    }

                    TextView worksiteView = (TextView) view.findViewById(R.id.truck_transportation_worksite);
                    // The work site is looked up once and then cached in the item. The first text
                    // line is the contract's party, and the second is the work site's tPiste, or
                    // "-" when no work site is found.
                    WorkSite worksite = item.getWorksite(getContext());
                    worksiteView.setText(item.transportation.party + "\n" + (worksite != null ? worksite.tPiste : "-"));

                    TextView storageView = (TextView) view.findViewById(R.id.truck_transportation_storage);
                    String storageName = item.getStorageName();
                    if (storageName == null) {
                        storageView.setText("-");
                    } else {
                        storageView.setText(storageName);
                    }

                    TextView assortmentView = (TextView) view.findViewById(R.id.truck_transportation_assortment);
                    assortmentView.setText(item.getAssortmentName(getContext()));

                    TextView m3View = (TextView) view.findViewById(R.id.truck_transportation_m3);
                    // The weight total is rounded half-up to one decimal, so a total of 12.36
                    // shows as 12.4.
                    if (item.getTotalM3() != null) {
                        m3View.setText(new BigDecimal(item.getTotalM3()).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString());
                    } else {
                        m3View.setText("-");
                    }

                    // Load volume views in display order: index 0 is the head, 1 the first trailer
                    // and 2 the second trailer.
                    final int[] loadVolumeViewIds = {
                            R.id.transport_receipt_head_m3,
                            R.id.transport_receipt_trailer_1_m3,
                            R.id.transport_receipt_trailer_2_m3
                    };

                    if (displayLoadingStatus) {
                        // A measurement's countValue picks its slot (1 = head, 2 and 3 =
                        // trailers), and its meanValue is added into that slot. countValue must
                        // lie in 1..4 to index this four-slot array, although only the first three
                        // slots have views.
                        BigDecimal[] loadVolumes = new BigDecimal[]{new BigDecimal(0), new BigDecimal(0), new BigDecimal(0), new BigDecimal(0)};
                        // Bundles are fetched by the first entry's pvt, so the row needs at least
                        // one entry.
                        List<Measurement> transportBundles = SyncDatabase.getInstance(getContext()).getTransportBundles(item.transportationEntries.get(0).pvt);
                        for (Measurement measurement : transportBundles) {
                            // Example: bundles (count 1, 10.2), (count 1, 5.0) and (count 2, 8.3)
                            // give 15.2 for the head, 8.3 for trailer 1 and 0 for trailer 2.
                            loadVolumes[measurement.countValue - 1] = loadVolumes[measurement.countValue - 1].add(new BigDecimal(measurement.meanValue));
                        }

                        for (int i = 0; i < loadVolumeViewIds.length; i++) {
                            // Only slots with a positive total are made visible and filled. Zero
                            // slots are left untouched, so they keep the visibility declared in
                            // the freshly inflated layout.
                            if (loadVolumes[i].doubleValue() > 0.0) {
                                TextView viewToFill = (TextView) view.findViewById(loadVolumeViewIds[i]);
                                viewToFill.setVisibility(View.VISIBLE);
                                viewToFill.setText(loadVolumes[i].setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString());
                            }
                        }
                    } else {
                        for (int viewId : loadVolumeViewIds) {
                            TextView viewToFill = (TextView) view.findViewById(viewId);
                            viewToFill.setVisibility(View.GONE);
                        }
                    }

                    TextView destinationView = (TextView) view.findViewById(R.id.truck_transportation_delivery_destination);
                    TextView kmView = (TextView) view.findViewById(R.id.truck_transportation_km);
                    TextView factoryMeasureView = (TextView) view.findViewById(R.id.truck_transportation_factory_measure);
                    TextView truckLoadView = (TextView) view.findViewById(R.id.truck_load_number);
                    if (displayTransportationInfo) {
                        destinationView.setVisibility(View.VISIBLE);
                        kmView.setVisibility(View.VISIBLE);
                        factoryMeasureView.setVisibility(View.VISIBLE);

                        // Shows the common target of the entries. The first non-null target is
                        // kept, and the "several" string replaces it as soon as a later entry's
                        // target differs, where a later null also counts as different. For
                        // example, targets A, A give A, and targets A, B give the "several" text.
                        // If every target is null, the view keeps its layout text.
                        String destinationText = null;
                        for (Stock stock : item.transportationEntries) {
                            if (destinationText == null) {
                                destinationText = stock.target;
                            } else {
                                if (!destinationText.equals(stock.target)) {
                                    destinationText = getContext().getString(R.string.transportation_value_several);
                                    break;
                                }
                            }
                        }
                        if (destinationText != null) {
                            destinationView.setText(destinationText);
                        }

                        // getTotalKm returns null when no entry has a level value; the view then
                        // keeps its layout text.
                        Integer km = item.getTotalKm();
                        if (km != null) {
                            kmView.setText(km.toString());
                        }

                        // The factory volume and secondary (price field) totals are each rounded
                        // to one decimal, or shown as "-" when null. They are joined with a bar,
                        // so totals 12.36 and 4.04 give "12.4 | 4.0".
                        String factoryMeasureText = (item.getTotalFactoryVolume() != null
                                ? new BigDecimal(item.getTotalFactoryVolume()).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()
                                : "-");
                        factoryMeasureText += " | ";
                        factoryMeasureText += (item.getTotalSecondaryVolume() != null
                                ? new BigDecimal(item.getTotalSecondaryVolume()).setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()
                                : "-");
                        factoryMeasureView.setText(factoryMeasureText);

                        if (!item.hasRemarks()) {
                            // No remarks: leave the load number empty.
                            truckLoadView.setText("");
                        } else {
                            // The load number is looked up only for rows with remarks. If entries
                            // disagree, getLoadNumber opens a message dialog while the row is
                            // being built. A missing number shows the loading placeholder.
                            Integer loadNumber = item.getLoadNumber(getContext());
                            if (loadNumber == null) {
                                truckLoadView.setText(context.getText(R.string.truck_transportation_number_loading));
                            } else {
                                truckLoadView.setText(String.valueOf(loadNumber));
                            }
                        }
                    } else {
                        destinationView.setVisibility(View.GONE);
                        kmView.setVisibility(View.GONE);
                        factoryMeasureView.setVisibility(View.GONE);
                        truckLoadView.setVisibility(View.GONE);
                    }

                    // Only transportation rows get a click handler, because isEnabled turns off
                    // list-level selection. The final item is captured for the callback.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClicked(item);
                            }
                        }
                    });
                    return view;
            }
        }
        return view;
    }

    /**
     * Implemented by the owner to react to a tap on a transportation row.
     */
    public interface ItemClickListener {
        void onItemClicked(TruckTransportationItem item);
    }
}
