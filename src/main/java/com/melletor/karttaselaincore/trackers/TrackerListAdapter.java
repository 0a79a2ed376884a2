/*
 * Feeds a list of TrackerInfo rows to an Android list view and exposes them to a SelectionManager
 * for checkbox selection. The constructor passes the same list to ArrayAdapter and also keeps it
 * in items, so getItem and getItemAt read the same entries. getView inflates a row once and stores
 * its child views in a ViewHolder set as the view tag. bindView then refills every property on
 * each call, because rows are recycled. The selection manager is built with this adapter as its
 * item provider and calls back through getItems and notifyChanged.
 */
package com.melletor.karttaselaincore.trackers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.annotations.SelectionManager;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.util.List;

public class TrackerListAdapter<T> extends ArrayAdapter implements SelectionManager.ItemProvider {
    private int layoutResId;
    private LayoutInflater inflater;
    private List<TrackerInfo> items;
    private SelectionManager<TrackerInfo> selectionManager;

    /**
     * ItemProvider hook that lets the selection manager map a list position to its tracker.
     */
    public Object getSelectableItem(int position) {
        return getTrackerAt(position);
    }

    public TrackerListAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
        this.layoutResId = resource;
        this.items = objects;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionManager = new SelectionManager<TrackerInfo>(this);
    }

    @Override
    public View getView(final int position, View rowView, final ViewGroup parent) {
        // Only a fresh row is inflated and given a holder; a recycled row already carries one in
        // its tag.
        if (rowView == null) {
            rowView = inflater.inflate(layoutResId, null);

            ViewHolder holder = new ViewHolder();

            holder.titleView = (TextView) rowView.findViewById(R.id.text_single_item_title);
            holder.subtitleView = (TextView) rowView.findViewById(R.id.text_single_item_subtitle);
            holder.deleteCheckBox = (CheckBox) rowView.findViewById(R.id.checkBoxDeleteItem);
            holder.infoView = rowView.findViewById(R.id.imageInfo);
            holder.icon = (ImageView) rowView.findViewById(R.id.imageListitem);
            holder.layoutView = rowView.findViewById(R.id.layout_single_item);

            rowView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) rowView.getTag();
        bindView(holder, position);

        return rowView;
    }

    protected void bindView(ViewHolder holder, int position) {
        TrackerInfo tracker = (TrackerInfo) getItem(position);

        // The title is set to an empty string explicitly so that a recycled row does not keep the
        // previous tracker's name.
        if (tracker.title != null) {
            holder.titleView.setText(tracker.title);
        } else {
            holder.titleView.setText("");
        }

        // A row counts as inactive when trackers are turned off in preferences or when the tracker
        // has no timestamp yet. Inactive rows hide the subtitle and are drawn dimmed.
        boolean trackerIsInactive = !CorePreferences.isTrackersEnabled(getContext());

        String lastUpdateInfo = tracker.describeLastUpdate(getContext());
        if (lastUpdateInfo != null) {
            holder.subtitleView.setText(lastUpdateInfo);
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_access_time_black_18dp, 0, 0, 0);
        } else {
            trackerIsInactive = true;
            holder.subtitleView.setText(R.string.tracker_no_update_info);
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Both branches set visibility and alpha, so a recycled row never keeps the dimming of the
        // row it showed before.
        if (trackerIsInactive) {
            holder.subtitleView.setVisibility(View.GONE);
            holder.layoutView.setAlpha(0.7f);
            holder.icon.setAlpha(0.5f);
        } else {
            holder.subtitleView.setVisibility(View.VISIBLE);
            holder.layoutView.setAlpha(1.0f);
            holder.icon.setAlpha(1.0f);
        }

        holder.icon.setImageResource(R.drawable.ic_tracker_dialog);
        holder.infoView.setVisibility(View.GONE);

        // Lets the selection manager set the checkbox state for this position.
        selectionManager.updateCheckBox(holder.deleteCheckBox, position);
    }


    public TrackerInfo getItemAt(int position) {
        return items.get(position);
    }

    public TrackerInfo getTrackerAt(int position) {
        return getItemAt(position);
    }

    @Override
    public List<TrackerInfo> getItems() {
        return items;
    }

    @Override
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public SelectionManager getSelectionManager() {
        return selectionManager;
    }

    protected static class ViewHolder {
        protected TextView titleView;
        protected TextView subtitleView;
        protected CheckBox deleteCheckBox;
        protected View infoView;
        protected ImageView icon;
        protected View layoutView;
    }
}
