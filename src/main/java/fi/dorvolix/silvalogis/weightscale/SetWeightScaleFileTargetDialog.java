/*
 * Dialog that lets the user pick a storage for a weight-scale file and returns the choice to a
 * target fragment. It reads three transport-receipt lists for the configured resource from
 * SyncDatabase and concatenates them. From these it builds a flat list in which each load header
 * is followed by one ScaleTarget per storage id in that load, shown through
 * WeightScaleTargetAdapter. The Select button starts disabled in onStart; picking a row enables it
 * and rebinds its click to deliver the storage id through onActivityResult and then dismiss.
 */
package fi.dorvolix.silvalogis.weightscale;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetWeightScaleFileTargetDialog extends DialogFragment implements WeightScaleTargetAdapter.OnStorageSelectedListener {

	private Button okButton;
	
	public SetWeightScaleFileTargetDialog() {		
	}
	
	/**
	 * Shows the dialog only while the manager's state is not yet saved, which avoids a commit
	 * after onSaveInstanceState, and only when no dialog with this tag is already present, so
	 * repeated calls open a single copy.
	 */
	public static void showTargetPicker(FragmentManager fm, Fragment fragment, int requestCode) {
		if (!fm.isStateSaved()) {
			if (fm.findFragmentByTag("SetWeightScaleFileTargetDialog") == null) {
				SetWeightScaleFileTargetDialog fragmentContent = new SetWeightScaleFileTargetDialog();
				fragmentContent.setTargetFragment(fragment, requestCode);
				fragmentContent.show(fm, "SetWeightScaleFileTargetDialog");
			}
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View titleView = inflater.inflate(R.layout.marker_dialog_custom_title, null);

		((TextView)titleView.findViewById(R.id.marker_dialog_title_text)).setText(R.string.dialog_title_select_weightscale_file_target);
		((TextView)titleView.findViewById(R.id.marker_dialog_subtitle_text)).setText(R.string.dialog_subtitletitle_select_weightscale_file_target_multiple);
		titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);

		builder.setCustomTitle(titleView);

		View contentView = inflater.inflate(R.layout.dialog_set_weightscale_file_target, null);

		// The boolean flags choose which receipts each query returns; the concatenation below puts
		// currentLoadFuture first, then futureLoads, then noTargetLoads.
		ArrayList<Stock> noTargetLoads = SyncDatabase.getInstance(getContext()).getTransportReceiptsForResourceByLoadNumber(String.valueOf(AppSettings.getResourceId(getContext())),
				false, false, null);
		ArrayList<Stock> currentLoadFuture = SyncDatabase.getInstance(getContext()).getTransportReceiptsForResourceByLoadNumber(String.valueOf(AppSettings.getResourceId(getContext())),
				true, true, null);
		ArrayList<Stock> futureLoads = SyncDatabase.getInstance(getContext()).getTransportReceiptsForResourceByLoadNumber(String.valueOf(AppSettings.getResourceId(getContext())),
				true, false, null);

		ArrayList<Stock> stockList = new ArrayList<>();
		stockList.addAll(currentLoadFuture);
		stockList.addAll(futureLoads);
		stockList.addAll(noTargetLoads);
		
		// Holds the extraCode of the group being built; null forces a header before the first
		// stock.
		Integer lastLoad = null;
		ArrayList<ScaleTarget> selections = new ArrayList<ScaleTarget>();
		Map<String, ScaleTarget> mapTargets = new HashMap<String, ScaleTarget>();
		for (Stock stock : stockList) {
			// Add title items for loads
			if (lastLoad == null || !lastLoad.equals(stock.extraCode)) {
				// A change of extraCode flushes the previous load's merged storages before the new
				// header, so each header comes just before its own storages; the HashMap puts
				// those storages in no fixed order.
				selections.addAll(new ArrayList<ScaleTarget>(mapTargets.values()));

				String title;
				// The header text differs when the stock came from currentLoadFuture.
				if (currentLoadFuture.contains(stock)) {
					title = "Nykyisen kuorman " + String.valueOf(stock.extraCode) + " varastot";
				} else {
					title = "Kuorman " + String.valueOf(stock.extraCode) + " varastot";
				}
				selections.add(new ScaleTarget(title));

				mapTargets.clear();
				lastLoad = stock.extraCode;
			}
			
			// Stocks of the same load and tsop merge into one target with one row each. Example:
			// extraCodes 5, 5, 7 with tsops A, A, B yield header 5, target A with two rows, header
			// 7, target B. A load code that reappears after a different one starts a new header.
			ScaleTarget target = mapTargets.get(stock.tsop);
			if (target == null) {
				target = new ScaleTarget(getContext(), stock);
				mapTargets.put(stock.tsop, target);
			} else {
				target.addRow(getContext(), stock);
			}
		}
		// Flushes the last load's storages, since no later change of load triggers it.
		selections.addAll(new ArrayList<ScaleTarget>(mapTargets.values()));
		
		ListView listView = (ListView) contentView.findViewById(R.id.list);
		listView.setAdapter(new WeightScaleTargetAdapter(getContext(), this, selections));
		
		builder.setView(contentView);
		
		// This listener only cancels; onStart disables the button, and onStorageSelected replaces
		// its click handling once a row is chosen.
		builder.setPositiveButton(R.string.select, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});

 		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.cancel();
					}
				});
		
        return builder.create();
    }
	
	@Override
	public void onStart(){
	    super.onStart();
	    AlertDialog d = (AlertDialog)getDialog();
	    if(d != null) {
	    	okButton = d.getButton(Dialog.BUTTON_POSITIVE);
	    	okButton.setEnabled(false);
	    }
	}

	@Override
	public void onStorageSelected(final String storageId) {
		okButton.setEnabled(true);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent();
				intent.putExtra("lohko", storageId);
				Fragment fragment = getTargetFragment();
				if (fragment != null) {
					// Result code 1 and the "lohko" extra carry the chosen storage id, delivered
					// by calling the target fragment's onActivityResult directly.
					fragment.onActivityResult(getTargetRequestCode(), 1, intent);
				}
				
				dismiss();
			}
		});		
	}
}
