package com.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class can be used to create an ArrayAdapter that is filterable.
 * <p>
 * <ul>
 *   <li>The filterable functionality can be used by overriding the abstract matches method.</li>
 *   <li>When using notifyDataSetChanged or notifyDataSetInvalidated the filtered items are also updated.</li>
 * </ul>
 *
 * @param <T> The type of the objects contained in this adapter.
 */
public abstract class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * Created on the first getFilter() call and reused afterwards, so the cast in the notify
     * methods always sees an ItemFilter.
     */
    private Filter filter;
    private List<T> items;

    public FilterableArrayAdapter(Context context, int resourceId) {
        this(context, resourceId, 0);
    }

    public FilterableArrayAdapter(Context context, int resourceId, int textViewResourceId) {
        this(context, resourceId, textViewResourceId, new ArrayList<T>());
    }

    /**
     * The base adapter gets its own copy, while this.items keeps the caller's list. Later changes
     * to that list reach filtering only through notifyDataSetChanged or notifyDataSetInvalidated.
     */
    public FilterableArrayAdapter(Context context, int resourceId, int textViewResourceId, List<T> items) {
        // Create a defensive copy of the list (since ArrayAdapter will modify it as well)
        super(context, resourceId, textViewResourceId, new ArrayList<T>(items));
        this.items = items;
    }

    /**
     * Both notify methods copy the caller's list into the filter before notifying, so the next
     * filtering pass sees the current items.
     */
    @Override
    public void notifyDataSetChanged() {
        ((ItemFilter) getFilter()).setItems(items);
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        ((ItemFilter) getFilter()).setItems(items);
        super.notifyDataSetInvalidated();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter(items);
        }
        return filter;
    }

    /**
     * Whether or not to include the given item in the search results.
     *
     * @param item The item to consider for matching.
     * @param filter The filter input.
     * @return Whether or not the item matches the filter.
     */
    abstract protected boolean matches(T item, String filter);

    @SuppressWarnings("unchecked")
    private class ItemFilter extends Filter {

        private ArrayList<T> items;

        /**
         * The filter works on its own snapshot. setItems swaps in a new copy instead of mutating
         * the old one, so a pass that is already iterating keeps the list it started with.
         */
        public ItemFilter(List<T> items) {
            setItems(items);
        }

        public void setItems(List<T> items) {
            synchronized (this) {
                this.items = new ArrayList<T>(items);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<T> items;
            synchronized (this) {
                items = this.items;
            }
            // A null or empty constraint returns the whole snapshot, so matches is only ever
            // called with a non-empty string.
            if (constraint != null && constraint.length() > 0) {
                String prefixString = constraint.toString();

                ArrayList<T> filteredItems = new ArrayList<T>();
                for (T item : items) {
                    if (matches(item, prefixString)) {
                        filteredItems.add(item);
                    }
                }

                results.values = filteredItems;
                results.count = filteredItems.size();
            } else {
                results.values = items;
                results.count = items.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Shown items are replaced, not merged. Zero results invalidate the adapter instead of
            // reporting a change.
            clear();
            if (results.count > 0) {
                // addAll needs API 11. The check is strictly greater than 11, so API 11 itself
                // takes the per-item loop.
                if( Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB ) {
                    AddAllCompat.addAllCompat( FilterableArrayAdapter.this, (Collection<T>) results.values);
                } else {
                    Collection<T> collection = (Collection<T>) results.values;

                    if (collection != null)
                    {
                        for (T i : collection) {
                            add(i);
                        }
                    }
                }

                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Keeps the API 11 addAll call in its own class, which is only reached on the newer branch.
     */
    private static class AddAllCompat {

        /** Requires API 11 or higher. */
        @TargetApi(11)
        public static void addAllCompat(FilterableArrayAdapter arrayAdapter, Collection collection){
            //API 11+
            arrayAdapter.addAll(collection);
        }

    }
}
