package fi.dorvolix.silvalogis.utils;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 *
 * Helper class for checking if all the required permissions have been granted
 *
 */
public class PermissionChecker {

    public static boolean hasAllPermissions(Activity activity) {
        // A null result from getMissingPermissions means nothing is missing.
        return getMissingPermissions(activity) == null;
    }

    /**
     * Check if the storage write and fine location permissions are granted and request the missing ones.
     * @return true if permissions have been granted.
     */
    public static boolean requestMissingPermissions(Activity activity) {
        String [] missing = getMissingPermissions(activity);
        if (missing != null) {
            // This only starts the request. The answer arrives later in the activity's permission
            // callback with request code 1, so false here does not mean refused.
            requestPermissions(activity, missing);
            return false;
        }
        return true;
    }

    private static String[] getMissingPermissions(Activity activity) {
        ArrayList<String> missingList = new ArrayList<>();
        boolean writeGranted = ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writeGranted)
            missingList.add(permission.WRITE_EXTERNAL_STORAGE);
        boolean locationGranted = ContextCompat.checkSelfPermission(activity, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!locationGranted)
            missingList.add(permission.ACCESS_FINE_LOCATION);
        if (missingList.size() > 0)
            return missingList.toArray(new String[missingList.size()]);
        // Returns null rather than an empty array when both permissions are granted, and callers
        // test for null.
        return null;
    }

    private static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity,
                permissions,
                1);
    }
}
