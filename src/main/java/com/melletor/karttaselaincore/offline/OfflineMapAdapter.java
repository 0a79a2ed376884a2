/*
 * Shows a list of offline map entries through ArrayAdapter, turning each OfflineMapEntry into a
 * row whose title is the entry name and whose subtitle is chosen from its status string. That
 * subtitle is download progress, a paused or failed state with a percentage, pending delete, or
 * for ready maps the date, size and layer names. Rows are dimmed when the entry is not ready or
 * the subscription is not valid. Selection lives in a SelectionManager that reads the same items
 * list through getItems, asks for redraws through notifyChanged and sets each row's checkbox
 * during binding.
 */
package com.melletor.karttaselaincore.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.annotations.SelectionManager;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.StorageFolders;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Implements ItemProvider so the SelectionManager created in the constructor can read the entries
 * and request redraws.
 */
public class OfflineMapAdapter<T> extends ArrayAdapter implements SelectionManager.ItemProvider {

    private LayoutInflater inflater;
    private int layoutResId;

    /**
     * Caches the row's child views in the view's tag so recycled rows skip findViewById.
     */
    protected static class ViewHolder {
        protected TextView titleText;
        protected TextView subtitleText;
        protected CheckBox deleteCheckBox;
        protected ImageView thumbnail;
        protected View infoView;
        protected View itemLayout;
    }

    /**
     * Same lookup as findItem and getItemAt: a direct index into items.
     */
    public Object getItem2(int i) {
        return findItem(i);
    }

    public OfflineMapAdapter(Context context, int layoutResourceId, List Items) {
        super(context, layoutResourceId, Items);
        layoutResId = layoutResourceId;
        // The same list object goes to ArrayAdapter and to items, so getItem and getItemAt read
        // the same entries.
        items = Items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Created after items is assigned, since the manager reads entries through getItems.
        selectionManager = new SelectionManager<>(this);
    }

    /**
     * Declared below the constructor but assigned inside it.
     */
    private SelectionManager<OfflineMapEntry> selectionManager;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Inflated only when there is no recycled view; with a null parent the root's layout
            // params from the XML are not applied.
            view = inflater.inflate(layoutResId, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleText = view.findViewById(R.id.text_single_item_title);
            viewHolder.subtitleText = view.findViewById(R.id.text_single_item_subtitle);
            viewHolder.deleteCheckBox = view.findViewById(R.id.checkBoxDeleteItem);
            viewHolder.infoView = view.findViewById(R.id.imageInfo);
            viewHolder.thumbnail = view.findViewById(R.id.imageListitem);
            viewHolder.itemLayout = view.findViewById(R.id.layout_single_item);
            view.setTag(viewHolder);
        }

        // Runs for new and recycled rows alike, so bindView must set every property it touches, as
        // it does for alpha and typeface.
        bindView((ViewHolder) view.getTag(), position);

        return view;
    }

    protected void bindView(ViewHolder viewHolder, int position) {
        OfflineMapEntry item = (OfflineMapEntry) getItem(position);
        String linkSizeString = null;

        if (item.size != null) {
            // Bytes become whole megabytes by integer division, at least 1: 500 KB shows as 1 MB,
            // and 2,621,440 bytes (2.5 MB) shows as 2 MB.
            Long linkSize = Math.max(1L, item.size / 1024 / 1024);

            // From 1024 MB upward the size is shown in gigabytes with one decimal, and Locale.US
            // gives a dot: 1536 MB becomes 1.5.
            if (linkSize < 1024)
                linkSizeString = String.format(getContext().getString(R.string.megabytes), linkSize);
            else
                linkSizeString = String.format(getContext().getString(R.string.gigabytes_string), String.format(Locale.US, "%.1f", (double) linkSize / 1024.0));
        }

        String itemTitle = item.name;
        viewHolder.titleText.setText(itemTitle);

        String layerText = "";
        MapLayer layerBaseMap = MapLayer.findById(getContext(), item.mapId);

        if (layerBaseMap != null)
            layerText += layerBaseMap.name;

        // Overlay names follow the base map name, each after ", " with its first letter
        // lowercased: base Terrain with overlay Trails gives Terrain, trails; ids with no matching
        // layer are skipped.
        for (String overlayId : item.mapOverlayIds) {
            MapLayer layerOverlay = MapLayer.findById(getContext(), overlayId);

            if (layerOverlay != null) {
                String overlayName = layerOverlay.name;

                if (!TextUtils.isEmpty(overlayName)) {
                    String firstLetterString = overlayName.substring(0, 1).toLowerCase();

                    if (overlayName.length() > 1)
                        firstLetterString += overlayName.substring(1);

                    layerText += ", " + firstLetterString;
                }
            }
        }

        // Items that are not ready are shown dimmed
        boolean itemReady = true;

        // Percent is 1 when tilesCount is 0; otherwise the ratio is floored at 0.01 before
        // rounding, so 3 of 1000 tiles shows 1 and 455 of 1000 shows 46.
        if (item.status.equals("downloading")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            String downloadingString = String.format(getContext().getString(R.string.offline_map_downloading), percent);
            viewHolder.subtitleText.setText(downloadingString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        } else if (item.status.equals("paused")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            String downloadedString = String.format(getContext().getString(R.string.offline_map_paused), percent);
            viewHolder.subtitleText.setText(downloadedString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        } else if (item.status.equals("paused_no_wifi")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            String downloadedString = String.format(getContext().getString(R.string.offline_map_paused_no_wifi), percent);
            viewHolder.subtitleText.setText(downloadedString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        } else if (item.status.equals("pending_delete")) {
            // The only non-ready status shown without a percentage.
            String pendingDeleteString = getContext().getString(R.string.offline_map_pending_delete);
            viewHolder.subtitleText.setText(pendingDeleteString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        }
        else if (item.status.equals("paused_no_network")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            String downloadedString = String.format(getContext().getString(R.string.offline_map_failed_no_network), percent);
            viewHolder.subtitleText.setText(downloadedString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        }
        else if (item.status.equals("failed_network_error")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            String downloadedString = String.format(getContext().getString(R.string.offline_map_failed_network_error), percent);
            viewHolder.subtitleText.setText(downloadedString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        }
        else if (item.status.equals("failed_writing_file")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            String downloadedString = String.format(getContext().getString(R.string.offline_map_failed_writing_file), percent);
            viewHolder.subtitleText.setText(downloadedString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        }
        else if (item.status.equals("no_valid_quota")) {
            long percent = 1;
            if (item.tilesCount != 0)
                percent = Math.round(Math.max(0.01, (double)item.tilesDownloaded / (double)item.tilesCount) * 100);
            // Default text for an exhausted quota; it is replaced by the can-be-continued text
            // when the subscription is valid again.
            String downloadedString = String.format(getContext().getString(R.string.offline_map_failed_no_valid_quota), percent);
            if(CorePreferences.isSubscriptionValid(getContext()))
                downloadedString = String.format(getContext().getString(R.string.offline_map_failed_no_valid_quota_can_be_continued), percent);
            viewHolder.subtitleText.setText(downloadedString);
            viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
            itemReady = false;
        }
        else if (item.status.equals("ready")) {
            // A ready entry is checked against its tile file on storage; if that is missing, a
            // not-found message is shown but the row still counts as ready and is not dimmed for
            // that reason.
            File mapFile = StorageFolders.getTileFile(getContext(), item.id);
            if (mapFile.exists()) {
                String itemDateString = item.getDateText(getContext());
                // linkSizeString is only set when item.size is non-null, so this check keeps a
                // null out of the text.
                if (item.size != null)
                    itemDateString += " - " + linkSizeString;
                itemDateString += "\n" + layerText;
                viewHolder.subtitleText.setText(itemDateString);
                viewHolder.subtitleText.setTypeface(null, Typeface.NORMAL);
                itemReady = true;
            }
            else {
                String notAvailableItemDateString = getContext().getString(R.string.offline_map_folder_not_found);
                viewHolder.subtitleText.setText(notAvailableItemDateString);
                viewHolder.subtitleText.setTypeface(null, Typeface.BOLD);
                itemReady = true;
            }
        }
        // Either an invalid subscription or a not-ready status dims the row; both alphas go back
        // to 1 otherwise, because the view may come from a dimmed row.
        if(!CorePreferences.isSubscriptionValid(getContext())||!itemReady) {
            viewHolder.itemLayout.setAlpha(0.7f);
            viewHolder.thumbnail.setAlpha(0.5f);
        }
        else {
            viewHolder.itemLayout.setAlpha(1.0f);
            viewHolder.thumbnail.setAlpha(1.0f);
        }
        // Every row gets the same generic icon and a hidden info view.
        viewHolder.thumbnail.setImageResource(R.drawable.ic_offline_map_list_icon);
        viewHolder.infoView.setVisibility(View.GONE);
        // The checkbox state for this position comes from the selection manager.
        selectionManager.updateCheckBox(viewHolder.deleteCheckBox, position);
    }


    /**
     * Direct list index; a position out of range makes List.get throw IndexOutOfBoundsException.
     */
    public OfflineMapEntry getItemAt(int i) {
        return items.get(i);
    }

    public OfflineMapEntry findItem(int position) {
        return getItemAt(position);
    }

    private List<OfflineMapEntry> items;

    @Override
    public List<OfflineMapEntry> getItems() {
        // Returns the list the adapter was built with, not a copy.
        return items;
    }

    @Override
    public void notifyChanged() {
        // Lets the SelectionManager request a rebind of the visible rows.
        notifyDataSetChanged();
    }

    public SelectionManager getSelectionManager() {
        // Hands out the same manager that drives the row checkboxes.
        return selectionManager;
    }
}
