/*
 * Shows the active worksite's machine routes as a checkable list and persists which routes are
 * checked. loadRoutes groups features from SyncDatabase into MachineRouteGroup objects and the
 * adapter renders them. Each toggle or select-all change writes the keys of the checked groups to
 * AppSettings through saveSelection. On resume, reload rebuilds the groups and reapplies the
 * stored keys, so after a reload the stored keys decide what is checked. The worksite id is read
 * once in onCreate.
 */
package fi.dorvolix.silvalogis.machine_routes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Feature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MachineRoutesListFragment extends Fragment {

    private ListView listView;
    private MachineRoutesAdapter adapter;
    private String selectedWorksite;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Cached for the fragment's lifetime; loadRoutes and reload use this value, not a fresh
        // read.
        selectedWorksite = AppSettings.getActiveWorksiteId(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_list_machine_routes, container, false);

        adapter = new MachineRoutesAdapter(getActivity(), R.layout.single_item, loadRoutes());
        // Restores the selection from a saved state. onResume runs afterwards and calls reload,
        // which sets every position again from the stored keys.
        adapter.getSelection().restoreState(savedInstanceState, null);

        listView = (ListView)contentView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        // Without a worksite no click listener is attached, and loadRoutes returns no groups
        // anyway.
        if (selectedWorksite != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Order on a toggle: change the item, redraw the rows, refresh the select-all
                    // box and count, then persist the new selection.
                    if (adapter.getSelection().isSelectionMode()) {
                        adapter.getSelection().toggleItem(position);
                        adapter.notifyDataSetChanged();
                        setupSelectAll(getView());
                        saveSelection();
                    }
                    else {
                        adapter.getRoute(position);
                    }
                }
            });
        }
        updateEmptyState(contentView);

        setupSelectAll(contentView);

        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        adapter.getSelection().saveState(outState, null);
        super.onSaveInstanceState(outState);
    }

    /**
     * The listener is attached after the checkbox state is set below, so setting that state
     * does not run setAllSelected or saveSelection; only a later change of the box does.
     */
    private void setupSelectAll(View v) {
        CheckBox selectAllView = (CheckBox)v.findViewById(R.id.checkBoxSelectAll);
        // The old listener is removed first so that the setChecked calls below cannot trigger a
        // select-all or clear-all and a save.
        selectAllView.setOnCheckedChangeListener(null);
        ViewGroup selectAllLayout = (ViewGroup)v.findViewById(R.id.layout_select_all);
        if(adapter.getSelection().isSelectionMode()) {
            selectAllLayout.setVisibility(View.VISIBLE);
            selectAllView.setChecked(adapter.getSelection().isAllSelected());
        }
        else {
            selectAllLayout.setVisibility(View.GONE);
            selectAllView.setChecked(false);
        }
        selectAllView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    adapter.getSelection().setAllSelected(true);
                }
                else {
                    adapter.getSelection().setAllSelected(false);
                }
                updateSelectedCount(v);

                saveSelection();
            }
        });

        // Redraws the rows so their checkboxes follow a select-all change.
        adapter.notifyDataSetChanged();

        updateSelectedCount(v);
    }

    private void updateSelectedCount(View v) {
        TextView selectedCountView = (TextView)v.findViewById(R.id.text_selected_count);
        int count = adapter.getSelection().getSelectedCount();
        // Zero gives an empty text; otherwise the count, for example 3, is formatted into the
        // n_selected string.
        selectedCountView.setText(count == 0 ? "" : String.format(getString(R.string.n_selected), count));

    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Try to reload and refresh the list
     */
    public void reload() {
        // setRoutes must come before updateSelection because selection positions index the new
        // list. Without a worksite only the empty state is refreshed.
        if(selectedWorksite != null) {

            adapter.setRoutes(loadRoutes());
            adapter.updateSelection();
            updateSelectedCount(getView());
            adapter.notifyDataSetChanged();
        }
        // Runs in both branches, so the empty text also appears when no worksite is set.
        updateEmptyState(getView());
    }

    private  List<MachineRouteGroup> loadRoutes() {
        List<MachineRouteGroup> routes = new ArrayList<MachineRouteGroup>();
        if(selectedWorksite != null) {
            SyncDatabase dataSource = SyncDatabase.getInstance(getContext());
            MachineRouteGroup lastGroup = null;
            for (Feature e : dataSource.getMachineRoutes(selectedWorksite, null)) {
                // Only consecutive features with the same rivi share a group. For example, rivi
                // values A, A, B, A give three groups A, B, A, and the two A groups have the same
                // key.
                if(lastGroup == null || !lastGroup.machineId.equals(e.rivi)) {
                    // The worksite id is taken from pvt and the machine id from rivi.
                    lastGroup = new MachineRouteGroup(e.pvt, e.rivi);
                    routes.add(lastGroup);
                }
                lastGroup.entries.add(e);
            }
        }

        return routes;
    }

    /** Hides list and shows a text instead if it's empty */
    private void updateEmptyState(View contentView) {
        // getView() is null before onCreateView and after the view is destroyed, so reload may
        // pass null here.
        if(contentView == null) {
            return;
        }
        TextView emptyTextView = (TextView) contentView.findViewById(android.R.id.empty);
        if (adapter != null && adapter.getCount() <= 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // The message is chosen from a fresh read of the active worksite, not from the cached
            // selectedWorksite.
            if (AppSettings.getActiveWorksiteId(getContext()) == null) {
                emptyTextView.setText(R.string.no_worksite_selected);
            } else {
                emptyTextView.setText(R.string.no_saved_machine_routes);
            }
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void saveSelection() {
        Set<String> selection = new HashSet<String>();
        // Replaces the whole stored set with the keys of the currently selected groups; groups
        // with equal keys collapse into one entry.
        List<MachineRouteGroup> selected = new ArrayList<>(adapter.getSelection().getSelectedItems());
        for (MachineRouteGroup g:selected) {
            selection.add(g.getKey());
        }
        AppSettings.setShownMachineRouteIds(getContext(), selection);
    }
}
