/*
 * Builds a new annotation at the map's current center. The user names it, attaches keyword tokens,
 * then either saves it as a place or starts recording it as a route. A single SyncItem created
 * with the fragment collects the keyword JSON as tokens change. The chosen button fills in name
 * and owner, and for places a location rounded to six decimals, before handing the item to
 * SyncDatabase2 or RouteRecorder. While the view exists, a local broadcast receiver keeps the
 * shown coordinates in step with map movement, and the keyword-list button offers only stored
 * keywords not yet attached.
 */
package com.melletor.karttaselaincore.annotations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.token.KeywordToken;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class CreateAnnotationFragment extends Fragment implements com.tokenautocomplete.TokenCompleteTextView.TokenListener {

    private TextView locationText;
    private KeywordCompletitionView keywordView;

    private View keywordListButton;

    /**
     * Created once in the constructor and changed by the token callbacks and both button handlers,
     * so repeated presses reuse and modify the same object.
     */
    private SyncItem annotation;

    /**
     * Application context taken in onCreate and used for string lookups in the click handlers.
     */
    private Context context;

    public CreateAnnotationFragment() {
        this.annotation = new SyncItem();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = getActivity().getApplicationContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_annotation, container, false);

        locationText = (TextView) view.findViewById(R.id.createAnnotationLocationText);
        // Shows the center as it is when the view is built; later moves arrive through
        // positionReceiver.
        showLocation(MapManager.getConfig().getCenter());


        // Captured once when the view is built, so default names carry that time, not the time of
        // the button press.
        final String dateText = new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date());

        final EditText nameField = (EditText) view.findViewById(R.id.editTextAnnotationName);

        String defaultName = String.format(context.getString(R.string.new_annotation_default_name), dateText);
        // A default_name argument, when present, replaces the dated default as the hint, and the
        // create button saves the hint when the field is left empty.
        nameField.setHint((getArguments() != null && getArguments().getString("default_name") != null) ?
                    getArguments().getString("default_name") : defaultName);

        keywordView = (KeywordCompletitionView) view.findViewById(R.id.viewForTokens);
        keywordView.configure(getContext(), this);
        keywordView.loadKeywordsJson(annotation.memberIdsJson);

        Button button = (Button) view.findViewById(R.id.buttonCreateAnnotation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.simulateEnterKey(keywordView);
                String name = nameField.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    // An empty field falls back to the hint, which is the default_name argument or
                    // the dated default name.
                    name = nameField.getHint().toString();
                }

                // isValidName requires only one character, so after the hint fallback this mainly
                // rejects an empty hint.
                if (!isValidName(name)) {
                    AlertDialogFragment.showDialog(getActivity().getSupportFragmentManager(), "dialog_info",
                            context.getString(R.string.invalid_annotation_name_text),
                            context.getString(R.string.back),
                            null
                    );
                    return;
                }

                annotation.notes = name;
                // name holds the user id from preferences, while the visible title goes in notes.
                annotation.name = CorePreferences.getUserId(getContext());

                if (annotation.notes.length() != 0) {
                    LatLng location = MapManager.getConfig().getCenter();

                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();

                    // Rounded to six decimals, so 60.1699499 becomes 60.16995 (see
                    // roundCoordinate).
                    double truncatedLatitude = roundCoordinate(latitude);
                    double truncatedLongitude = roundCoordinate(longitude);

                    annotation.location = new LatLng(truncatedLatitude, truncatedLongitude);

                    // Store the annotation in the database
                    SyncDatabase2.getInstance(getContext()).insertAnnotation(annotation);

                    //Save as shown on the map
                    CorePreferences.setAnnotationShown(getActivity(), annotation.id, true);

                    // The database insert comes first, and the shown flag, selected marker id and
                    // marker_added broadcast that follow all use annotation.id.
                    CorePreferences.setSelectedMarkerId(getActivity(), annotation.id);
                    // Notify the map that it can add the created annotation to the map
                    Intent intent = new Intent("marker_added");
                    intent.putExtra("id", annotation.id);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    CorePreferences.setCreatingAnnotation(getContext(), false);
                }
            }
        });

        button = (Button) view.findViewById(R.id.buttonRecordRoute);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewUtils.simulateEnterKey(keywordView);

                String name = nameField.getText().toString();

                if (TextUtils.isEmpty(name)) {
                    // Routes get their own dated default name rather than the hint, so a
                    // default_name argument does not apply on this path.
                    name = String.format(context.getString(R.string.new_annotation_default_route_name), dateText);
                }

                if (!isValidName(name)) {
                    AlertDialogFragment.showDialog(getActivity().getSupportFragmentManager(), "dialog_info",
                            context.getString(R.string.invalid_annotation_name_text),
                            context.getString(R.string.back),
                            null);
                    return;
                }

                // type is set only on this path; the place path leaves whatever the SyncItem
                // constructor set.
                annotation.type = "route";
                annotation.notes = name;
                annotation.name = CorePreferences.getUserId(getContext());
                if (annotation.notes.length() != 0) {
                    // Start recording a route
                    RouteRecorder.getInstance().startRecording(getActivity(), annotation);
                    // Location tracking is switched on right after recording starts, and the
                    // creating flag is cleared last.
                    CorePreferences.setTrackLocationEnabled(getActivity(), true);
                    CorePreferences.setCreatingAnnotation(getContext(), false);
                }
            }
        });

        keywordListButton = view.findViewById(R.id.keywordListButton);

        updateKeywordButton();

        IntentFilter filter = new IntentFilter();
        filter.addAction("map_position_changed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(positionReceiver, filter);
        return view;
    }

    private void updateKeywordButton(){

        // Counts for all stored keywords with null filters; this map is trimmed below and then
        // handed to the keyword list dialog.
        final TreeMap<String, Integer[]> keywordCounts = SyncDatabase2.getInstance(getContext()).getKeywordCounts(null, null);

        final boolean isEmpty = keywordCounts.isEmpty();

        for (KeywordToken token: (List<KeywordToken>) (List) keywordView.getObjects()){
            // Removal is by exact text, so this match is case-sensitive, unlike the duplicate
            // check in onTokenAdded().
            keywordCounts.remove(token.text);
        }

        // The button is hidden only when stored keywords exist and every one is already attached;
        // with no stored keywords it stays visible. For example, stored {lake, forest} with both
        // attached hides it, while an empty database leaves it shown.
        if (keywordCounts.isEmpty() && !isEmpty){
            keywordListButton.setVisibility(View.GONE);
        }else {
            keywordListButton.setVisibility(View.VISIBLE);

            // The listener captures this call's trimmed map, so each selection reruns this method
            // to rebuild the map for the next dialog.
            keywordListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogUtils.showKeywordListDialog(getContext(), new DialogUtils.KeywordSelectionListener() {
                        @Override
                        public void onKeywordSelected(String selectedKeyword) {

                            keywordView.addObject(new KeywordToken(selectedKeyword));
                            updateKeywordButton();
                        }
                    }, keywordCounts);
                }
            });
        }
    }

    private void showLocation(LatLng location)
    {
        String locationStringText = GeoUtils.formatCoordinates(getContext(), location);
        locationText.setText(locationStringText);
    }

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it updates locationText
     * only while the view exists.
     */
    private BroadcastReceiver positionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("map_position_changed")){
                // Expects a LatLng parcelable under the "location" extra.
                LatLng location = intent.getParcelableExtra("location");
                showLocation(location);
            }
        }
    };

    @Override
    public void onDetach() {
        // The keyboard is hidden before super, while getActivity still returns the activity.
        hideKeyboard(getActivity());
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(positionReceiver);
    }

    public static boolean isValidName(String name){
        return name.length() >= 1;
    }

    private void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // When nothing has focus, getCurrentFocus returns null, and the NullPointerException
            // that follows is caught and logged.
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                .getWindowToken(), 0);
        } catch (Exception ex) {
            Log.e("AnnotationsCreate", "Error - hide soft keyboard", ex);
        }
    }

    // Called when a keyword token is added; drops case-insensitive duplicates
    @Override
    public void onTokenAdded(Object token) {
        List<Object> objects = keywordView.getObjects();
        // The new token is already in getObjects and counts itself once, so a count above 1 means
        // a case-insensitive duplicate; an existing "Lake" plus a new "lake" gives 2, and the new
        // token is removed.
        int count = 0;

        for (Object object: objects){

            String objStr = object.toString().toLowerCase();
            String tokenStr = token.toString().toLowerCase();

            if (tokenStr.equals(objStr)) count++;
        }

        if (count > 1) {
            keywordView.removeObject(token);
        }

        // The JSON is rebuilt from the view after any removal, so memberIdsJson matches the tokens
        // shown.
        annotation.memberIdsJson = keywordView.getKeywordsJson();
        updateKeywordButton();
    }

    // Called when a keyword token is removed
    @Override
    public void onTokenRemoved(Object token) {
        // Keeps memberIdsJson and the keyword button in step after a removal.
        annotation.memberIdsJson = keywordView.getKeywordsJson();
        updateKeywordButton();
    }

    //We only need 6 digits after comma for location's latitude and longitude
    //This piece of code removes excessive digits and stores location like (1.234568, 1.234568)
    private double roundCoordinate(double coordinate){
        // Scales by a million, rounds half up to a whole number and scales back: 24.9384567 gives
        // 24938456.7, which rounds to 24938457 and returns 24.938457.
        return (double) Math.round(coordinate * 1E6) / 1E6;

    }
}
