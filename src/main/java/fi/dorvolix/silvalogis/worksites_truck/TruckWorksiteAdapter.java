/*
 * Shows a truck driver's storage amounts as a flat list of TruckWorksiteRow entries of three
 * kinds: a worksite title, a storage title and individual storage amounts, each drawn from its own
 * layout. Maps from code to name for customers, delivery points, assortments and transfer classes
 * turn codes into readable text. Checkbox and button events are passed to an ActionListener, and
 * the adapter never changes the row data itself. Checked states shown on screen come first from
 * the override maps given through setOverrides, then from the search result's own flags. When a
 * row's worksite counts as done, its storage and amount checkboxes are disabled.
 */
package fi.dorvolix.silvalogis.worksites_truck;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.ConsignmentContract;
import com.melletor.karttaselaincore.database.sync.ResourceSummary;
import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.truck_transportations.TruckTransportationsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TruckWorksiteAdapter extends ArrayAdapter {

    /**
     * Callbacks for user actions; the adapter only reports them, and the caller has to update
     * state and redraw.
     */
    public interface ActionListener {
        void onStorageAmountChecked(StorageAmountsSearchResult item, boolean checked);
        void onWorksiteCompletedChanged(String worksiteCode, List<StorageAmountsSearchResult> items, boolean currentState, boolean completed);
        void onShowWorksite(String worksiteCode);
        void onStorageCompletedChanged(List<StorageAmountsSearchResult> amounts, boolean isChecked);
    }

    ActionListener listener;
    private ArrayList<TruckWorksiteRow> rows;
    private LayoutInflater inflater;
    Map<String, String> customerNames = new HashMap<>();
    Map<String, String> deliveryPointNames = new HashMap<>();
    /**
     * The transfer-class value list is read once in the constructor; updateData does not reload
     * it.
     */
    final Map<Double, ValueList> transferClassMap;
    Map<String, String> assortmentNames;
    /**
     * Per-amount checked state keyed by search result; when an entry exists, it takes precedence
     * over transportationDone.
     */
    private HashMap<StorageAmountsSearchResult, Boolean> checkedState = new HashMap<>();
    /**
     * Worksite done state keyed by worksite code (PVT); when an entry exists, it takes precedence
     * over lohkoResourceWorkDone.
     */
    private HashMap<String, Boolean> worksiteDoneOverrides = new HashMap<>();

    public TruckWorksiteAdapter(Context context, ActionListener listener, ArrayList<TruckWorksiteRow> rows,
                                Map<String, String> assortmentNames,
                                ArrayList<ConsignmentContract> consignmentCodes,
                                ArrayList<ResourceSummary> sources) {
        super(context, 0, rows);
        this.rows = rows;
        this.listener = listener;
        this.inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SyncDatabase db = SyncDatabase.getInstance(context);
        transferClassMap = db.getValueList(SyncDatabase.KulkeTranColumn);
        this.assortmentNames = assortmentNames;


        // Customer names are keyed by contract code and used for each amount row's customer text.
        for (ConsignmentContract dp : consignmentCodes) {
            customerNames.put(dp.oKoodi, dp.nimi);
        }
        for (ResourceSummary dp : sources) {
            // Keyed by code (ToimPiste), with the name as value; getView looks entries up by TPiste.
            deliveryPointNames.put(dp.unit, dp.name);
        }
    }

    public void updateData(ArrayList<TruckWorksiteRow> rows, Map<String, String> assortmentNames,
                           ArrayList<ConsignmentContract> consignmentCodes,
                           ArrayList<ResourceSummary> sources) {
        // Rows and assortment names are replaced, but customer and delivery-point entries are only
        // added or overwritten, so codes from earlier data stay in the maps.
        this.rows = rows;
        this.assortmentNames = assortmentNames;
        for (ConsignmentContract dp : consignmentCodes) {
            customerNames.put(dp.oKoodi, dp.nimi);
        }
        for (ResourceSummary dp : sources) {
            deliveryPointNames.put(dp.unit, dp.name);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Every row, of any kind, takes one list position.
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    public TruckWorksiteRow getRow(int position) {
        return rows.get(position);
    }

    public ArrayList<TruckWorksiteRow> getRows() {
        // Returns the adapter's own list, so changes made through it appear only after
        // notifyDataSetChanged.
        return rows;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View finalView = convertView;
        final TruckWorksiteRow row = rows.get(position);
        final StorageAmountsSearchResult searchResult = row.searchResult;
        // The override stored for this row's PVT wins over the stored flag; for example, a stored
        // false with an override of true counts as done.
        boolean lohkoResourceDone = searchResult.lohkoResourceWorkDone;
        Boolean forcedState = worksiteDoneOverrides.get(searchResult.PVT);
        if (forcedState != null) {
            lohkoResourceDone = forcedState.booleanValue();
        }


        if (searchResult != null) {
            if (row.type.equals(TruckWorksiteRow.RowType.WorksiteTitle)) {
                if (row.searchResult.PVT != null) {
                    finalView = inflater.inflate(R.layout.list_item_worksite_title_selectable_line, null);
                    ((TextView)finalView.findViewById(R.id.worksite_id)).setText(row.searchResult.PVT);
                    ((TextView)finalView.findViewById(R.id.worksite_name)).setText(row.searchResult.MyyNimi1);
                    ((Button)finalView.findViewById(R.id.showWorksiteButton)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onShowWorksite(row.searchResult.PVT);
                        }
                    });
                    CheckBox cb = (CheckBox) finalView.findViewById(R.id.worksite_completed_checkbox);
                    // Set before the listener is attached, so the initial state does not fire a
                    // callback.
                    cb.setChecked(lohkoResourceDone);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                            // The tap is undone on the box straight away, so its visible state
                            // changes only when getView redraws it from the override map or the
                            // data.
                            checkbox.setChecked(!isChecked);
                            // Checking is refused while any amount under this worksite has an
                            // ongoing transport receipt; unchecking is always passed on. The
                            // listener receives the stored done flag, not the overridden one, as
                            // the current state.
                            if (!row.hasNoOngoingTransports() && isChecked) {
                                DialogUtils.showMessageDialog(getContext(), getContext().getString(R.string.app_name),
                                        "Työmaata ei voi merkitä valmiiksi koska kaikilla kuljetuksilla ei ole toimituspistettä.");
                            } else {
                                listener.onWorksiteCompletedChanged(row.searchResult.PVT, row.storageResults, row.searchResult.lohkoResourceWorkDone, isChecked);
                            }
                        }
                    });
                }
            } else if (row.type.equals(TruckWorksiteRow.RowType.StorageTitle)) {
                if (row.searchResult.PVT != null) {
                    finalView = inflater.inflate(R.layout.list_item_storage_title_line, null);
                    ((TextView)finalView.findViewById(R.id.storage_id)).setText("Varasto " + row.searchResult.VKoodi);
                    TextView extra = (TextView)finalView.findViewById(R.id.storage_text);
                    if (!TextUtils.isEmpty(row.searchResult.VSeli)) {
                        extra.setText("| " + row.searchResult.VSeli);
                    } else {
                        extra.setVisibility(View.GONE);
                    }
                    CheckBox cb = (CheckBox) finalView.findViewById(R.id.storage_completed_checkbox);
                    // The box is checked only when every amount is done, using checkedState before
                    // transportationDone; an empty list leaves it checked. For example, states
                    // true and false give an unchecked box.
                    boolean checked = true;
                    for (StorageAmountsSearchResult item : row.storageResults) {
                        Boolean cstate = checkedState.get(item);
                        boolean isDoneState;
                        if (cstate != null) {
                            isDoneState = cstate;
                        } else {
                            isDoneState = item.transportationDone;
                        }
                        if (!isDoneState) {
                            checked = false;
                            break;
                        }
                    }

                    cb.setChecked(checked);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
                            // Uses the same rule as the worksite title: checking is refused while
                            // any amount has an ongoing receipt, and the box is reset to
                            // unchecked.
                            if (!row.hasNoOngoingTransports() && isChecked) {
                                checkbox.setChecked(false);
                                DialogUtils.showMessageDialog(getContext(), getContext().getString(R.string.app_name),
                                        "Varaston kuljetuksia ei voi merkitä valmiiksi koska kaikilla kuljetuksilla ei ole toimituspistettä.");
                            } else {
                                listener.onStorageCompletedChanged(row.storageResults, isChecked);
                            }
                        }
                    });

                    // Storage boxes are locked once the worksite counts as done.
                    cb.setEnabled(!lohkoResourceDone);
                }
            } else {
                finalView = inflater.inflate(R.layout.list_item_driver_filter_storage_line, null);

                TextView assortment = (TextView) finalView.findViewById(R.id.assortment_name);

                // Falls back to the raw code when no name is known or the name is empty; customers
                // below follow the same rule.
                String assortmentText = assortmentNames.get(searchResult.TKoodi);
                if (!TextUtils.isEmpty(assortmentText)) {
                    assortment.setText(assortmentText);
                } else {
                    assortment.setText(searchResult.TKoodi);
                }

                TextView customer = (TextView) finalView.findViewById(R.id.customer_name);
                assortmentText = customerNames.get(searchResult.TSop);
                if (!TextUtils.isEmpty(assortmentText)) {
                    customer.setText(assortmentText);
                } else {
                    customer.setText(searchResult.TSop);
                }

                String fullDeliveryText = deliveryPointNames.get(searchResult.TPiste);

                TextView delivery = (TextView) finalView.findViewById(R.id.delivery_destination);
                // A delivery point with no known name shows a dash.
                if (fullDeliveryText != null) {
                    delivery.setText(fullDeliveryText);
                } else {
                    delivery.setText("-");
                }

                TextView tc = (TextView) finalView.findViewById(R.id.transfer_class);
                // KuljKelp is truncated to an int and boxed again as a Double to match the map's
                // keys, so 3.0 looks up 3.0; every code shown must have an entry, otherwise
                // reading selite throws.
                tc.setText(String.valueOf(transferClassMap.get(Double.valueOf(searchResult.KuljKelp.intValue())).selite));
                TextView volume = (TextView) finalView.findViewById(R.id.volume);
                // Uses one decimal in the default locale, so 12.34 shows as 12.3, or as 12,3 in a
                // locale that uses a decimal comma.
                volume.setText(String.format("%.1f", searchResult.VarastollaM3));

                View completedLayout = finalView.findViewById(R.id.storage_amount_complete_layout);
                ImageView selectLayout = (ImageView) finalView.findViewById(R.id.storage_amount_truck_icon);

                final CheckBox cb = (CheckBox) finalView.findViewById(R.id.storage_amount_completed_checkbox);

                // An amount with an ongoing receipt that is not yet done shows a truck icon
                // instead of a checkbox, and tapping its layout opens TruckTransportationsActivity
                // for it.
                if (searchResult.ongoingTransportReceiptCount > 0 && !searchResult.transportationDone) {
                    selectLayout.setVisibility(View.VISIBLE);
                    cb.setVisibility(View.GONE);
                    completedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TruckTransportationsActivity.start(getContext(), false, searchResult);
                        }
                    });
                } else {
                    selectLayout.setVisibility(View.GONE);
                    cb.setVisibility(View.VISIBLE);

                    boolean isChecked;
                    // checkedState wins when it has an entry for this search result; otherwise the
                    // stored done flag is used.
                    if (checkedState.containsKey(searchResult)) {
                        isChecked = checkedState.get(searchResult).booleanValue();
                    } else {
                        isChecked = searchResult.transportationDone;
                    }

                    cb.setChecked(isChecked);
                    // Tapping anywhere on the layout toggles the box, and the toggle in turn fires
                    // the checked-change listener below.
                    completedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cb.setChecked(!cb.isChecked());
                        }
                    });
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            listener.onStorageAmountChecked(searchResult, isChecked);
                        }
                    });
                    // Amount boxes are locked once the worksite counts as done.
                    if (lohkoResourceDone) {
                        cb.setEnabled(false);
                    } else {
                        cb.setEnabled(true);
                    }
                }
            }
        }

        return finalView;
    }


    /**
     * Replaces both override maps by reference without redrawing, so the caller has to call
     * notifyDataSetChanged; later changes the caller makes to these maps are seen by getView.
     */
    public void setOverrides(HashMap<StorageAmountsSearchResult, Boolean> checkedState, HashMap<String, Boolean> stateChanges) {
        this.checkedState = checkedState;
        this.worksiteDoneOverrides = stateChanges;
    }
}
