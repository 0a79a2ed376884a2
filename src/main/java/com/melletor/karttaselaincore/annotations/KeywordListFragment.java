/*
 * Shows the keyword list page. Each row is a keyword with its counts, and tapping a row opens
 * AnnotationsListActivity limited to that keyword. A long press enters selection mode; after that,
 * taps toggle rows and a select-all bar shows the selected count. The host activity must implement
 * AnnotationsListener and is notified through it. The list is read from SyncDatabase2 in
 * onCreateView and read again in onResume and in applySearchFilter, always with the current search
 * filter. Selection is saved with that filter and restored only under the same filter, and
 * getSelectedAnnotations expands the selected keywords into their items.
 */
package com.melletor.karttaselaincore.annotations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class KeywordListFragment extends Fragment implements AnnotationSelectable {
    private ListView listView;
    private SelectionManager<String> selectionManager;
    private KeywordListAdapter adapter;
    private TreeMap<String, Integer[]> keywordCounts;
    private String searchFilter;
    private AnnotationsListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown at once, so attaching to a host that does not implement
            // AnnotationsListener fails here rather than later, when the listener is called.
            listener = (AnnotationsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnShowMenuItemsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The filter is set by AnnotationsPagerAdapter when a search is active; when it is absent
        // it stays null, which the queries treat as no filter.
        if (getArguments() != null && getArguments().containsKey("search_filter")) {
            searchFilter = getArguments().getString("search_filter");
        }

        final View rootView = inflater.inflate(R.layout.fragment_list_annotations, container, false);

        // Query keywords with their item counts
        SyncDatabase2 syncDb = SyncDatabase2.getInstance(getContext());
        // This first fill uses the same query as onResume, so restored positions match its rows.
        keywordCounts = syncDb.getKeywordCountsIncludingEmpty(searchFilter, null, true);

        // Populate keyword list
        adapter = new KeywordListAdapter(getActivity(), R.layout.single_item, keywordCounts);
        selectionManager = adapter.getSelectionManager();
        // This must run after the adapter exists, because restoring calls getItemAt for each saved
        // position. Positions are restored only when the saved filter matches the current one, or
        // both are empty.
        selectionManager.restoreState(savedInstanceState, searchFilter);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setAdapter(adapter);

        // Open individual keyword lists on click; when in selection mode, select keywords instead
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap toggles the row, then the select-all bar and the
                // selected count are refreshed.
                if (selectionManager.isSelectionMode()) {
                    // Toggle selection
                    selectionManager.toggleItem(position);
                    adapter.notifyDataSetChanged();
                    setupSelectAll(getView());
                } else {
                    // The position indexes the sorted keys, the same way the adapter does. The
                    // empty keyword of the "no keywords" row is passed on as an empty filter.
                    String keyword = (String) keywordCounts.keySet().toArray()[position];
                    Intent intent = new Intent(getActivity(), AnnotationsListActivity.class);
                    intent.putExtra("keyword_filter", keyword);
                    getActivity().startActivity(intent);
                }
            }

        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The pressed row is selected, and returning true consumes the long press so no
                // click is also delivered.
                selectionManager.setSelectionMode(true);
                selectionManager.setItemSelected(position, true );
                adapter.notifyDataSetChanged();
                setupSelectAll(rootView);
                listener.onAnnotationsChanged();
                return true;
            }
        });

        updateEmptyView(rootView);

        setupSelectAll(rootView);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // State is written only in selection mode. The filter is stored with the positions so that
        // a restore under a different filter ignores them.
        selectionManager.saveState(bundle, searchFilter);

        super.onSaveInstanceState(bundle);
    }

    /**
     * This runs after every selection change. It shows the select-all bar only in selection mode
     * and replaces the checkbox listener each time.
     */
    private void setupSelectAll(View view) {
        final ViewGroup selectAllLayout = (ViewGroup) view.findViewById(R.id.layout_select_all);
        if (selectionManager.isSelectionMode()) {
            selectAllLayout.setVisibility(View.VISIBLE);
        } else {
            selectAllLayout.setVisibility(View.GONE);
        }
        CheckBox checkBoxAll = (CheckBox) view.findViewById(R.id.checkBoxSelectAll);
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking selects every keyword. Unchecking clears the selection only if
                // select-all was active, and either way the count text is refreshed.
                if (isChecked) {
                    selectionManager.setAllSelected(true);
                } else {
                    selectionManager.setAllSelected(false);
                }
                updateSelectedCount(view);
            }
        });

        updateSelectedCount(view);
    }

    private void updateSelectedCount(View groupView) {
        TextView textSelectedCount = (TextView) groupView.findViewById(R.id.text_selected_count);
        int selectedCount = adapter.getSelectionManager().getSelectedCount();
        String selectedText = "";

        if (selectedCount > 0) {
            // For example, 3 selected rows give the n_selected text formatted with 3, while 0
            // leaves the text empty.
            selectedText = String.format(getString(R.string.n_selected), selectedCount);
        }

        textSelectedCount.setText(selectedText);
    }

    @Override
    public void setAllSelected(boolean selected) {
        if (adapter != null) {
            selectionManager.setSelectionMode(selected);
            adapter.notifyDataSetChanged();
            setupSelectAll(getView());
        }
    }

    @Override
    public boolean isSelectionMode() {
        if (adapter != null) {
            return selectionManager.isSelectionMode();
        }
        return false;
    }

    @Override
    public List<SyncItem> getSelectedAnnotations() {
        // Identify selected keywords and retrieve items with those keywords
        List<SyncItem> selectedItems = new ArrayList<>();

        // Each selected keyword is queried separately with the current search filter, and the
        // results are appended in turn.
        for (String keyword : selectionManager.getSelectedItems()) {
            selectedItems.addAll(SyncDatabase2.getInstance(getContext()).queryAnnotations(null, keyword, searchFilter));
        }

        return selectedItems;
    }

    public void applySearchFilter(String searchFilter) {
        // The list is read again from the database and the adapter's map is replaced. The view may
        // still be null here, which updateEmptyView tolerates.
        this.searchFilter = searchFilter;

        SyncDatabase2 syncDb = SyncDatabase2.getInstance(getContext());
        keywordCounts = syncDb.getKeywordCountsIncludingEmpty(this.searchFilter, null, true);

        adapter.setKeywordCounts(keywordCounts);

        updateEmptyView(getView());
    }


    @Override
    public boolean isEmpty() {
        // The empty-keyword row counts as a row.
        return adapter.getCount() == 0;
    }

    private void updateEmptyView(View view) {
        if (view == null) {
            return;
        }
        TextView emptyTextView = (TextView) view.findViewById(android.R.id.empty);

        if (keywordCounts.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            // A non-empty filter means the search matched nothing; otherwise there are simply no
            // keywords saved.
            if (!TextUtils.isEmpty(searchFilter)) {
                emptyTextView.setText(R.string.search_no_results);
            } else {
                emptyTextView.setText(R.string.no_saved_keywords);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is read again on every resume, including the first one right after
        // onCreateView, so changes made elsewhere appear when the user returns to the page.
        applySearchFilter(searchFilter);
    }
}
