/*
 * Binds a list of SyncItem annotations to list rows, showing each one's notes, creation time, a
 * place or route icon and, when an auth token is stored, a sync-status icon that shows a toast
 * when tapped. Rows are built once with a view holder and rebound on every getView call, after
 * which the SelectionManager sets the row's checkbox. The adapter is also that manager's item
 * provider, exposing its own list and refresh call. Taps on a row's info button go to the
 * OnAnnotationClickListener given at construction.
 */
package com.melletor.karttaselaincore.annotations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AnnotationAdapter extends ArrayAdapter<SyncItem> implements SelectionManager.ItemProvider {

    /**
     * Picked by index in bindView: 0 for places and for anything that is neither place nor route,
     * 1 for routes.
     */
    private int[] iconIds = {R.drawable.ic_point, R.drawable.ic_route, R.drawable.ic_keyword};
    /**
     * Backing list read by getCount, getAnnotation and the selection manager; the super
     * constructor is given no items, so rows never come from ArrayAdapter's own storage.
     */
    private List<SyncItem> annotations;
    private OnAnnotationClickListener listener;
    Context context;
    private LayoutInflater inflater;
    private int layoutId;
    private SelectionManager<SyncItem> selectionHelper;

    public AnnotationAdapter(Context context, int resource, List<SyncItem> annotations, OnAnnotationClickListener listener) {
        super(context, resource);

        this.annotations = annotations;
        this.listener = listener;
        this.context = context;
        layoutId = R.layout.single_item;

        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The manager receives this adapter so it can read items and trigger redraws through the
        // ItemProvider methods below.
        selectionHelper = new SelectionManager<SyncItem>(this);
    }

    public interface OnAnnotationClickListener {
        void onAnnotationClick(SyncItem pointAnnotation);
    }

    @Override
    public View getView(int position, View convertedView, ViewGroup parent) {
        View view = convertedView;
        // A recycled row already carries its holder as its tag, so the findViewById lookups run
        // only when a new row is inflated.
        if (view == null){
            // Inflating with a null parent means layout params declared on the row's root element
            // are not applied.
            view = inflater.inflate(layoutId, null);
            AnnotationViewHolder viewHolder = new AnnotationViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.text_single_item_title);
            viewHolder.subtitleView = (TextView) view.findViewById(R.id.text_single_item_subtitle);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxDeleteItem);
            viewHolder.infoButton = view.findViewById(R.id.imageInfo);
            viewHolder.icon = (ImageView) view.findViewById(R.id.imageListitem);
            viewHolder.syncIcon = (ImageView) view.findViewById(R.id.imageSyncStatus);

            view.setTag(viewHolder);
        }

        AnnotationViewHolder viewHolder = (AnnotationViewHolder) view.getTag();
        bindView(viewHolder, position);
        // Runs on every call, recycled rows included, so the checkbox is set for the current
        // position after the rest of the row is bound.
        getSelectionHelper().updateCheckBox(viewHolder.checkBox, position);
        return view;
    }

    protected void bindView(AnnotationViewHolder viewHolder, int position){

        final SyncItem annotation = annotations.get(position);

        if (annotation.notes != null) {
            viewHolder.titleView.setText(annotation.notes);
        } else {
            viewHolder.titleView.setText("");
        }
        // createdAt is treated as epoch milliseconds, and 0 means no time, which leaves the
        // subtitle blank; the pattern formats in the device's default time zone.
        if (annotation.createdAt != 0) {
            Date date = new Date(annotation.createdAt);
            String text = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss").format(date);
            viewHolder.subtitleView.setText(text);
        } else {
            viewHolder.subtitleView.setText("");
        }
        if (annotation.isPlace()) {
            viewHolder.icon.setImageResource(iconIds[0]);
        } else if (annotation.isRoute()){
            viewHolder.icon.setImageResource(iconIds[1]);
        }else {
            viewHolder.icon.setImageResource(iconIds[0]);
        }

        // Without a stored auth token the sync icon is hidden; with one, the item's selected flag
        // chooses between the synced and not-synced images.
        if (CorePreferences.hasAuthToken(context)) {

            viewHolder.syncIcon.setVisibility(View.VISIBLE);

            if (annotation.selected) {
                viewHolder.syncIcon.setImageResource(R.drawable.ic_annotation_synced);
            } else {
                viewHolder.syncIcon.setImageResource(R.drawable.ic_annotation_not_synced);
            }
        } else viewHolder.syncIcon.setVisibility(View.GONE);

        // Routes get route wording and every other type gets point wording, each in a synced or
        // not-synced form chosen by the selected flag.
        String syncHint = context.getString(R.string.toast_point_not_synced);

        if (!annotation.isRoute()){
            if (annotation.selected) {
                syncHint = context.getString(R.string.toast_point_synced);
            }
        } else {
            if (annotation.selected) {
                syncHint = context.getString(R.string.toast_route_synced);
            } else {
                syncHint = context.getString(R.string.toast_route_not_synced);
            }
        }

        // Copied to a final local so the anonymous click listener can capture it.
        final String toastText = syncHint;
        if (CorePreferences.hasAuthToken(context)) {
            viewHolder.syncIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();
                }
            });
        }

        // The listener captures this position's annotation, so a recycled row gets a new listener
        // bound to its new item.
        viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAnnotationClick(annotation);
                }
                // The fade starts after the listener call, so it plays even when no listener was
                // given.
                AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
                view.startAnimation(alphaAnim);
            }
        });
    }

    @Override
    public int getCount() {
        return annotations.size();
    }

    public SyncItem getAnnotation(int position) {
        return annotations.get(position);
    }

    protected List<SyncItem> getAnnotations() {
        return annotations;
    }


    /**
     * getItemAt, getItems and notifyChanged are the ItemProvider side used by SelectionManager; an
     * id here is simply a list index.
     */
    @Override
    public Object getItemAt(int id) {
        return getAnnotation(id);
    }

    @Override
    public List<SyncItem> getItems() {
        return getAnnotations();
    }

    @Override
    public void notifyChanged(){
        notifyDataSetChanged();
    }

    public SelectionManager getSelectionHelper() {
        return selectionHelper;
    }

    protected static class AnnotationViewHolder {
        protected View infoButton;
        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageView icon;
        protected ImageView syncIcon;
        protected CheckBox checkBox;
    }

    /**
     * Replaces the list reference and redraws; from then on the selection manager also reads this
     * new list through getItems.
     */
    public void setAnnotations(List<SyncItem> annotations) {
        this.annotations = annotations;
        notifyDataSetChanged();
    }
}
