/*
 * Renders the list built by SetWeightScaleFileTargetDialog. Header entries become a single title
 * line. Storage entries become a clickable block showing the storage id, a tPiste value looked up
 * by that id, and one table row per StorageRow. Clicking a storage stores it as the selection,
 * reports its id to the listener and redraws so the highlight moves.
 */
package fi.dorvolix.silvalogis.weightscale;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;

public class WeightScaleTargetAdapter extends ArrayAdapter {

	private ArrayList<ScaleTarget> targets;
	private ScaleTarget selectedTarget;
	OnStorageSelectedListener listener;
	
	private LayoutInflater inflater;
	
	public WeightScaleTargetAdapter(final Context context, final OnStorageSelectedListener listener, final ArrayList<ScaleTarget> targets) {
		// The list goes to the superclass as well and is kept here for getCount and getTarget; the
		// resource is 0 because getView inflates its own layouts.
		super(context, 0, targets);
		this.targets = targets;
		this.listener = listener;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return targets.size();
	}
	
	@Override
	public Object getItem(final int position) {
		return getTarget(position);
	}
	
	public ScaleTarget getTarget(final int position) {
		return targets.get(position);
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		// Every call inflates a new view and leaves convertView unused, so the table rows added
		// below never pile up on a reused view.
		final ScaleTarget target = targets.get(position);
		
		View v;
		// A non-null title marks a header entry made by ScaleTarget's title constructor.
		if (target.title != null) {
			v = inflater.inflate(R.layout.list_item_weight_scale_target_selection_title, null);
			final TextView titleText = (TextView) v.findViewById(R.id.scale_target_selection_title);
			titleText.setText(target.title);
		} else {
			v = inflater.inflate(R.layout.list_item_weight_scale_target_selection_line, null);
			final TextView storageText = (TextView) v.findViewById(R.id.storage_name);
			storageText.setText(target.storageId);
			// A storage is highlighted only when both its storageId and groupId match the selected
			// target; any other storage gets the theme's selectable background.
			if (selectedTarget == null || !(target.storageId.equals(selectedTarget.storageId)) ||
					!(target.groupId.equals(selectedTarget.groupId))) {
				TypedValue outValue = new TypedValue();
		        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		        v.setBackgroundResource(outValue.resourceId);	
			} else {
		        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.accent_light));
			}
	
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// notifyDataSetChanged rebuilds the visible rows, which clears the previous
					// highlight and applies the new one.
					selectedTarget = target;
					listener.onStorageSelected(selectedTarget.storageId);
					notifyDataSetChanged();
				}
			});
			
			final TextView owner = (TextView) v.findViewById(R.id.forest_owner);
			// The owner text is left empty when no work site or no tPiste exists for this storage
			// id.
			WorkSite lohko = SyncDatabase.getInstance(getContext()).getLohko(target.storageId);
			if (lohko != null && lohko.tPiste != null) {
				owner.setText(lohko.tPiste);
			} else {
				owner.setText("");
			}
			
			TableLayout tl = (TableLayout)v.findViewById(R.id.weight_scale_storage_row);
			// Adds one table row per StorageRow, in the order addRow appended them.
			for (ScaleTarget.StorageRow row : target.rows) {
				TableRow tableRow = (TableRow)inflater.inflate(R.layout.list_item_weight_scale_storage_row, null);
				
				final TextView storage = (TextView) tableRow.findViewById(R.id.storage);
				storage.setText(row.storageName);
				final TextView destination = (TextView) tableRow.findViewById(R.id.delivery_destination);
				destination.setText(row.destination);
				final TextView ptl = (TextView) tableRow.findViewById(R.id.ptl);
				ptl.setText(row.ptlCode);
				final TextView deliveryDate = (TextView) tableRow.findViewById(R.id.delivery_date);
				deliveryDate.setText(row.deliveryDate);

				tl.addView(tableRow);
			}
		}
		
        return v;
    }
	
	public interface OnStorageSelectedListener {
		public void onStorageSelected(final String storageId);
	}
}
