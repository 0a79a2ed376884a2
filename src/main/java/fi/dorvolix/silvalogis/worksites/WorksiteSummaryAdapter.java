/*
 * Fills a list with one summary card per Transport, or with a single placeholder row when the list
 * is empty. Each card gets a title built from the transport's weight, plus one text value for each
 * optional field that is set. Two of these values are shown as given, four are looked up as
 * descriptions through SyncDatabase value lists or multi-codes, and one is turned into a yes/no
 * string. A lookup that throws hides only that field's text view, so one bad value never breaks
 * the whole card.
 */
package fi.dorvolix.silvalogis.worksites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.Transport;
import com.melletor.karttaselaincore.database.sync.ValueList;

import fi.dorvolix.silvalogis.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

public class WorksiteSummaryAdapter extends ArrayAdapter<Transport> {

    private ArrayList<Transport> worksites;
    private int selectedIndex = 0;
    private WorksiteSummaryActivity activity;
    private LayoutInflater inflater;

    public WorksiteSummaryAdapter(WorksiteSummaryActivity activity, ArrayList<Transport> worksites) {
        super(activity, 0, worksites);
        this.activity = activity;
        this.worksites = worksites;
        this.inflater = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {

        // Reports one row for an empty list so that getView can draw the placeholder at position
        // 0; otherwise there is one row per transport.
        return worksites.isEmpty() ? 1 : worksites.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // With no transports, the only position getCount allows (0) gets the placeholder layout
        // instead of a card.
        if (worksites.isEmpty()) {
            view = inflater.inflate(R.layout.worksite_list_item_no_worksites_found, null);
        }
        else {
            final Transport transport = worksites.get(position);
            if (transport != null) {
                // A fresh card is inflated on each call, so no field text or visibility from an
                // earlier transport carries over to this one.
                view = inflater.inflate(R.layout.stand_summary_card, null);

                // The pattern "0.#" keeps at most one decimal and drops a zero fraction, so 12.0
                // shows as 12 and 12.34 as 12.3, with the default locale's decimal separator.
                DecimalFormat formatter = new DecimalFormat("0.#");

                TextView titleTextview = (TextView) view.findViewById(R.id.summaryCardTitle);
                titleTextview.setText("Kuvio " + formatter.format(transport.weight));
                TextView erTekstiView;
                TextView erTekstiLabel;
                // A null or empty district leaves the view as the layout defines it; a non-empty
                // one is shown unchanged.
                if (transport.district != null && !transport.district.equals("")) {
                    erTekstiView = (TextView) view.findViewById(R.id.erTekstiView);
                    erTekstiLabel = (TextView) view.findViewById(R.id.erTekstiLabel);
                    try {
                        erTekstiView.setText(transport.district);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                if (transport.region != null && !transport.region.equals("")) {
                    erTekstiView = (TextView) view.findViewById(R.id.erTeksti2View);
                    erTekstiLabel = (TextView) view.findViewById(R.id.erTeksti2Label);
                    try {
                        erTekstiView.setText(transport.region);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                // firstDay is turned into a double so that the boxed key is a Double, matching the
                // map's key type; for example, 2 looks up key 2.0. A code missing from the map
                // returns null, so reading selite throws and the catch hides the view.
                if (transport.firstDay != null) {
                    erTekstiView = (TextView) view.findViewById(R.id.erTElinView);
                    erTekstiLabel = (TextView) view.findViewById(R.id.erTElinLabel);
                    try {
                        // Each field fetches the database and its value list inside its own try,
                        // so a failed lookup hides only that one field.
                        SyncDatabase db = SyncDatabase.getInstance(this.activity);
                        Map<Double, ValueList> valueListMap = db.getValueList(SyncDatabase.ApprovalColumn);
                        ValueList li = valueListMap.get(transport.firstDay.doubleValue());
                        erTekstiView.setText(li.selite);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                // seasonCode and yearCode both look up their descriptions in the same ErToim value
                // list but fill two separate views.
                if (transport.seasonCode != null) {
                    erTekstiView = (TextView) view.findViewById(R.id.erToim1View);
                    erTekstiLabel = (TextView) view.findViewById(R.id.erToim1Label);
                    try {
                        SyncDatabase db = SyncDatabase.getInstance(this.activity);
                        Map<Double, ValueList> valueListMap = db.getValueList(SyncDatabase.ErToimColumn);
                        ValueList li = valueListMap.get(transport.seasonCode.doubleValue());
                        erTekstiView.setText(li.selite);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                if (transport.yearCode != null) {
                    erTekstiView = (TextView) view.findViewById(R.id.erToim2View);
                    erTekstiLabel = (TextView) view.findViewById(R.id.erToim2Label);
                    try {
                        SyncDatabase db = SyncDatabase.getInstance(this.activity);
                        Map<Double, ValueList> valueListMap = db.getValueList(SyncDatabase.ErToimColumn);
                        ValueList li = valueListMap.get(transport.yearCode.doubleValue());
                        erTekstiView.setText(li.selite);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                // lastDay and flagCode are resolved through getMultiCodeByKoodi instead of a value
                // list; an exception or a null result (which throws on .selite) hides the view.
                if (transport.lastDay != null) {
                    erTekstiView = (TextView) view.findViewById(R.id.muuLKohdeView);
                    erTekstiLabel = (TextView) view.findViewById(R.id.muuLKohdeLabel);
                    try {
                        SyncDatabase db = SyncDatabase.getInstance(this.activity);
                        erTekstiView.setText(db.getMultiCodeByKoodi(transport.lastDay).selite);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                if (transport.flagCode != null) {
                    erTekstiView = (TextView) view.findViewById(R.id.tuhoLaatuView);
                    erTekstiLabel = (TextView) view.findViewById(R.id.tuhoLaatuLabel);
                    try {
                        SyncDatabase db = SyncDatabase.getInstance(this.activity);
                        erTekstiView.setText(db.getMultiCodeByKoodi(transport.flagCode).selite);
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
                // A stateCode of zero or below shows the "no" string and anything above zero shows
                // "yes"; for example, 0 gives no and 1 gives yes.
                if (transport.stateCode != null) {
                    erTekstiView = (TextView) view.findViewById(R.id.suojaMView);
                    erTekstiLabel = (TextView) view.findViewById(R.id.suojaMLabel);
                    try {
                        if (transport.stateCode <= 0) {
                            erTekstiView.setText(this.activity.getString(R.string.no));
                        } else {
                            erTekstiView.setText(this.activity.getString(R.string.yes));
                        }
                    } catch (Exception ex) {
                        erTekstiView.setVisibility(View.GONE);
                    }
                }
            }
        }

        return view;
    }
}
