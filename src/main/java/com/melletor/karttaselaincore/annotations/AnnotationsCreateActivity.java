/*
 * Sets up a two-page screen for creating a new annotation: a place on the first page and a route
 * on the second. The tab strip and the ViewPager are linked in both directions. Swiping a page
 * selects the matching tab through TabLayoutOnPageChangeListener, and tapping a tab moves the
 * pager. Each page is a fresh CreateAnnotationFragment whose arguments carry the type string. An
 * "annotation_type" extra equal to "route" opens the second page directly.
 */
package com.melletor.karttaselaincore.annotations;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

public class AnnotationsCreateActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_annotation);
        // With SOFT_INPUT_ADJUST_RESIZE the window is resized, not panned, when the keyboard
        // opens, so the page's input fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Tab order must match the adapter's positions: tab 0 is the place page and tab 1 the
        // route page.
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.title_tab_new_location)));
        tabLayout.addTab(tabLayout.newTab().setText(getText(R.string.title_tab_new_route)));

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new CreatePagerAdapter(getSupportFragmentManager()));
        // This listener only moves the tab indicator when the page changes; the tab listener below
        // handles the opposite direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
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

        // Calling equals on the literal means a null extra just leaves the pager on page 0.
        if (getIntent().hasExtra("annotation_type")
                && "route".equals(getIntent().getStringExtra("annotation_type"))) {
            viewPager.setCurrentItem(1);
        }
    }

    private class CreatePagerAdapter extends FragmentPagerAdapter {

        public CreatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Only position 1 maps to "route"; every other position, in practice 0, gets "place".
            String type = position == 1 ? "route" : "place";
            CreateAnnotationFragment fragment = new CreateAnnotationFragment();
            Bundle arguments = new Bundle();
            arguments.putString("annotation_type", type);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must equal the number of tabs added in onCreate, or tabs and pages fall out of step.
            return 2;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation closes this screen; the call still passes on to super afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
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
}
