/*
 * Binds a list of MachineRouteGroup objects to checkable list rows that show a machine title, a
 * time span and a total length. Rows are reused through a ViewHolder kept in each row's tag.
 * Selection lives in a SelectionManager, which reads items back through the ItemProvider methods
 * and asks for redraws through notifyChanged. updateSelection copies the persisted shown-route
 * keys from AppSettings into that manager by list position.
 */
package fi.dorvolix.silvalogis.machine_routes;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melletor.karttaselaincore.annotations.SelectionManager;
import com.melletor.karttaselaincore.database.sync.Machine;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MachineRoutesAdapter extends ArrayAdapter<MachineRouteGroup> implements SelectionManager.ItemProvider {
    Context context;

    private LayoutInflater inflater;
    private List<MachineRouteGroup> routes;
    private SelectionManager<MachineRouteGroup> selection;
    private int itemLayout;

    /**
     * Field initializers run right after super(context, layout), so getContext() already works
     * here. The map of machine-type labels is read once per adapter and is keyed by the type code
     * as a Double.
     */
    Map<Double, ValueList> machines = SyncDatabase.getInstance(getContext()).getValueList(SyncDatabase.MachineTypeColumn);

    /**
     * Selects a position exactly when its group's key is among the stored ids. Positions follow
     * the current routes order, so call this after setRoutes.
     */
    public void updateSelection() {
        Set<String> shownIds = AppSettings.getShownMachineRouteIds(getContext());

        int index = 0;
        for (MachineRouteGroup route:routes) {
            selection.setItemSelected(index++, shownIds.contains(route.getKey()));
        }
    }

    public MachineRoutesAdapter(Context context, int layout, List<MachineRouteGroup> objects) {
        // The layout argument goes only to the superclass. Rows are inflated from
        // list_item_machine_route, and items come from routes rather than the superclass's own
        // storage, which is why getCount and the item getters are overridden.
        super(context, layout);

        this.routes = objects;
        this.context = context;
        this.itemLayout = R.layout.list_item_machine_route;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // item selection support
        selection = new SelectionManager<MachineRouteGroup>(this);
        // Selection mode is on from the start, so the fragment's row click handler takes its
        // toggle branch.
        selection.setSelectionMode(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Only a new row is inflated and given a ViewHolder; a recycled row already carries one in
        // its tag.
        if (rowView == null) {
            rowView = inflater.inflate(itemLayout, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView) rowView.findViewById(R.id.text_single_item_title);
            viewHolder.length = (TextView) rowView.findViewById(R.id.machine_route_length);
            viewHolder.subtitle = (TextView)rowView.findViewById(R.id.text_single_item_subtitle);
            viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.checkBoxDeleteItem);

            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        bindView(holder, position);
        // The checkbox is refreshed on every bind because a recycled row still shows the state of
        // its previous position.
        selection.updateCheckBox(holder.checkBox, position);

        return rowView;
    }

    protected void bindView(ViewHolder holder, int position) {
        MachineRouteGroup route = routes.get(position);
        Machine machine = route.getMachine(getContext());

        if(machine != null) {
            if(machine.machineType != null) {
                // Title fallback order: the type label plus the registration number when the type
                // is found; otherwise the registration number; otherwise the unknown-machine
                // string.
                ValueList category = machines.get(Double.valueOf(machine.machineType));
                if(category != null) {
                    holder.title.setText(category.selite + " " + machine.registrationNumber);
                } else {
                    holder.title.setText(machine.registrationNumber != null ? machine.registrationNumber
                            : getContext().getString(R.string.route_title_unknown_machine));
                }
            } else if(machine.registrationNumber != null) {
                holder.title.setText(machine.registrationNumber);
            } else {
                holder.title.setText(R.string.route_title_unknown_machine);
            }
        } else {
            holder.title.setText(R.string.route_title_unknown_machine);
        }
        // The machine id is compared as text with this device's resource id, so resource id 42
        // matches machineId "42" and that row is drawn green.
        if(route.machineId.equals(String.valueOf(AppSettings.getResourceId(getContext())))) {
            holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.mhyGreen));
        } else {
            holder.title.setTextColor(ContextCompat.getColor(getContext(), R.color.primaryText));
        }

        long startTime = route.getStartTime();
        String stringTime = "";

        // A start time of 0 or below leaves the subtitle empty. Otherwise the subtitle reads
        // "dd.MM.yyyy, HH:mm:ss - ", and the end time is appended only when getEndTime is
        // positive.
        if(startTime > 0) {
            Date startDate = new Date(startTime);
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");

            stringTime = format.format(startDate) + " - ";
            long endTime = route.getEndTime();
            if (endTime > 0) {
                stringTime += format.format(new Date(endTime));

            }
            holder.subtitle.setText(stringTime);
        } else {
            holder.subtitle.setText(stringTime);
        }
        holder.length.setText(formatLength(getContext(), route.getTotalLength(getContext())));
    }

    /**
     * Values above 1000 are divided by 1000 and use the kilometre string; others use the metre
     * string. For example, 2500 becomes 2.5 in the kilometre format, while exactly 1000 stays in
     * metres.
     */
    private String formatLength(Context context, double length) {
        String routeLength = length > 1000 ?
                String.format(context.getString(R.string.route_length_value_kilometers), length/1000) :
                String.format(context.getString(R.string.route_length_value_meters), length);

        return routeLength;
    }


    @Override
    public int getCount() {
        return routes.size();
    }

    public MachineRouteGroup getRoute(int position) {
        return routes.get(position);
    }


    protected List<MachineRouteGroup> getRoutes() {
        return routes;
    }

    /**
     * The ItemProvider methods let the SelectionManager reach items by position and request a list
     * redraw.
     */
    @Override
    public Object getItemAt(int position) {
        return getRoute(position);
    }

    @Override
    public List<MachineRouteGroup> getItems() {
        return getRoutes();
    }

    @Override
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public SelectionManager<MachineRouteGroup> getSelection() {
        return selection;
    }

    /**
     * Only the list reference is replaced; the selection is not remapped to the new positions, so
     * callers must run updateSelection afterwards, as reload does.
     */
    public void setRoutes(List<MachineRouteGroup> routes) {
        this.routes = routes;
        notifyDataSetChanged();

    }

    /**
     * Holds the views of one list row
     */
    protected static class ViewHolder {
        protected TextView title;
        protected TextView length;
        protected TextView subtitle;
        protected CheckBox checkBox;
    }
}
