/*
 * Lists map features in a ListView with a checkbox on each row, showing the feature's type name,
 * an optional label line and, for area or paintable features, a length and area computed through
 * SyncDatabase from the stored geometry. A SelectionManager, enabled with setSelectionMode(true),
 * tracks the checked rows. Each checkbox change first records the row in that manager and then
 * reports the feature to the OnSelectionChangedListener given at construction. The adapter is also
 * the manager's ItemProvider, so the manager reads rows back through getItemAt and getItems and
 * asks for a redraw through notifyChanged.
 */
package fi.dorvolix.silvalogis.draw_and_measure;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melletor.karttaselaincore.annotations.SelectionManager;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.vividsolutions.jts.io.WKBWriter;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.machine_routes.MachineRouteGroup;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DrawAndMeasureAdapter extends ArrayAdapter<MachineRouteGroup> implements SelectionManager.ItemProvider {

    /**
     * Held by reference and read directly by getCount, getEntry and bindView; the superclass
     * constructor receives no items, so rows come only from this list.
     */
    private List<MapFeature> items;
    Context context;
    private int layoutId;
    private LayoutInflater inflater;
    WKBWriter wkbWriter = new WKBWriter();
    Map<Double, ValueList> valueCache = SyncDatabase.getInstance(getContext()).getValueList(SyncDatabase.MachineTypeColumn);

    private SelectionManager<MapFeature> selection;
    
    private OnSelectionChangedListener listener;

    /**
     * Constructor
     *
     * @param context The current context.
     * @param resource The layout resource ID passed to the superclass.
     * @param items The objects to represent in the ListView.
     */
    public DrawAndMeasureAdapter(final Context context, final int resource, final List<MapFeature> items,
    								OnSelectionChangedListener listener) {
        super(context, resource);
        this.items = items;
        this.context = context;
        // Rows inflate from this fixed layout; the resource argument reaches only the superclass.
        layoutId = R.layout.list_item_draw_and_measure;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The manager takes this adapter as its ItemProvider, which is how it reaches getItemAt,
        // getItems and notifyChanged.
        selection = new SelectionManager<MapFeature>(this);
        selection.setSelectionMode(true);

        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A fresh row inflates the layout once and caches its child views in a ViewHolder tag;
        // recycled rows reuse that holder without looking the views up again.
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, null);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.titleText = (TextView) convertView.findViewById(R.id.text_single_item_title);
            viewHolder.valuesText = (TextView) convertView.findViewById(R.id.draw_and_measure_values);
            viewHolder.subtitleText = (TextView) convertView.findViewById(R.id.text_single_item_subtitle);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxDeleteItem);
            viewHolder.container = (ViewGroup) convertView.findViewById(R.id.layout_single_item);
            convertView.setTag(viewHolder);
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();;
        bindView(viewHolder, position);
        // The selection manager updates the checkbox for this position after bindView has attached
        // the row's listener.
        selection.updateCheckBox(viewHolder.checkBox, position);
        return convertView;
    }

    protected void bindView(final ViewHolder viewHolder, final int position) {
        final MapFeature feature = items.get(position);

        viewHolder.titleText.setText(MapFeature.getTypeName(getContext(), feature.featureType));

        if (!TextUtils.isEmpty(feature.getLabelText())) {
            viewHolder.subtitleText.setText(feature.getLabelText());
            viewHolder.subtitleText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.subtitleText.setVisibility(View.GONE);
        }

        // Both values stay zero for features that are neither area nor paintable, which hides the
        // values line below.
        double area = 0;
        double length = 0;

        String routeValueText = "";
        if (feature.isArea()) {
            // Area comes from the multipolygon serialized to WKB with the shared writer; length
            // uses the stored geometry bytes, with a flag that is true only when featureType is
            // 77.
            area = SyncDatabase.getInstance(getContext()).calculateRouteArea(wkbWriter.write(feature.getMultiPolygon()));
            length = SyncDatabase.getInstance(getContext()).calculateRouteLength(feature.getGeometryBytes(), feature.featureType == 77);
        } else if (feature.isPaintable()) {
            length = SyncDatabase.getInstance(getContext()).calculateRouteLength(feature.getGeometryBytes(), feature.featureType == 77);
        }

        // Worked cases: length 120 with area 0 shows only the formatted length; length 120 with
        // area 500 shows the length, a comma and the area; length 0 hides the line even when the
        // area is positive.
        if (length > 0) {
            viewHolder.valuesText.setVisibility(View.VISIBLE);

            if (area > 0) {
                routeValueText = ViewUtils.formatRouteLength(getContext(), length) + ", " + ViewUtils.formatRouteArea(getContext(), area);
            } else {
                routeValueText = ViewUtils.formatRouteLength(getContext(), length);
            }

            viewHolder.valuesText.setText(routeValueText);

        } else {
            viewHolder.valuesText.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so that a recycled checkbox reports this row's
        // position and feature; the selection is recorded before the outside listener is told.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                selection.setItemSelected(position, isChecked);
                listener.onSelectionChanged(feature);
            }
        });
    }

    @Override
    public int getCount() {
        // Counts the items field rather than the superclass contents.
        return items.size();
    }

    public MapFeature getEntry(final int position) {
        return items.get(position);
    }

    @Override
    public Object getItemAt(final int position) {
        // Lets the selection manager fetch a row by position through getEntry.
        return getEntry(position);
    }

    @Override
    public List<MapFeature> getItems() {
        return items;
    }

    public Collection<MapFeature> getSelectedItems() {
        return selection.getSelectedItems();
    }

    @Override
    public void notifyChanged() {
        // Forwards the manager's change notification so the list redraws.
        notifyDataSetChanged();
    }

    public SelectionManager<MapFeature> getSelectionModel() {
        return selection;
    }

    public void setItems(final List<MapFeature> items) {
        // Swaps the list reference and redraws all rows from the new list.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so getView looks them up only once for each inflated row.
     */
    protected static class ViewHolder {
        protected TextView titleText;
        protected TextView valuesText;
        protected TextView subtitleText;
        protected CheckBox checkBox;
        protected ViewGroup container;
    }
    
    /**
     * Receives the feature whose checkbox was just toggled, after its selection state has been
     * updated in the manager.
     */
    public interface OnSelectionChangedListener {
    	public void onSelectionChanged(MapFeature feature);
    }
}
