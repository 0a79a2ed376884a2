/*
 * Binds a sorted map of keywords to their place and route counts into list rows, each with the
 * keyword, a count subtitle and a selection checkbox. A row's position is resolved by indexing the
 * map's key set in sorted order, so getView, getItemAt and getItems agree on which keyword sits at
 * which position. The adapter is also the item provider for its own SelectionManager, which reads
 * keywords back by position and asks for redraws through notifyChanged. setKeywordCounts swaps in
 * a new map and redraws the list.
 */
package com.melletor.karttaselaincore.annotations;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class KeywordListAdapter extends ArrayAdapter implements SelectionManager.ItemProvider {

    /**
     * Sorted keys define the row order. Each value holds the place count at index 0 and the route
     * count at index 1, and an empty key gets the "no keywords" row.
     */
    private TreeMap<String,Integer[]> keywordCounts;
    Context context;
    private int layoutResId;
    private LayoutInflater inflater;
    private SelectionManager<String> selectionManager;

    public KeywordListAdapter(Context context, int layoutResourceId, TreeMap<String,Integer[]> keywordCounts) {
        super(context, layoutResourceId);
        this.context = context;
        this.keywordCounts = keywordCounts;
        this.layoutResId = layoutResourceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        selectionManager = new SelectionManager<>(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        // Child views are inflated and looked up only for new rows; recycled rows reuse the holder
        // stored in their tag.
        if (convertView == null) {
            view = inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.text_single_item_title);
            holder.subtitleView = (TextView) view.findViewById(R.id.text_single_item_subtitle);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteItem);
            holder.infoIcon = (ImageView) view.findViewById(R.id.imageInfo);
            holder.infoIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
            holder.listIcon = (ImageView) view.findViewById(R.id.imageListitem);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The key set is copied to an array on every bind, so the cost of each lookup grows with
        // the number of keywords.
        String keyword = (String) keywordCounts.keySet().toArray()[position];
        Integer[] counts = keywordCounts.get(keyword);

        if (TextUtils.isEmpty(keyword)) {
            holder.titleView.setText(getContext().getString(R.string.no_keywords_title));
            holder.listIcon.setImageResource(R.drawable.ic_no_keywords);
        } else {
            holder.titleView.setText(keyword);
            holder.listIcon.setImageResource(R.drawable.ic_keyword);
        }

        // For counts {1, 3}, the subtitle is the single-place text, then ", ", then the plural
        // route text. For {0, 0} it stays empty, and the comma appears only when both counts are
        // positive.
        String formatter = "";

        int placeCount = counts[0];
        if (placeCount == 1) {
            formatter += String.format(view.getContext().getString(R.string.keyword_location_count_single), placeCount);
        } else if (placeCount > 1) {
            formatter+= String.format(view.getContext().getString(R.string.keyword_location_count), placeCount);
        }

        int routeCount = counts[1];
        if (placeCount > 0 && routeCount > 0) {
            formatter += ", ";
        }
        if (routeCount == 1) {
            formatter += String.format(view.getContext().getString(R.string.keyword_route_count_single), routeCount);
        } else if (routeCount > 1) {
            formatter += String.format(view.getContext().getString(R.string.keyword_route_count), routeCount);
        }

        holder.subtitleView.setText(formatter);

        // Giving the icon a listener makes it clickable, so taps on the icon stop there instead of
        // reaching the row.
        holder.infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty; clicks on the row itself are handled by the list
            }
        });

        // The checkbox's visibility and checked state are set from the selection manager on every
        // bind, so a recycled row never keeps a previous row's state.
        selectionManager.updateCheckBox(holder.checkBox, position);

        return view;
    }

    @Override
    public int getCount() {
        return keywordCounts.size();
    }

    public void setKeywordCounts(TreeMap<String,Integer[]> counts) {
        this.keywordCounts = counts;
        notifyDataSetChanged();
    }

    @Override
    public Object getItemAt(int position) {
        return keywordCounts.keySet().toArray()[position];
    }

    @Override
    public List<String> getItems() {
        // The keys come back in the same sorted order as the positions, which lets
        // SelectionManager map index i of this list to row i when selecting all.
        ArrayList<String> items = new ArrayList<>();
        items.addAll(keywordCounts.keySet());
        return items;
    }

    /**
     * Lets SelectionManager redraw the rows through the provider interface alone.
     */
    @Override
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView infoIcon;
        private CheckBox checkBox;
        private ImageView listIcon;
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }
}
