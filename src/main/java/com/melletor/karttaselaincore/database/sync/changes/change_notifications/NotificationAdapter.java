/*
 * Renders ChangeNotification rows into list_item_notification views that show a formatted time and
 * the HTML message. The list passed in is kept by reference and read directly for both count and
 * binding, so a caller that refills that list, as NotificationsDialog does, changes what the
 * adapter shows. Recycled views carry a ViewHolder in their tag, so the child lookups run only
 * once per inflated view.
 */
package com.melletor.karttaselaincore.database.sync.changes.change_notifications;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends ArrayAdapter<ChangeNotification> {
    private List<ChangeNotification> notifications;
    Context context;
    private LayoutInflater inflater;

    public NotificationAdapter(Context context, int resource, List<ChangeNotification> items) {
        // The items are not passed to ArrayAdapter, so its own list stays empty; getCount and
        // bindView read the private list instead.
        super(context, resource);
        this.notifications = items;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int pos, View reusableView, ViewGroup parent) {
        // A null view means nothing can be recycled, so a new row is inflated and its holder is
        // attached before binding.
        if (reusableView == null) {
            reusableView = inflater.inflate(R.layout.list_item_notification, null);
            ViewHolder holder = new ViewHolder();
            holder.timeView = (TextView) reusableView.findViewById(R.id.notification_time);
            holder.textView = (TextView) reusableView.findViewById(R.id.notification_text);
            reusableView.setTag(holder);
        }
        bindView((ViewHolder)reusableView.getTag(), pos);
        return reusableView;
    }

    protected static class ViewHolder {
        protected TextView timeView;
        protected TextView textView;
    }

    protected void bindView(ViewHolder holder, int position) {
        ChangeNotification item = notifications.get(position);
        // The pattern uses the device's default time zone; for example, a time of 0 in a UTC zone
        // prints as 01.01.1970, 00:00:00.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");
        holder.timeView.setText(formatter.format(new Date(item.getTime())));
        holder.textView.setText(Html.fromHtml(item.getMessage()));
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so rows ignore taps.
        return false;
    }
}
