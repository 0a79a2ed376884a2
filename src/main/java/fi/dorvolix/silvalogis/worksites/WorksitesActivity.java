/*
 * Tabbed screen for worksites, opened by start only after the initial sync, with a "first_use"
 * extra. The pager holds one WorksitesFragment per WorksiteStatusFilter value, each created up
 * front with its index and this activity as its TabChangeListener. Page swipes and tab taps are
 * linked both ways. Fragments request a tab through selectTab, but only the first request takes
 * effect. The refresh menu item hides the list views and starts a sync.
 */
package fi.dorvolix.silvalogis.worksites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.List;

public class WorksitesActivity extends AppCompatActivity implements WorksitesFragment.TabChangeListener {
	private WorksitesPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private boolean initialTabApplied = false;
	public static void start(Context context, boolean isFirstUse) {
		// Without a finished initial sync only a message dialog is shown.
		if (!CorePreferences.isInitialSyncDone(context)) {
			DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_database_loading));
			return;
		}
		Intent intent = new Intent(context, WorksitesActivity.class);
		intent.putExtra("first_use", isFirstUse);
		context.startActivity(intent);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_worksites);

		viewPager = (ViewPager) findViewById(R.id.pager);
		setTitle("Korjuulohkot");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		pagerAdapter = new WorksitesPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Swipes move the tab indicator, and the tab listener below moves the pager when a tab is
        // tapped; together they keep both in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
	}

	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Swaps the list, welcome and empty labels for the progress bar, then starts the sync.
            // findViewById returns the first view with each id found in the activity's window.
            case R.id.menu_item_refresh:
                ((ListView)findViewById(android.R.id.list)).setVisibility(View.GONE);
                ((ProgressBar)findViewById(R.id.refreshProgressBar)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.welcome)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.no_worksites_label)).setVisibility(View.GONE);
                SyncManager.runSync(WorksitesActivity.this);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        // Items not handled here report false.
        return false;
    }

	@Override
	public void selectTab(int tabIndex) {
		// Only the first request moves the pager, so later calls from fragments never change the
		// tab.
		if (!initialTabApplied) {
			viewPager.setCurrentItem(tabIndex);
			// The requested tab is applied only once.
			initialTabApplied = true;
		}
	}
    /**
     * Builds every fragment once in its constructor, and getItem returns those same instances. Tab
     * order follows the declaration order of WorksiteStatusFilter values, and each fragment
     * receives its position as its index.
     */
    public class WorksitesPagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> fragments = new ArrayList<>();
        public WorksitesPagerAdapter(FragmentManager fm) {
            super(fm);

			int index = 0;
			for (WorksitesFragment.WorksiteStatusFilter filter : WorksitesFragment.WorksiteStatusFilter.values()) {
				fragments.add(WorksitesFragment.newInstance(filter, index, WorksitesActivity.this));
				index++;
			}
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

}
