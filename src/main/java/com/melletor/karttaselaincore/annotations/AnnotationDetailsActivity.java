/*
 * Shows and edits one stored annotation whose id arrives in the intent extra "id". It displays
 * coordinates in degrees and grid form, distances from the map center and the last location,
 * editable notes and keyword tokens, and for routes the length, start time, duration, speed and
 * area. updateViews reloads the annotation from SyncDatabase2 on each resume and on each
 * successful-sync broadcast, and the edit handlers write notes and keyword JSON into that
 * in-memory copy. Nothing reaches the database until back or up passes validateAndSave. Deletion
 * goes through a confirm dialog whose positive click arrives through DialogCallback.
 */
package com.melletor.karttaselaincore.annotations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.Route;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.token.KeywordToken;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.FeatureLockDialog;
import com.melletor.karttaselaincore.utils.GeoUtils;
import com.melletor.karttaselaincore.utils.ViewUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class AnnotationDetailsActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.DialogCallback, com.tokenautocomplete.TokenCompleteTextView.TokenListener {

    EditText annotationText;
    /**
     * Every updateViews rebinds it.
     */
    private KeywordCompletitionView keywordView;
    private View keywordListButton;
    /**
     * In-memory copy that notes and keyword edits are written into; replaced by a fresh database
     * read on every updateViews and on delete, and null when the id was not found.
     */
    private SyncItem annotation;
    /**
     * Position of the annotation; when it is null the coordinate and distance views are left
     * unfilled.
     */
    private LatLng location;
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A finished sync may have changed the annotation, so everything is reloaded from the
            // database; notes the user has changed but not saved yet are put back, and the
            // keywords the view still shows are kept, as onTokenAdded keeps them. A new route
            // point refreshes only the route stats.
            if (intent.getAction().equals("broadcast_sync_succeeded")) {
                String shownNotes = annotationText.getText().toString();
                // Compared before updateViews overwrites the text field with the stored notes.
                boolean notesEdited = annotation != null && !shownNotes.equals(annotation.notes);
                updateViews();
                if (notesEdited) {
                    annotationText.setText(shownNotes);
                }
                if (annotation != null && keywordView.getKeywordsJson() != null) {
                    annotation.memberIdsJson = keywordView.getKeywordsJson();
                }
            } else if (intent.getAction().equals("route_point_added")) {
                updateRouteInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotation_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        IntentFilter syncFilter = new IntentFilter();
        syncFilter.addAction("broadcast_sync_succeeded");
        syncFilter.addAction("route_point_added");
        // Registered here and unregistered in onDestroy, so reloads also happen while the activity
        // is paused or stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncFilter);

        keywordListButton = findViewById(R.id.keywordListButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds every view from the database, so notes typed but not yet saved are
        // replaced by the stored text.
        updateViews();
        // When the id is not found, updateViews leaves annotation null and finishes the activity,
        // so the keyword button is set up only for a loaded annotation.
        if (annotation != null) {
            updateKeywordButton();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    private void updateViews() {
        String id = getIntent().getStringExtra("id");
        annotation = SyncDatabase2.getInstance(this).getAnnotation(id, true);
        if (annotation == null) {
            finish(); // Annotation not found
            return;
        }

        TextView latValue = (TextView) findViewById(R.id.textViewLatitude84Value);
        TextView lonValue = (TextView) findViewById(R.id.textViewLongitude84Value);
        TextView etrsNorthValue = (TextView) findViewById(R.id.textViewEtrsNorthValue);
        TextView etrsEastValue = (TextView) findViewById(R.id.textViewEtrsEastValue);

        location = annotation.location;

        if (location != null) {
            latValue.setText(String.valueOf(location.getLatitude()));
            lonValue.setText(String.valueOf(location.getLongitude()));

            // Convert geographic coordinates into ETRS grid coordinates
            GeoUtils.GridPoint gridPoint = GeoUtils.toTm35Grid(location.getLatitude(), location.getLongitude());

            // The grid point's x is shown as north and its y as east.
            etrsNorthValue.setText(String.valueOf(gridPoint.x));
            etrsEastValue.setText(String.valueOf(gridPoint.y));
        }

        annotationText = (EditText) findViewById(R.id.editTextAnnotation);
        annotationText.setText(annotation.notes);

        updateDistanceFromCenter();
        updateDistanceFromGps();

        keywordView = (KeywordCompletitionView) findViewById(R.id.editTextKeywords);
        // Token events from the view come back to onTokenAdded and onTokenRemoved on this
        // activity.
        keywordView.configure(AnnotationDetailsActivity.this, AnnotationDetailsActivity.this);
        keywordView.loadKeywordsJson(annotation.memberIdsJson);

        // Remove button
        Button removeButton = ((Button) findViewById(R.id.buttonDeleteAnnotation));
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Routes get their own confirm text; both dialogs use the tag that onPositiveClick
                // matches in order to delete.
                if (annotation.isRoute()) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_delete_annotation_confirm",
                            getString(R.string.remove_annotation_route_confirm_title),
                            getString(R.string.remove_annotation_route_confirm_text),
                            getString(R.string.yes), getString(R.string.no));
                } else {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_delete_annotation_confirm",
                            getString(R.string.remove_annotation_confirm_title),
                            getString(R.string.remove_annotation_confirm_text),
                            getString(R.string.yes), getString(R.string.no));
                }
            }
        });

        // Show on map button
        Button showOnMapButton = (Button) findViewById(R.id.buttonShowOnMap);
        showOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MapManager.selectMarker(AnnotationDetailsActivity.this, annotation.id);
            }
        });

        // Show route details with stats if applicable
        updateRouteInfo();
    }

    private void updateRouteInfo() {
        // Non-route annotations keep the default title and the hidden route section.
        if (annotation == null || !annotation.isRoute()) {
            return;
        }

        setTitle(getString(R.string.title_activity_show_annotation_route));
        ((TextView) findViewById(R.id.textViewName)).setText(R.string.annotation_route_name);
        findViewById(R.id.routes_info_layout).setVisibility(View.VISIBLE);
        TextView routeSpeedValue = (TextView) findViewById(R.id.textViewRouteSpeedValue);
        TextView routeLengthValue = (TextView) findViewById(R.id.textViewRouteLengthValue);
        TextView routeTimeStartedValue = (TextView) findViewById(R.id.textViewRouteTimeStartedValue);
        TextView routeTimeElapsedValue = (TextView) findViewById(R.id.textViewRouteTimeElapsedValue);

        // Stats
        Route r = RouteRecorder.getInstance().loadRoute(this, annotation.id);
        if (r != null) {
            double len = Double.NaN;
            // The stored contact geometry is preferred for length; otherwise the recorded route is
            // turned into GeoJSON. NaN marks a length that could not be obtained.
            if (annotation.contact != null) {
                len = SyncDatabase2.getInstance(this).calculateRouteLength(annotation.contact);
            } else {
                String contactJson = r.toGeoJson(this, false);
                if (contactJson != null) {
                    len = SyncDatabase2.getInstance(this).calculateRouteLength(contactJson);
                }
            }

            long startDate = r.getStartTime();
            // A start time of zero or less leaves the started field as it was.
            if (startDate > 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yy, HH:mm:ss", Locale.getDefault());
                Date startedDate = new Date(startDate);
                String dateStarted = formatter.format(startedDate);
                routeTimeStartedValue.setText(dateStarted);
            }

            // Duration
            long durationMs = r.getDuration();

            // Elapsed Time
            if (durationMs > 0) {
                // For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5
                // seconds, shown as 01:02:05; hours are not wrapped, so 30 hours show as 30.
                final long hours = TimeUnit.MILLISECONDS.toHours(durationMs);
                final long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs) % 60;
                final long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMs) % 60;
                String routeTimeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                routeTimeElapsedValue.setText(routeTimeString);
            }

            if (!Double.isNaN(len)) {
                String lengthValueString = formatLength(AnnotationDetailsActivity.this, len);
                routeLengthValue.setText(lengthValueString);

                if (durationMs > 0) {
                    // Length is treated as meters: meters per second times 3.6 gives km/h, e.g.
                    // 1800 m over 600 s is 3 m/s, shown as 10.8.
                    double speed = len / (durationMs / 1000.0) * 3.6; // in kilometers per hour
                    routeSpeedValue.setText(String.format(getString(R.string.route_speed_value), speed));
                }
            }
        }

        TextView routeAreaValue = (TextView) findViewById(R.id.textViewRouteAreaValue);
        Button routeAreaButton = (Button) findViewById(R.id.buttonAnnotationDetailsGetLicense);

        // Without a valid subscription, the area value is hidden and the button opens the
        // feature-lock dialog for measurement tools.
        if (!CorePreferences.isSubscriptionValid(this)) {
            routeAreaValue.setVisibility(View.GONE);
            routeAreaButton.setVisibility(View.VISIBLE);
            routeAreaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FeatureLockDialog.showIfFeatureLocked(AnnotationDetailsActivity.this, getSupportFragmentManager(), FeatureLockDialog.FeatureContext.MeasurementTools);
                }
            });
        } else {
            routeAreaValue.setVisibility(View.VISIBLE);
            routeAreaButton.setVisibility(View.GONE);

            double area = Double.NaN;
            // Area is computed even when no recorded route was loaded, as long as the annotation
            // has contact geometry.
            if (annotation.contact != null) {
                area = SyncDatabase2.getInstance(this).calculateRouteArea(annotation.contact);
            } else if (r != null) {
                area = SyncDatabase2.getInstance(this).calculateRouteArea(r.toGeoJson(this, false));
            }

            if (!Double.isNaN(area)) {
                // Square meters to hectares, e.g. 25,000 gives 2.5.
                double areaHectares = area / 10000;
                String valueString = String.format(getString(R.string.route_area_value_ha), areaHectares);
                routeAreaValue.setText(valueString);
            }
        }


        ImageButton areaInfoButton = (ImageButton) findViewById(R.id.buttonAreaInfo);
        areaInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_annotation_details_info",
                        getString(R.string.route_area_info), getString(R.string.back), null);
            }
        });
    }

    private void updateDistanceFromCenter() {
        if (location == null) {
            return;
        }

        TextView distanceFromCenterValue = (TextView) findViewById(R.id.textViewDistanceFromMapCenterValue);

        // Distance is measured from the current map center; when the config has no center, the
        // GPS-not-available text is shown.
        LatLng userLocation = MapManager.getConfig().getCenter();

        if (userLocation != null) {
            String distance = formatLength(this, location.distanceTo(userLocation));
            distanceFromCenterValue.setText(distance);
        } else {
            distanceFromCenterValue.setText(R.string.gps_location_not_available);
        }
    }

    private void updateDistanceFromGps() {
        if (location == null) {
            return;
        }

        LatLng userLocation = MapManager.getConfig().getLastLocation();
        TextView distanceFromGpsValueTextView = (TextView) findViewById(R.id.textViewDistanceFromGPSLocationValue);

        if (userLocation != null) {
            // A null pointer during the distance calculation is logged, and the field keeps
            // whatever text it had.
            try {
                String gpsDistance = formatLength(this, location.distanceTo(userLocation));
                distanceFromGpsValueTextView.setText(gpsDistance);
            } catch (NullPointerException e) {
                Log.e("AnnotationsRead", "Error - Couldn't find user location", e);
            }
        } else {
            distanceFromGpsValueTextView.setText(R.string.gps_location_not_available);
        }
    }

    private String formatLength(Context context, double distance) {
        String lengthValueString;
        // Values above 1000 are shown in kilometers, e.g. 1500 becomes 1.5 in the kilometer
        // format; exactly 1000 stays in meters.
        if (distance > 1000) {
            lengthValueString = String.format(context.getString(R.string.route_length_value_kilometers), distance / 1000);
        } else {
            lengthValueString = String.format(context.getString(R.string.route_length_value_meters), distance);
        }

        return lengthValueString;
    }

    @Override
    public void onTokenAdded(Object obj) {
        // Counts tokens equal to obj ignoring case. One match is tolerated; a second one passes
        // obj to keywordView.removeObject and ends the loop.
        int matchCount = 0;
        for (Object token : keywordView.getObjects()) {
            if (obj.toString().toLowerCase().equals(token.toString().toLowerCase())) {
                matchCount++;
                if (matchCount > 1) {
                    // Enforce unique keywords
                    keywordView.removeObject(obj);
                    break;
                }
            }
        }

        // Keeps the annotation's keyword JSON in step with the view, which validateAndSave later
        // compares against the stored copy.
        annotation.memberIdsJson = keywordView.getKeywordsJson();
        updateKeywordButton();
    }

    @Override
    public void onTokenRemoved(Object obj) {
        // Same update as in onTokenAdded, so removals are also seen by the save check.
        annotation.memberIdsJson = keywordView.getKeywordsJson();
        updateKeywordButton();
    }

    @Override
    public void onBackPressed() {
        // Save annotation
        if (!validateAndSave()) {
            // An invalid name keeps the activity open with an info dialog instead of leaving
            // without saving.
            return;
        }
        super.onBackPressed();
    }

    /**
     * Validates and stores name into the provided annotation object.
     *
     * @return true if name is valid
     */
    private boolean validateAndSave() {
        String name = annotationText.getText().toString();
        if (CreateAnnotationFragment.isValidName(name)) {
            // Store text to annotation object:
            if (!annotation.notes.equals(name)) {
                annotation.notes = name;
            }

            // Flush text for unfinished keyword token:
            ViewUtils.simulateEnterKey(keywordView);

            // Store annotation object:
            SyncItem anno = SyncDatabase2.getInstance(this).getAnnotation(annotation.id, false);

            // Unconfirmed keyword text has already been flushed into a token, so memberIdsJson is
            // current. The write happens only when no stored copy exists or its notes or keywords
            // differ, and TextUtils.equals treats two nulls as equal.
            if (anno == null || !TextUtils.equals(anno.notes, annotation.notes) ||
                    !TextUtils.equals(anno.memberIdsJson, annotation.memberIdsJson)) {
                SyncDatabase2.getInstance(this).updateAnnotation(annotation);
            }
            return true;
        } else {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                    getString(R.string.invalid_annotation_name_text),
                    getString(R.string.back), null);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Save annotation
        if (id == android.R.id.home && validateAndSave()) {
            // Up finishes only after a successful save; super is called either way.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNegativeClick(String tag, String optionalData) {
    }

    @Override
    public void onPositiveClick(String tag, String optionalData, String value1) {
        if (tag.equals("dialog_delete_annotation_confirm")) {
            String id = getIntent().getStringExtra("id");
            // The annotation is re-read by id just before deleting, so the deletion acts on the
            // stored copy rather than the edited one.
            annotation = SyncDatabase2.getInstance(this).getAnnotation(id, true);
            annotation.delete(AnnotationDetailsActivity.this);
            finish();
        }
    }

    @Override
    public void onNeutralClick(String tag, String optionalData, String value1) {
    }

    @Override
    public void onCancel2(String tag, String optionalData) {
    }

    private void updateKeywordButton() {
        // Counts for all keywords in the database; those already attached to this annotation are
        // removed below.
        final TreeMap keywords = SyncDatabase2.getInstance(this).getKeywordCounts(null, null);
        // True when the database has no keywords at all. The button is hidden only when keywords
        // exist and every one is already attached, so an empty database still shows it.
        boolean allKeywords = keywords.isEmpty();
        for (KeywordToken t : (List<KeywordToken>) (List) keywordView.getObjects()) {
            keywords.remove(t.text);
        }
        if (keywords.isEmpty() && !allKeywords) {
            keywordListButton.setVisibility(View.GONE);
        } else {
            keywordListButton.setVisibility(View.VISIBLE);
            // The listener holds the reduced map, so the dialog offers only keywords not yet
            // attached; picking one adds a token and recomputes the button.
            keywordListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showKeywordListDialog(AnnotationDetailsActivity.this,
                            new DialogUtils.KeywordSelectionListener() {
                                @Override
                                public void onKeywordSelected(String keyword) {
                                    keywordView.addObject(new KeywordToken(keyword));
                                    updateKeywordButton();
                                }
                            }, keywords);
                }
            });
        }
    }
}
