/*
 * Shows stored map feedback rows in a list and lets a shared selection helper tick rows. The
 * constructor hands the list to the ArrayAdapter base and also keeps its own reference for index
 * lookups. It builds a SelectionManager with this adapter as the item provider, and the helper
 * reaches items back through getItemAt, getItems and notifyChanged. getView reuses recycled rows
 * through a ViewHolder tag, and bindView fills each row, finishing with the helper setting the
 * row's check box.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.annotations.SelectionManager;
import com.melletor.karttaselaincore.database.offlinemaps.MapFeedback;

import java.util.List;

public class MapFeedbackAdapter<T> extends ArrayAdapter implements SelectionManager.ItemProvider {

    private SelectionManager<T> selectionHelper;
    private List<MapFeedback> items;
    private LayoutInflater inflater;
    private int layoutResId;

    @Override
    public Object getItemAt(int index) {
        return getFeedbackAt(index);
    }

    /**
     * Caches the child views of one inflated row so rebinding a recycled row skips the
     * findViewById lookups.
     */
    protected static class ViewHolder {
        protected CheckBox checkBox;
        protected TextView title;
        protected TextView subtitle;
        protected View infoImage;
        protected ImageView icon;
        protected View container;
    }

    /**
     * The raw list must hold MapFeedback objects, because bindView and getFeedback cast its
     * elements to that type.
     */
    public MapFeedbackAdapter(Context context, int layoutResId, List items) {
        super(context, layoutResId, items);
        this.layoutResId = layoutResId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionHelper = new SelectionManager<>(this);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listitem = convertView;
        // A row is inflated only when no recycled view is given; on both paths bindView reads the
        // holder stored as the tag, so a convertView without this tag would fail the cast.
        if (convertView == null) {
            listitem = inflater.inflate(layoutResId, null);
            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) listitem.findViewById(R.id.text_single_item_title);
            holder.subtitle = (TextView) listitem.findViewById(R.id.text_single_item_subtitle);
            holder.checkBox = (CheckBox) listitem.findViewById(R.id.checkBoxDeleteItem);
            holder.infoImage = listitem.findViewById(R.id.imageInfo);
            holder.icon = (ImageView)listitem.findViewById(R.id.imageListitem);
            holder.container = listitem.findViewById(R.id.layout_single_item);
            listitem.setTag(holder);
        }

        bindView((ViewHolder)listitem.getTag(), position);

        return listitem;
    }

    protected void bindView(ViewHolder holder, int position) {
        MapFeedback feedback = (MapFeedback) getItem(position);

        holder.title.setText(feedback.target + " - " + feedback.reason);
        String baseText = feedback.getSubtitleText(getContext());
        String subtitleText = "";
        // Only the "pending" and "sent" statuses add a suffix to the base text; any other status
        // leaves the subtitle empty rather than showing the base text alone.
        if ("pending".equals(feedback.status)) {
            subtitleText = baseText + " - " + getContext().getString(R.string.map_feedback_pending);
        } else if ("sent".equals(feedback.status)) {
            subtitleText = baseText + " - " + getContext().getString(R.string.map_feedback_sent);
        }
        holder.subtitle.setText(subtitleText);
        holder.subtitle.setTypeface(null, Typeface.NORMAL);


        // Alpha, icon and info visibility are set on every bind, so a recycled row looks the same
        // whatever it showed before.
        holder.container.setAlpha(1f);
        holder.icon.setAlpha(1f);
        holder.icon.setImageResource(R.drawable.ic_map_feedback_list_icon);
        holder.infoImage.setVisibility(View.GONE);
        selectionHelper.updateCheckBox(holder.checkBox, position);
    }

    /**
     * Reads the list given to the constructor directly, so an index outside it throws from
     * List.get.
     */
    public MapFeedback getFeedback(int index) {
        return items.get(index);
    }

    public MapFeedback getFeedbackAt(int index) {
        return getFeedback(index);
    }

    @Override
    public List<MapFeedback> getItems() {
        return items;
    }

    @Override
    public void notifyChanged() {
        notifyDataSetChanged();
    }

    public SelectionManager getSelectionHelper() {
        return selectionHelper;
    }
}
