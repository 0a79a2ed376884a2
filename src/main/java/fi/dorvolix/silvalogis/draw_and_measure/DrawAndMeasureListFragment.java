/*
 * Lists the drawings that the current resource has on the active worksite, loaded from
 * SyncDatabase into an adapter with a selection model. Every selection change and every refresh
 * pushes the selected features up to the host activity, whose menu items depend on them. The
 * selection is saved with the instance state and restored in onCreateView; keepRestoredSelection
 * lets the refresh that onResume runs next keep it instead of clearing it. The fragment must sit
 * in DrawAndMeasureListActivity, since it casts its activity to that type.
 */
package fi.dorvolix.silvalogis.draw_and_measure;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

import java.util.List;

public class DrawAndMeasureListFragment extends Fragment {

    private DrawAndMeasureAdapter adapter;
    private ListView listView;
    /**
     * Read once in onCreate; when null, rows are not clickable and refresh does not reload the
     * list.
     */
    private String worksiteId;
    /**
     * True only from a state restore in onCreateView until the next refresh.
     */
    private boolean keepRestoredSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        worksiteId = AppSettings.getActiveWorksiteId(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_list_draw_and_measure, container, false);

        adapter = new DrawAndMeasureAdapter(getActivity(), R.layout.single_item, loadDrawings(), new DrawAndMeasureAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(MapFeature item) {
                // Redraws the rows so the selection marks update, then tells the activity so its
                // menu follows.
                adapter.notifyDataSetChanged();
                pushSelectedItems();
            }
        });

        adapter.getSelectionModel().restoreState(savedInstanceState, null);
        // Restoring happens before onResume, whose refresh would otherwise clear the restored
        // selection.
        keepRestoredSelection = savedInstanceState != null;

        listView = (ListView) root.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        // Tapping a row opens that drawing's worksite area only when a worksite is active.
        if (worksiteId != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DrawAndMeasureListActivity activity = (DrawAndMeasureListActivity) getActivity();
                    // getActivity is null once the fragment is detached, so the tap is then
                    // ignored.
                    if (activity != null) {
                        MapFeature selectedMapFeature = adapter.getEntry(position);

                        activity.selectDrawingWorkSite(selectedMapFeature);
                    }
                }
            });
        }

        // Show or hide the empty view
        updateEmptyView(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up drawings saved or deleted while another screen was
        // shown.
        refresh();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ((DrawAndMeasureListActivity) getActivity()).setListFragment(this);
    }

    /**
     * Reloads the list and clears the selection, except on the first refresh after a selection was
     * restored in onCreateView, then pushes the selection so the activity's edit and delete items
     * follow it. Without a worksite the list is not reloaded, but the selection is still pushed.
     */
    public void refresh() {
        if (worksiteId != null) {
            adapter.setItems(loadDrawings());
            adapter.notifyDataSetChanged();
            if (!keepRestoredSelection) {
                adapter.getSelectionModel().clearSelection();
            }
        }
        // Cleared even without a worksite, so only one refresh can keep a restored selection.
        keepRestoredSelection = false;

        // getView is null before the view exists, and updateEmptyView then returns at once.
        updateEmptyView(getView());
        pushSelectedItems();
    }

    private void pushSelectedItems() {
        DrawAndMeasureListActivity activity = (DrawAndMeasureListActivity) getActivity();
        if (activity != null) {
            activity.setSelectedItems(adapter.getSelectedItems());
        }
    }

    private List<MapFeature> loadDrawings() {
        // Filters by both the worksite id and the current resource id.
        return SyncDatabase.getInstance(getContext()).getWorksiteGeometriesForResource(worksiteId, AppSettings.getResourceId(getContext()));
    }

    /**
     * With no rows the list is hidden and the message says whether a worksite is missing or no
     * drawings exist; the worksite is read again from AppSettings rather than from the cached
     * field.
     */
    private void updateEmptyView(View root) {
        if (root == null) {
            return;
        }
        TextView emptyText = (TextView) root.findViewById(android.R.id.empty);

        if (adapter != null && adapter.getCount() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            if (AppSettings.getActiveWorksiteId(getContext()) == null) {
                emptyText.setText(R.string.no_worksite_selected);
            } else {
                emptyText.setText(R.string.no_saved_drawings);
            }

        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before super so the selection is in the bundle that onCreateView later restores.
        adapter.getSelectionModel().saveState(outState, null);
        super.onSaveInstanceState(outState);
    }
}
