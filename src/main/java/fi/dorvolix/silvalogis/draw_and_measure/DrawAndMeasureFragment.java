/*
 * Panel for a draw-and-measure session: it shows the map center coordinates, the drawing's length
 * and area, a name field, and save and cancel buttons, all delegating to a DrawAndMeasureManager
 * built in onCreate with the application context. The name field writes into the manager one
 * second after typing stops, while save and the confirm dialog write the name immediately before
 * saving. A local broadcast receiver registered in onCreateView and removed in onDestroyView
 * refreshes the coordinates on map_position_changed and the measurements on
 * broadcast_draw_and_measure_update. onResume also refreshes the measurements.
 */
package fi.dorvolix.silvalogis.draw_and_measure;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import fi.dorvolix.silvalogis.R;


public class DrawAndMeasureFragment extends Fragment {
	
	private Context appContext;
	private EditText additionalInfoEdit;
	private TextView locationText;
	private TextView lengthText;
	private TextView areaText;
	private Button saveButton;

	private DrawAndMeasureManager measureModel;

    /**
     * Debounces name edits; only the latest pending write is kept.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		appContext = getActivity().getApplicationContext();
		measureModel = new DrawAndMeasureManager(appContext);

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_draw_and_measure, container, false);
		
		locationText = (TextView) rootView.findViewById(R.id.drawAndMeasureLocationText);
		lengthText = (TextView) rootView.findViewById(R.id.textViewMeasureLengthValue);
		areaText = (TextView) rootView.findViewById(R.id.textViewMeasureAreaValue);

		additionalInfoEdit = (EditText) rootView.findViewById(R.id.editTextAdditionalInfo);
		// Prefills the field with the manager's current drawing name before the watcher is
		// attached, so this initial text causes no write.
		additionalInfoEdit.setText(measureModel.getDrawingName());
		additionalInfoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}
			@Override
			public void afterTextChanged(Editable editable) {
				// Clearing every pending callback restarts the 1000 ms delay on each edit, so only
				// the text present after a pause is stored; three letters typed 300 ms apart cause
				// one write, one second after the third.
				handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        measureModel.setDrawingName(additionalInfoEdit.getText().toString());
                    }
                }, 1000);
			}
		});

		// Shows the configured map center until the first position broadcast arrives.
		updateLocation(MapManager.getConfig().getCenter());
		
		saveButton = (Button) rootView.findViewById(R.id.buttonDrawAndMeasureSave);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The name is copied first so that a save made inside the debounce window still
				// uses the text currently in the field.
				measureModel.setDrawingName(additionalInfoEdit.getText().toString());
				measureModel.saveDrawing();
			}
		});
		
		Button cancelButton = (Button) rootView.findViewById(R.id.buttonDrawAndMeasureCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for confirmation only when there are both unsaved changes and drawing data;
				// otherwise drawing stops at once.
				if (measureModel.hasUnsavedChanges() && measureModel.hasDrawingData()) {
					confirmCancel();
				} else {
					measureModel.stopDrawing();
				}
			}
			
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("map_position_changed");
		filter.addAction("broadcast_draw_and_measure_update");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);

		return rootView;
	}
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {        
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("map_position_changed")) {
				// The new position arrives as a LatLng parcelable under the "location" extra.
				LatLng latLng = intent.getParcelableExtra("location");
				updateLocation(latLng);
			} else if (intent.getAction().equals("broadcast_draw_and_measure_update")) {
				updateMeasurements();
			}
		}
	};
	
	private void updateLocation(LatLng location) {
		String latlng = GeoUtils.formatCoordinates(getContext(), location);
		locationText.setText(latlng);
	}
	
	/**
	 * Length or area values of zero or below hide their text views, and the save button is shown
	 * only while the manager reports drawing data.
	 */
	private void updateMeasurements() {
		double length = measureModel.getLength();
		double area = measureModel.getArea();

		if (length > 0) {
			lengthText.setText(ViewUtils.formatRouteLength(getContext(), length));
			lengthText.setVisibility(View.VISIBLE);
		} else {
			lengthText.setVisibility(View.GONE);
		}
		
		if (area > 0) {
			areaText.setText(ViewUtils.formatRouteArea(getContext(), area));
			areaText.setVisibility(View.VISIBLE);
		} else {
			areaText.setVisibility(View.GONE);
		}
		
		if (measureModel.hasDrawingData()) {
			saveButton.setVisibility(View.VISIBLE);
		} else {
			saveButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-reads length, area and drawing state whenever the fragment resumes, not only when a
		// broadcast arrives.
		updateMeasurements();
	}
	
	@Override
	public void onDetach() {
		// Hides the keyboard while the activity is still reachable, before the superclass detaches
		// the fragment.
		hideSoftKeyboard(getActivity());

		super.onDetach();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so each created view holds exactly one
		// registration.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
	}
	
	private void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        try {
        	// getCurrentFocus() can return null when no view has focus; the resulting exception is
        	// caught and logged instead of propagating out of onDetach.
        	inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        	Log.e("DrawAndMeasureFragment", "Error - hide soft keyboard", e);
        }
    }
	
	/**
	 * Repeats the unsaved-and-has-data check because the method is public and can be called
	 * without the cancel button's test. Choosing to save copies the current name and saves;
	 * choosing the other option stops drawing and closes the dialog.
	 */
	public void confirmCancel() {
		if (measureModel.hasUnsavedChanges() && measureModel.hasDrawingData()) {
			DialogUtils.showRoutePlanningFinishDialog(getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					measureModel.setDrawingName(additionalInfoEdit.getText().toString());
					measureModel.saveDrawing();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					measureModel.stopDrawing();
					dialog.cancel();
				}
			});
		} else {
			measureModel.stopDrawing();
		}
	}
}
