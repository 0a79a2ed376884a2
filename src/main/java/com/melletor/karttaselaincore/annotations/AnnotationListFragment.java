/*
 * Shows stored annotations, filtered by type, keyword and search text, in a list. A tap on a row
 * either selects that marker on the map or, once a long press has turned on multi-select mode,
 * toggles the row in the adapter's SelectionManager. Filters come from fragment arguments, and
 * after recreation a saved search string takes precedence; every filter change or resume queries
 * SyncDatabase2 again and swaps the adapter's list. A select-all bar and a selected-count label
 * follow the selection mode, and an empty-state message says why nothing is listed. The host
 * activity must implement AnnotationsListener and can drive selection through the
 * AnnotationSelectable methods.
 */
package com.melletor.karttaselaincore.annotations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.sync.SyncManager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class AnnotationListFragment extends Fragment implements AnnotationSelectable {

    private ListView listView;
    private AnnotationAdapter adapter;
    private AnnotationsListener callback;
    private String annotationType = null;
    private String keywordFilter = null;
    private String searchFilter = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time if the host activity does not implement
            // AnnotationsListener.
            callback = (AnnotationsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnShowMenuItemsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // A search string saved across recreation wins over the search_filter argument; the
        // argument check below skips search_filter in that case.
        if (savedInstanceState != null && savedInstanceState.containsKey("searchstring")){
            searchFilter = savedInstanceState.getString("searchstring");
        }

        if (getArguments() != null){

            if (getArguments().containsKey("annotation_type")){
                annotationType = getArguments().getString("annotation_type");
            }

            if (getArguments().containsKey("keyword_filter")){
                keywordFilter = getArguments().getString("keyword_filter");
            }

            if (getArguments().containsKey("search_filter") && (savedInstanceState == null || !savedInstanceState.containsKey("searchstring"))){
                searchFilter = getArguments().getString("search_filter");
            }
        }

        final View view = inflater.inflate(R.layout.fragment_list_annotations, container, false);

        // Loads the first rows with all three filters; onResume loads them again through
        // setSearchFilter.
        List<SyncItem> annotations = SyncDatabase2.getInstance(getActivity()).queryAnnotations(annotationType, keywordFilter, searchFilter);

        adapter = new AnnotationAdapter(getActivity(), R.layout.single_item, annotations, new AnnotationAdapter.OnAnnotationClickListener() {
            @Override
            public void onAnnotationClick(SyncItem annotation) {
                Intent intent = new Intent(getActivity(), AnnotationDetailsActivity.class);
                // Only the annotation's id travels in the intent.
                intent.putExtra("id", annotation.id);
                getActivity().startActivity(intent);
            }
        });

        // Selection is restored once the adapter exists and before the list is attached, passing
        // the saved bundle, which is null on a first start, together with the current search
        // filter.
        adapter.getSelectionHelper().restoreState(savedInstanceState, searchFilter);

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                // If multi-select delete mode is active
                if (adapter.getSelectionHelper().isSelectionMode()){

                    // In selection mode a tap toggles the row instead of moving the map.
                    adapter.getSelectionHelper().toggleItem(position);

                    adapter.notifyDataSetChanged();
                    // Refreshing the select-all bar keeps its checkbox and count in step with the
                    // toggled row.
                    setupSelectAll(getView());

                    // Normal mode - show annotation on the map
                }else{
                    // Show the annotation on the map
                    SyncItem annotation = adapter.getAnnotation(position);
                    // Outside selection mode the map is told to select this annotation's marker by
                    // id.
                    MapManager.selectMarker(getActivity(), annotation.id);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, final int position, long id) {

                // Set multi-select delete mode
                adapter.getSelectionHelper().setSelectionMode(true);
                // A long press turns on selection mode with the pressed row already selected,
                // redraws, then notifies the host through onAnnotationsChanged; returning true
                // consumes the press.
                adapter.getSelectionHelper().setItemSelected(position, true);

                adapter.notifyDataSetChanged();
                setupSelectAll(view);
                callback.onAnnotationsChanged();
                return true;
            }
        });

        updateEmptyView(view);
        setupSelectAll(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Selection state and the search string go into the bundle before super; onCreateView
        // reads both back.
        adapter.getSelectionHelper().saveState(outState, searchFilter);
        outState.putString("searchstring", searchFilter);
        super.onSaveInstanceState(outState);
    }

    private void setupSelectAll(final View view) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxSelectAll);
        checkBox.setOnCheckedChangeListener(null);

        ViewGroup layout = (ViewGroup) view.findViewById(R.id.layout_select_all);
        // The bar is visible only in selection mode, where its checkbox reflects whether every
        // item is selected; outside that mode the box is cleared.
        if (adapter.getSelectionHelper().isSelectionMode()){
            layout.setVisibility(View.VISIBLE);
            checkBox.setChecked(adapter.getSelectionHelper().isAllSelected());
        } else {
            layout.setVisibility(View.GONE);
            checkBox.setChecked(false);
        }

        // setChecked above runs with no listener attached, so only user changes call
        // setAllSelected.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                if (selected) {
                    adapter.getSelectionHelper().setAllSelected(true);
                } else {
                    adapter.getSelectionHelper().setAllSelected(false);
                }

                updateSelectedCount(view);
            }
        });

        updateSelectedCount(view);
    }

    private void updateSelectedCount(View view){
        TextView textView = (TextView) view.findViewById(R.id.text_selected_count);
        int selectedCount = adapter.getSelectionHelper().getSelectedCount();
        // Zero selected clears the label; otherwise the count fills the n_selected format, so 3
        // selected rows formats that string with 3.
        textView.setText(selectedCount == 0 ? "" : String.format(getString(R.string.n_selected), selectedCount));
    }

    @Override
    public void setAllSelected(boolean selected) {
        if (adapter != null){
            adapter.getSelectionHelper().setSelectionMode(selected);
            adapter.notifyDataSetChanged();
            setupSelectAll(getView());
        }
    }

    @Override
    public boolean isSelectionMode() {
        if (adapter != null){
            return adapter.getSelectionHelper().isSelectionMode();
        }
        return false;
    }

    @Override
    public List<SyncItem> getSelectedAnnotations() {
        // Returns a new list, so callers can change it without touching the manager's own
        // collection.
        return new ArrayList<>(adapter.getSelectionHelper().getSelectedItems());
    }

    /**
     * Queries again with the new search text and the fixed type and keyword filters, swaps the
     * adapter's list and refreshes the empty state; adapter is used directly, so onCreateView must
     * have run first.
     */
    public void setSearchFilter(String searchFilter) {
        this.searchFilter = searchFilter;
        SyncDatabase2 db = SyncDatabase2.getInstance(getActivity());
        adapter.setAnnotations(db.queryAnnotations(annotationType, keywordFilter, this.searchFilter));
        updateEmptyView(getView());
    }

    @Override
    public boolean isEmpty() {
        return adapter.getCount() == 0;
    }

    private void updateEmptyView(View view) {
        // getView() is null when the fragment has no view, and the empty state is skipped then.
        if (view == null) {
            return;
        }
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        // Messages are tried in order: pending download, active search, then type; for example, a
        // place list whose search matches nothing shows search_no_results, not no_saved_locations.
        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (SyncManager.hasPendingDownload(getContext())) {
                emptyView.setText(R.string.synchronizing_annotations);
            } else if (!TextUtils.isEmpty(searchFilter)) {
                emptyView.setText(R.string.search_no_results);
            } else if ("place".equals(annotationType)) {
                emptyView.setText(R.string.no_saved_locations);
            } else if ("route".equals(annotationType)) {
                emptyView.setText(R.string.no_saved_routes);
            } else {
                emptyView.setText(R.string.no_saved_locations_or_routes);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying the current filter reloads from the database on every resume, so changes
        // stored while the fragment was paused are shown.
        setSearchFilter(searchFilter);
    }
}
