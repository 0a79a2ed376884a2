/*
 * Supplies the pages of an annotation pager. With no keyword there are four pages: a keyword list,
 * then annotation lists for all types, places and routes. With a keyword there are three
 * annotation-list pages limited to that keyword. Each page fragment is built fresh in getItem,
 * with its filters passed as arguments and the current search filter added to every page. Because
 * getItemPosition always returns POSITION_NONE, a changed filter in setSearchFilter forces every
 * page to be rebuilt, while setPrimaryItem records the visible fragment for getCurrentFragment.
 */
package com.melletor.karttaselaincore.annotations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

public class AnnotationsPagerAdapter extends FragmentStatePagerAdapter {
    private String keyword;
    private String searchFilter;
    private Fragment currentFragment;

    /**
     * Indexed by page position when no keyword is set, and a null entry means no type restriction.
     * Index 0 stands for the keyword list page, which is skipped when a keyword is set.
     */
    private static String[] annotationTypes = new String [] {
        null,
        null,
        "place",
        "route"
    };

    public AnnotationsPagerAdapter(FragmentManager fm, String keyword, String searchFilter) {
        super(fm);
        this.keyword = keyword;
        this.searchFilter = searchFilter;
    }

    @Override
    public Fragment getItem(int position) {
        // Instantiate fragment
        Fragment fragment;
        Bundle args = new Bundle();
        if (keyword == null) {
            // Handle keyword page
            if (position == 0) {
                fragment = new KeywordListFragment();
            } else {
                fragment = new AnnotationListFragment();
                if (annotationTypes[position] != null) {
                    args.putString("annotation_type", annotationTypes[position]);
                }
            }
        } else {
            fragment = new AnnotationListFragment();

            args.putString("keyword_filter", keyword);

            // Pages shift by one when a keyword is set. For example, position 2 reads index 3 and
            // yields a route list filtered by the keyword.
            if (annotationTypes[position + 1] != null) {
                args.putString("annotation_type", annotationTypes[position + 1]);
            }
        }

        if (searchFilter != null) {
            args.putString("search_filter", searchFilter);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getCount() {
        if (keyword == null) {
            return annotationTypes.length;
        } else {
            // The keyword list page is dropped, so 4 - 1 = 3 pages remain.
            return annotationTypes.length - 1;
        }
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }

    public void setSearchFilter(String filter) {
        // Only a real change rebuilds the pages. Going from null to "a", from "a" to null or from
        // "a" to "b" updates the filter, while null to null or "a" to "a" does nothing.
        if (searchFilter == null && filter != null || searchFilter != null && !searchFilter.equals(filter)) {
            searchFilter = filter;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Make sure fragments are re-created when notifyDataSetChanged() occurs
        return POSITION_NONE;
    }
}
