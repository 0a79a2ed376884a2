/*
 * Checks at runtime whether Google Play services can be used and tells the user when they cannot.
 * If the problem is one the user can resolve and the library supplies an error dialog, that dialog
 * is shown, and dismissing it finishes the activity. In every other failure case an application
 * alert says the services are not available. When the check succeeds, nothing happens.
 */
package fi.dorvolix.silvalogis.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import fi.dorvolix.silvalogis.R;

public class PlayServicesChecker {

    public static void checkPlayServices(final FragmentActivity activity) {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                // 1001 is the request code the library uses if the dialog starts a resolution
                // activity.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 1001);
                if (dialog != null) dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The activity ends on any dismissal, whether or not the user fixed the
                        // problem.
                        activity.finish();
                    }
                });
                if (dialog != null) {
                    dialog.show();
                } else {
                    // Reached when the library gives no dialog for a resolvable error.
                    AlertDialogFragment.showDialog(activity.getSupportFragmentManager(), "dialog_google_play_services_not_found",
                            activity.getString(R.string.google_play_services_not_available),
                            activity.getString(R.string.close_application),
                            null);
                }
            } else {
                AlertDialogFragment.showDialog(activity.getSupportFragmentManager(), "dialog_google_play_services_not_found",
                        activity.getString(R.string.google_play_services_not_available),
                        activity.getString(R.string.close_application),
                        null);
            }
        }
    }
}
