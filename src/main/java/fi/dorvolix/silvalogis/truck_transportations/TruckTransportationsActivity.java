/*
 * Hosts tabbed lists of truck transportations, one tab per
 * TruckTransportationsFragment.TransportationGroup value, with a search box that filters every
 * tab. start() opens it only after the initial sync is done and passes a mode flag and an optional
 * highlighted search result as intent extras. In "only current loading status" mode the tabs, the
 * options menu and the search are hidden and the title can show a count. The search text lives in
 * searchFilter: it is sent to fragments on each change, given to each tab when it is selected, and
 * kept across recreation through the saved instance state.
 */
package fi.dorvolix.silvalogis.truck_transportations;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.storages.AddProductActivity;

public class TruckTransportationsActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private boolean onlyCurrentLoadingStatus;

    private StorageAmountsSearchResult highlightedResult;

    /**
     * Opens the full view with no highlighted result.
     */
    public static void start(Context context, boolean onlyCurrentLoadingStatus) {
        start(context, onlyCurrentLoadingStatus, null);
    }

    public static void start(Context context, boolean onlyCurrentLoadingStatus, StorageAmountsSearchResult highlightedResult) {
        // The lists come from the synced database, so the view is refused with a message until the
        // first sync has finished.
        if (!CorePreferences.isInitialSyncDone(context)) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_database_loading));
            return;
        }

        Intent viewIntent = new Intent(context, TruckTransportationsActivity.class);
        viewIntent.putExtra("extra_only_show_current_loading_status", onlyCurrentLoadingStatus);
        if (highlightedResult != null) {
            viewIntent.putExtra("extra_highlighted_result", highlightedResult);
        }

        context.startActivity(viewIntent);
    }

    private TruckPagerAdapter pagerAdapter;
    SearchView searchView;
    String searchFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        onlyCurrentLoadingStatus = getIntent().getBooleanExtra("extra_only_show_current_loading_status", false);
        // The highlighted result arrives as a Serializable extra and is null when start() was not
        // given one.
        highlightedResult = (StorageAmountsSearchResult)getIntent().getSerializableExtra("extra_highlighted_result");

        // The special title is set only in current-loading mode; otherwise the activity keeps its
        // default title.
        if (onlyCurrentLoadingStatus) {
            setTitle(getString(R.string.title_activity_current_truck_loads));
        }

        AppSettings.applyKeepScreenOn(this);
        setContentView(R.layout.activity_truck_loads);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set up the ViewPager with the sections adapter.

        viewPager = (ViewPager) findViewById(R.id.pager);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new TruckPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // With the tabs hidden, current-loading mode shows only the first page of the pager.
        if (onlyCurrentLoadingStatus) {
            tabLayout.setVisibility(View.GONE);
        }

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // instantiateItem returns the fragment the adapter already holds for that
                // position, and the current filter is pushed to it because it may have been
                // created with an older one.
                TruckTransportationsFragment fragment = (TruckTransportationsFragment)pagerAdapter.instantiateItem(viewPager, tab.getPosition());
                fragment.setSearchFilter(searchFilter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Pages map to TransportationGroup.values() by index, so the page count and order follow that
     * enum.
     */
    public class TruckPagerAdapter extends FragmentStatePagerAdapter {
        public TruckPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each new fragment is created with the filter and the highlighted result as they
            // stand at that moment; the fourth flag is the opposite of the mode flag.
            return TruckTransportationsFragment.newInstance(
                    TruckTransportationsFragment.TransportationGroup.values()[position],
                    position,
                    onlyCurrentLoadingStatus,
                    !onlyCurrentLoadingStatus, searchFilter, highlightedResult);
        }

        @Override
        public int getCount() {

            return TruckTransportationsFragment.TransportationGroup.values().length;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In current-loading mode no menu is inflated and false is returned, so neither search nor
        // "add product" is shown.
        if (!onlyCurrentLoadingStatus) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.truck_transportations_menu, menu);

            MenuItem searchViewItem = menu.findItem(R.id.search_transportations);
            if (onlyCurrentLoadingStatus) {
                searchViewItem.setVisible(false);
            } else {
                searchView = (SearchView) searchViewItem.getActionView();
                SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                searchView.setSearchableInfo(manager.getSearchableInfo(this.getComponentName()));
                searchView.setQueryHint("Hae kuljetuseriä...");
                searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                searchView.setSubmitButtonEnabled(false);
                searchView.setFocusable(false);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextChange(String query)
                    {
                        // Every keystroke becomes the new filter and is broadcast to all list
                        // fragments; submitting does nothing extra.
                        searchFilter = query;
                        TruckTransportationsFragment.broadcastSearchFilter(TruckTransportationsActivity.this, searchFilter);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }
                });

                // A filter kept from the saved state is put back into the expanded search box.
                if (searchFilter != null) {
                    searchView.setIconified(false);
                    searchView.setQuery(searchFilter, true);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_item_add_product:
                // Opens the add-product screen with no preset and the flag set to true.
                AddProductActivity.start(this, null, true);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only changes the title in current-loading mode; for example a count of 3 is formatted into
     * the numbered title string.
     */
    public void updateTitleWithCount(int count) {
        if (onlyCurrentLoadingStatus) {
            setTitle(String.format(getString(R.string.title_activity_current_truck_loads_with_number), count));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a non-empty filter is saved, so an empty search comes back as null.
        if (!TextUtils.isEmpty(searchFilter)) {
            outState.putString("searchFilter", searchFilter);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        searchFilter = savedInstanceState.getString("searchFilter", null);

        super.onRestoreInstanceState(savedInstanceState);
    }
}
