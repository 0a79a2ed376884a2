/*
 * Binds DrawerItem objects to the rows of a drawer list. getView reuses recycled rows and caches
 * their child views in a ViewHolder kept as the row's tag. It then picks one of two looks: a
 * selected item shows only its title as a heading, and any other item shows text plus an optional
 * icon, info button, subtitle and switch. Because rows are recycled, each optional child's
 * visibility is set again on every bind, so nothing carries over from the item the row showed
 * before.
 */
package fi.dorvolix.silvalogis.ui.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {


    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        // Passes 0 as the resource id because getView inflates list_item_drawer itself and never
        // uses ArrayAdapter's default view.
        super(context, 0, items);
    }
    

    /**
     * Holds a row's child views; they are found once per inflated row and stored as its tag, so
     * repeat binds skip findViewById.
     */
    class ViewHolder {
        ImageView icon;
        TextView text;
        TextView subtitle;
        TextView title;
        Switch toggle;
        ImageView infoButton;
    }


    @Override
    public View getView (final int position, View convertView, ViewGroup parent){
        final DrawerItem item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_drawer, parent, false);

        }

        // A recycled row already carries its holder; a fresh row has no tag, so the lookups run
        // once and the holder is saved on it.
        ViewHolder holder = (ViewHolder)convertView.getTag();
        if (holder==null) {

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title_text);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.infoButton = (ImageView) convertView.findViewById(R.id.info_button);
            holder.toggle = (Switch) convertView.findViewById(R.id.drawer_item_switch);
            convertView.setTag(holder);
        }

        if (item.isSelected()) {

            holder.text.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.toggle.setVisibility(View.GONE);
            holder.infoButton.setVisibility(View.GONE);

            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(item.toString());
        } else {
            holder.text.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);
            // A Drawable icon takes priority over a resource id, and an id of 0 or below means no
            // icon; for example, an item built with the Drawable constructor and a null drawable
            // has id 0 and hides the icon.
            if (item.getIcon() != null) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(item.getIcon());
            } else if (item.getIconResId() > 0){
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.getIconResId());
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            if (item.getInfo() != null) {
                // The listener is replaced on every bind, so a recycled row opens the info of the
                // item it now shows and not the item it showed before.
                holder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.showMessageDialog(getContext(), item.toString(), item.getInfo());
                    }
                });
                holder.infoButton.setVisibility(View.VISIBLE);
            } else {
                holder.infoButton.setVisibility(View.GONE);
            }

            if (item.getSubtitle() != null) {
                holder.subtitle.setText(item.getSubtitle());
                holder.subtitle.setVisibility(View.VISIBLE);
            } else {
                holder.subtitle.setVisibility(View.GONE);
            }

            // The switch only mirrors the item's checked state, and no change listener is set on
            // it here.
            if (item.hasCheckedState()) {
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(item.isChecked());
            } else {
                holder.toggle.setVisibility(View.GONE);
            }

            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(item.toString());
        }
        // Return the completed view to render on screen
        return convertView;
    }
    
}
