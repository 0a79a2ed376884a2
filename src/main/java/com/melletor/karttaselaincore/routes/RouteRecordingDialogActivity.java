/*
 * Shows one dialog chosen by the "dialog_type" extra and acts on the answer: stopping the
 * recording named by the "id" extra, or opening location settings. Positive, negative and cancel
 * callbacks all finish the activity, so it does not linger after its dialog. The static helpers
 * start it with FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
 * non-activity context such as RouteRecordingService.
 */
package com.melletor.karttaselaincore.routes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

/**
 * An activity to host dialogs from context that does not provide fragment manager.
 * Mostly for displaying simple confirmations as dialogs from services and such.
 */
public class RouteRecordingDialogActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.DialogCallback {
    private String routeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DialogType type = (DialogType) getIntent().getSerializableExtra("dialog_type");
        // The helpers below put no id, so routeId is null for the GPS and error dialogs.
        routeId = getIntent().getStringExtra("id");

        switch (type){
            case CANCEL_DIALOG:
                AlertDialogFragment.showDialog(
                        getSupportFragmentManager(),
                        "dialog_cancel_route_recording",
                        getString(R.string.dialog_stop_recording_route_query),
                        getString(R.string.yes),
                        getString(R.string.no)
                );
                break;
            case GPS_DIALOG:
                AlertDialogFragment.showDialog(
                        getSupportFragmentManager(),
                        "dialog_turn_on_gps",
                        getString(R.string.dialog_turn_on_gps),
                        getString(R.string.yes),
                        getString(R.string.no)
                );
                break;
            // Shows the message from the intent with a single back button, since no negative text
            // is given.
            case ERROR_DIALOG:
                AlertDialogFragment.showDialog(
                        getSupportFragmentManager(),
                        "dialog_error",
                        getIntent().getStringExtra("error_message"),
                        getString(R.string.back),
                        null
                );
                break;
            default:
                // nothing to do
                break;
        }
    }

    @Override
    public void onPositiveClick(String tag, String id, String extra) {
        if (tag.equals("dialog_cancel_route_recording")) {
            if (TextUtils.equals(routeId, CorePreferences.getRecordedRouteLocalId(this))) {
                RouteRecorder.getInstance().stopRecording(this);
            } else {
                RouteRecordingManager.getInstance(this).stopRecording(this, routeId);
            }
        } else if (tag.equals("dialog_turn_on_gps")) {
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }

        // Finishing after any positive answer closes the host along with the dialog.
        finish();
    }

    @Override
    public void onNegativeClick(String tag, String id) {
        finish();
    }

    @Override
    public void onNeutralClick(String tag, String extraData, String editText) {
        // we don't have neutral buttons
    }

    @Override
    public void onCancel2(String tag, String id) {
        // Dismissing the dialog closes the host as well.
        finish();
    }

    public enum DialogType {
        CANCEL_DIALOG, GPS_DIALOG, ERROR_DIALOG
    }

    public static void showGpsDialog(Context context) {
        Intent intent = new Intent(context, RouteRecordingDialogActivity.class);
        intent.putExtra("dialog_type", DialogType.GPS_DIALOG);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showErrorDialog(Context context, String message) {
        Intent intent = new Intent(context, RouteRecordingDialogActivity.class);
        intent.putExtra("dialog_type", DialogType.ERROR_DIALOG);
        intent.putExtra("error_message", message);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
