/*
 * Shows a form for reporting a problem at the map center and saves it as a pending feedback
 * record. Two spinners pick a target and a reason. A free-text target field appears only for the
 * sixth target choice. A local "map_position_changed" receiver keeps the coordinate label in step
 * with the map. On a valid submit the record is stored, "map_feedback_created" is broadcast, and
 * the feedback list screen opens.
 */
package com.melletor.karttaselaincore.map_feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapFeedback;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.Date;
import java.util.UUID;

public class CreateMapFeedbackFragment extends Fragment implements AlertDialogFragment.DialogCallback {

	private TextView locationText;
	/**
	 * Updates the coordinate label from the "location" extra; it is registered in onCreateView and
	 * unregistered in onDestroyView, so it only runs while the view exists.
	 */
	private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contex, Intent intent) {
			if (intent.getAction().equals("map_position_changed")) {
				LatLng latLng = intent.getParcelableExtra("location");
				showLocation(latLng);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_create_map_feedback, container, false);

		locationText = (TextView) view.findViewById(R.id.createMapFeedbackLocationText);

		// Resizes the window for the soft keyboard instead of panning it over the form.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		final EditText targetDescriptionEdit = (EditText) view.findViewById(R.id.editTextFeedbackTargetDescription);
		// Stays hidden until the target spinner selects position 5.
		targetDescriptionEdit.setVisibility(View.GONE);
		final EditText descriptionEdit = (EditText) view.findViewById(R.id.editTextDescription);
		final Spinner spinner = (Spinner) view.findViewById(R.id.mapFeedbackTargetSpinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// Position 5 asks for a custom target description; moving away clears any error
				// and the typed text, so a stale value cannot be saved with another target.
				if (pos == 5) {
					targetDescriptionEdit.setError(null);
					targetDescriptionEdit.setVisibility(View.VISIBLE);
				} else {
					targetDescriptionEdit.setError(null);
					targetDescriptionEdit.setVisibility(View.GONE);
					targetDescriptionEdit.setText("");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		final Spinner reasonSpinner = (Spinner) view.findViewById(R.id.mapFeedbackReasonSpinner);


		Button button = (Button) view.findViewById(R.id.buttonCreateMapFeedback);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in order and stop at the first failure: target at position 0, then
				// reason at position 0, then an empty custom description when the target is at
				// position 5.
				if (spinner.getSelectedItemPosition() == 0) {
					AlertDialogFragment
							.showDialog(getFragmentManager(),
									"dialog_missing_field",
									getString(R.string.feedback_target_required),
									getString(R.string.ok), null);
				} else if (reasonSpinner.getSelectedItemPosition() == 0) {
					AlertDialogFragment
							.showDialog(getFragmentManager(),
									"dialog_missing_field",
									getString(R.string.feedback_reason_required),
									getString(R.string.ok), null);
				} else if (spinner.getSelectedItemPosition() == 5 && TextUtils.isEmpty(targetDescriptionEdit.getText().toString())) {
					targetDescriptionEdit.setError(getString(R.string.feedback_target_description_required));
				} else {
					MapFeedback mapFeedback = new MapFeedback();
					// A random UUID string keys the record; MapFeedbackActivity deletes feedbacks
					// by this id.
					mapFeedback.id = UUID.randomUUID().toString();

					// "pending" is the status MapFeedbackActivity queries to list and delete
					// unsent feedbacks.
					mapFeedback.status = "pending";
					mapFeedback.mapId = CorePreferences.getMapType(getContext()).mapId;


					// For position 5 the typed description replaces the spinner's label as the
					// target text.
					if (spinner.getSelectedItemPosition() == 5) {
						mapFeedback.target = targetDescriptionEdit.getText().toString();
					} else {
						mapFeedback.target = (String) spinner.getSelectedItem();
					}
					mapFeedback.reason = (String) reasonSpinner.getSelectedItem();
					mapFeedback.createdTimestamp = new Date().getTime();
					mapFeedback.description = descriptionEdit.getText().toString();
					mapFeedback.mapId = CorePreferences.getMapType(getContext()).mapId;
					// The saved position is the map config's center at submit time, not the last
					// value received by positionReceiver.
					mapFeedback.latitude = MapManager.getConfig().getCenter().getLatitude();
					mapFeedback.longitude = MapManager.getConfig().getCenter().getLongitude();
					MapStore.getInstance(getContext()).insertMapFeedback(mapFeedback);

					// MapFeedbackActivity reloads its list when it receives this action.
					Intent intent = new Intent("map_feedback_created");
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
					// Passing true makes the list screen show its "created" dialog once on resume.
					MapFeedbackActivity.openFeedbackScreen(getContext(), CorePreferences.getMapType(getContext()).mapId, true);
				}
			}
		});
		Button cancel = (Button) view.findViewById(R.id.buttonCancelCreateMapFeedback);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapFeedbackActivity.openFeedbackScreen(getContext(), CorePreferences.getMapType(getContext()).mapId, false);
			}
		});


		// Registration here is paired with unregistration in onDestroyView.
		IntentFilter filter = new IntentFilter();
		filter.addAction("map_position_changed");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(positionReceiver, filter);
		// Shows the current center right away instead of waiting for the first broadcast.
		showLocation(MapManager.getConfig().getCenter());
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(positionReceiver);
	}

	/**
	 * A null position leaves the previous label unchanged.
	 */
	private void showLocation(LatLng latLng) {
		if (latLng != null) {
			String text = GeoUtils.formatCoordinates(getContext(), latLng);
			locationText.setText(text);
		}
	}

	/**
	 * The dialog callbacks are empty; dialogs shown here close with no follow-up action.
	 */
	@Override
	public void onPositiveClick(String tag, String extraData, String editText) {

	}

	@Override
	public void onNegativeClick(String tag, String extraData) {

	}

	@Override
	public void onCancel2(String tag, String extraData) {

	}

	@Override
	public void onNeutralClick(String tag, String extraData, String editText) {

	}
}
