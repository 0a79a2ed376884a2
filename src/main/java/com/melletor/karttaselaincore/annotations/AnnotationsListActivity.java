/*
 * Shows saved annotations on tabbed pages, with a search field in the action bar. The tabs are
 * keywords (only when no keyword filter was passed in), all, places and routes. Search text goes
 * straight to the pager adapter as a filter. The current page fragment's selection mode drives the
 * options menu: show, hide and delete act on its selected annotations, and the edit item toggles
 * selecting all of them. CorePreferences stores both the set of shown annotation ids and, when the
 * list is unfiltered, the last chosen tab. A local "broadcast_sync_succeeded" message refreshes
 * the pages and the sync button and info text.
 */
package com.melletor.karttaselaincore.annotations;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.FeatureLockDialog;

import java.util.List;
import java.util.Set;

public class AnnotationsListActivity extends AppCompatActivity implements
        AnnotationsListener, AlertDialogFragment.DialogCallback {

    private ViewPager viewPager;
    private AnnotationsPagerAdapter listAdapter;
    private SearchView searchView;
    /**
     * Latest search text; it is still null when the adapter is built in onCreate, so the first
     * pages start unfiltered.
     */
    private String searchQuery;
    /**
     * Null means no filter. Any non-null value, including the empty string, drops the keywords tab
     * and sets the screen title.
     */
    private String keywordFilter;
    /**
     * Becomes true at the first onResume. Until then, sync broadcasts update only the sync views
     * and do not refresh the adapter.
     */
    private boolean resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Built with the action bar's themed context so the search field takes the toolbar's
        // styling, not the window's.
        searchView = new SearchView(getSupportActionBar().getThemedContext());

        final Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // Shown as the action bar's custom view, aligned right and centred vertically;
        // setDisplayShowCustomEnabled is needed for it to appear.
        getSupportActionBar().setCustomView(searchView, layoutParams);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        keywordFilter = getIntent().getStringExtra("keyword_filter");

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        if (keywordFilter == null) {
            tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.annotations_tab_title_keywords)));
        } else {
            // An empty filter gets the no-keywords title; any other filter is shown as the title
            // text itself.
            if (keywordFilter.equals("")) {
                setTitle(getString(R.string.no_keywords_title));
            } else {
                setTitle(keywordFilter);
            }
        }
        // Tab positions shift with the filter. Unfiltered: 0 keywords, 1 all, 2 places, 3 routes.
        // Filtered: 0 all, 1 places, 2 routes.
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.annotations_tab_title_all)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.annotations_tab_title_places)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.annotations_tab_title_routes)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter receives the same keyword filter, so its page count and order have to match
        // the tabs built above.
        listAdapter = new AnnotationsPagerAdapter(getSupportFragmentManager(), keywordFilter,
                searchQuery);
        viewPager.setAdapter(listAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Switching tabs drops any selection in the fragment that is current at this
                // point, so bulk actions never carry over to another page.
                disableCurrentEditing();

                // The tab is remembered only in the unfiltered four-tab layout. If no annotation
                // is located, 0 is stored whatever tab was tapped.
                if (keywordFilter == null) {
                    int totalLocatedCount = SyncDatabase2.getInstance(AnnotationsListActivity.this)
                            .countLocatedAnnotations();
                    if (totalLocatedCount == 0) {
                        CorePreferences.setSelectedAnnotationListTab(AnnotationsListActivity.this, 0);
                    } else {
                        CorePreferences.setSelectedAnnotationListTab(AnnotationsListActivity.this,
                                tab.getPosition());
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                disableCurrentEditing();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        // Registered once here and unregistered in onDestroy; LocalBroadcastManager only delivers
        // broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, filter);

        findViewById(R.id.syncAnnotationsToAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync button only hands off to FeatureLockDialog with the AnnotationsSync
                // context.
                FeatureLockDialog.showIfFeatureLocked(AnnotationsListActivity.this, getSupportFragmentManager(),
                        FeatureLockDialog.FeatureContext.AnnotationsSync);
            }
        });

        if (keywordFilter == null) {
            // Example: the saved tab is 0, three annotations are located, and getKeywordCounts
            // returns an empty result, so the pager opens on tab 1 (all). With zero located
            // annotations it opens on tab 0 whatever was saved.
            int originalTab = CorePreferences.getSelectedAnnotationListTab(this);
            int totalLocatedCount = SyncDatabase2.getInstance(this).countLocatedAnnotations();
            boolean located = totalLocatedCount > 0;
            // Without located annotations the first tab is used; with no keywords the "all" tab is shown
            if (!located) {
                originalTab = 0;
            } else if (originalTab == 0 && located &&
                    SyncDatabase2.getInstance(this).getKeywordCounts(null, null).isEmpty()) {
                originalTab = 1;
            }
            viewPager.setCurrentItem(originalTab);
        }
    }

    private void disableCurrentEditing() {
        // Can be null when the adapter has no current fragment yet, for example before the first
        // page is attached.
        AnnotationSelectable fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.setAllSelected(false);
        }
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is refreshed only after the first resume; the sync button and info text
            // are updated on every matching broadcast.
            if (intent.getAction().equals("broadcast_sync_succeeded")) {
                if (resumed) {
                    listAdapter.notifyDataSetChanged();
                }
                updateSyncViews();
            }
        }
    };

    /**
     * The sync button shows when annotations exist, full sync is on, and at least one of these
     * holds: no auth token, unconfirmed email or invalid subscription. Example: 10 annotations,
     * full sync on, token present but email unconfirmed, so the button is visible.
     */
    private void updateSyncViews() {
        if (SyncDatabase2.getInstance(this).countAnnotations() > 0
                && CorePreferences.isFullSyncEnabled(this)
                && (!CorePreferences.hasAuthToken(this)
                || !CorePreferences.isEmailConfirmed(this)
                || !CorePreferences.isSubscriptionValid(this))) {
            findViewById(R.id.syncAnnotationsToAccountButton).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.syncAnnotationsToAccountButton).setVisibility(View.GONE);
            if (SyncManager.exceedsUploadLimit("annotations")) {
                findViewById(R.id.annotationsInfoText).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.annotationsInfoText).setVisibility(View.GONE);
            }
        }

        // Whatever the branch above did, this block finally sets the info text's visibility from
        // the upload limit alone.
        TextView infoTextView = (TextView) findViewById(R.id.annotationsInfoText);
        if (SyncManager.exceedsUploadLimit("annotations")) {
            infoTextView.setVisibility(View.VISIBLE);
            infoTextView.setText(R.string.annotation_sync_error_warning_title);
            infoTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The limit message is formatted with the value 5000; the dialog has only a
                    // back button.
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                            String.format(getString(R.string.annotation_limit_exceeded_info),
                                    5000),
                            getString(R.string.back), null);
                }
            });
        } else {
            infoTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the sync views each time the screen returns and turns on adapter refresh for
        // later sync broadcasts.
        updateSyncViews();
        resumed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.annotations_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the search field to this activity's searchable configuration from SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.search_annotation_hint));
        // IME_ACTION_DONE with no submit button means filtering happens as the user types, not on
        // a submit.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setSubmitButtonEnabled(false);
        searchView.setFocusable(false);

        // Expands the search field when it already holds text, so an existing query stays visible
        // after the menu is rebuilt.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setIconified(false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke stores the text and pushes it to the adapter at once; an empty
                // string is passed through as it is.
                AnnotationsListActivity.this.searchQuery = newText;
                listAdapter.setSearchFilter(searchQuery);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                return false;
            }
        });

        // The restore-legacy item appears only when the caller set this extra; it is hidden
        // otherwise.
        if (getIntent().hasExtra("extra_can_restore_legacy")) {
            MenuItem restoreLegacyMenuItem = menu.findItem(R.id.restore_legacy);
            restoreLegacyMenuItem.setVisible(true);
        }

        return true;
    }

    private AnnotationSelectable getCurrentFragment() {
        // Casts whatever fragment the adapter reports as current, so each page fragment must
        // implement AnnotationSelectable.
        return (AnnotationSelectable) listAdapter.getCurrentFragment();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Bulk actions are visible only in selection mode and enabled only when at least one
        // annotation is selected.
        boolean isEditing = isEditing();
        MenuItem deleteItemsItem = menu.findItem(R.id.delete_items);
        deleteItemsItem.setVisible(isEditing);

        MenuItem showAllItemsItem = menu.findItem(R.id.show_all_items);
        showAllItemsItem.setVisible(isEditing);

        MenuItem hideAllItemsItem = menu.findItem(R.id.hide_all_items);
        hideAllItemsItem.setVisible(isEditing);

        AnnotationSelectable currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment.getSelectedAnnotations().size() > 0) {
            deleteItemsItem.setEnabled(true);
            showAllItemsItem.setEnabled(true);
            hideAllItemsItem.setEnabled(true);
        } else {
            deleteItemsItem.setEnabled(false);
            showAllItemsItem.setEnabled(false);
            hideAllItemsItem.setEnabled(false);
        }

        MenuItem closeEditOverlayItem = menu.findItem(R.id.close_editing);
        // The edit item is disabled when there is no current fragment or it is empty; otherwise
        // its title switches between edit and end-edit.
        if (currentFragment == null || currentFragment.isEmpty()) {
            closeEditOverlayItem.setEnabled(false);
        } else {
            closeEditOverlayItem.setEnabled(true);
            if (isEditing) {
                closeEditOverlayItem.setTitle(R.string.end_edit_button_title_annotations);
            } else {
                closeEditOverlayItem.setTitle(R.string.edit_button_title_annotations);
            }
        }

        // Clears focus from the search field whenever the menu is prepared.
        searchView.clearFocus();
        closeEditOverlayItem.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.show_all_items) {
            final List<SyncItem> selectedAnnotations = getCurrentFragment()
                    .getSelectedAnnotations();
            // Adds the selected ids to the stored set and saves it; because it is a Set, ids
            // already shown are not added twice. Example: 3 selected, 1 already shown, so the set
            // grows by 2 but the toast still reports 3.
            Set<String> shownAnnotationIds = CorePreferences.getShownAnnotationIds(this);
            for (SyncItem annotation : selectedAnnotations) {
                shownAnnotationIds.add(annotation.id);
            }
            CorePreferences.setShownAnnotationIds(this, shownAnnotationIds);

            Toast.makeText(this, String.format(getString(R.string.showing_x_annotations_toast),
                            selectedAnnotations.size()),
                    Toast.LENGTH_SHORT).show();

            // Leaves selection mode and asks the adapter to rebuild, so the pages show the new
            // shown or hidden state.
            getCurrentFragment().setAllSelected(false);
            listAdapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.hide_all_items) {
            final List<SyncItem> selectedAnnotations = getCurrentFragment()
                    .getSelectedAnnotations();
            Set<String> shownAnnotationIds = CorePreferences.getShownAnnotationIds(this);
            for (SyncItem annotation : selectedAnnotations) {
                // Removing an id that is not in the set has no effect, and the toast reports the
                // full selection count.
                shownAnnotationIds.remove(annotation.id);
            }
            CorePreferences.setShownAnnotationIds(this, shownAnnotationIds);

            Toast.makeText(this, String.format(getString(R.string.hiding_x_annotations_toast),
                            selectedAnnotations.size()),
                    Toast.LENGTH_SHORT).show();

            getCurrentFragment().setAllSelected(false);
            listAdapter.notifyDataSetChanged();
            return true;
        } else if (item.getItemId() == R.id.delete_items) {
            // The list is captured before the dialog opens, so confirming deletes exactly the
            // annotations selected at the moment of the tap.
            final List<SyncItem> selectedAnnotations = getCurrentFragment()
                    .getSelectedAnnotations();
            DialogUtils.showDefaultDeleteConfirmDialog(this,
                    selectedAnnotations.size(), new DialogUtils.ConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteAnnotations(selectedAnnotations);
                }
            });
            return true;
        } else if (item.getItemId() == R.id.close_editing) {
            // Toggles selection: in selection mode this deselects all, otherwise it selects every
            // item on the current page.
            if (getCurrentFragment().isSelectionMode()) {
                getCurrentFragment().setAllSelected(false);
            } else {
                getCurrentFragment().setAllSelected(true);
            }
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.import_export) {
            startActivity(new Intent(this, ImportExportActivity.class));
        } else if (item.getItemId() == R.id.restore_legacy) {
            // Result code 1 tells the caller to restore legacy data; the activity then closes.
            setResult(1);
            finish();
        }
        // Home, import/export and restore-legacy fall through to super; the other handled items
        // return true earlier.
        return super.onOptionsItemSelected(item);
    }

    private void deleteAnnotations(List<SyncItem> annotations) {
        for (SyncItem annotation : annotations) {
            // Each item is deleted through its own SyncItem.delete call. After that, selection is
            // cleared and the pages rebuilt.
            annotation.delete(this);
        }

        getCurrentFragment().setAllSelected(false);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a second press outside selection mode closes the
        // screen.
        if (isEditing()) {
            getCurrentFragment().setAllSelected(false);
        } else {
            super.onBackPressed();
        }
    }

    private boolean isEditing() {
        // False when no page fragment is current; otherwise it reflects that fragment's selection
        // mode.
        if (getCurrentFragment() != null) {
            return getCurrentFragment().isSelectionMode();
        }
        return false;
    }

    @Override
    public void onPositiveClick(String tag, String selectedItem, String inputText) {

    }

    @Override
    public void onNegativeClick(String tag, String inputText1) {

    }

    @Override
    public void onCancel2(String tag, String inputText) {

    }

    @Override
    public void onNeutralClick(String tag, String selectedItem, String inputText2) {

    }

    @Override
    public void onAnnotationsChanged() {

    }

}
