/*
 * Reads and writes the app's settings in one SharedPreferences file, opened on the first
 * getPreferences call and kept in a static field for every later call. Each setter writes a single
 * key and commits it with apply, which updates memory at once and writes to disk in the
 * background. shouldShowRatingDialog both reads and advances its own stored counter and time, so
 * every qualifying call changes state.
 */
package fi.dorvolix.silvalogis.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AppPreferences {

    /**
     * Set once by getPreferences and reused whatever Context later calls pass.
     */
    private static SharedPreferences prefs = null;

    private static final Set<String> keys = new HashSet<>();



    public static long getLastStartupTime(Context activity) {
        // -1 when no startup time was ever stored.
        return getPreferences(activity).getLong("last_startup_time", -1);
    }

    public static void setLastStartupTime(Context activity, long time) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.putLong("last_startup_time", time);
        editor.apply();
    }

    public static boolean isFirstUse(Context activity) {
        // True until setFirstUse stores false.
        return getPreferences(activity).getBoolean("first_use", true);
    }

    public static void setFirstUse(Context activity, boolean firstuse) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.putBoolean("first_use", firstuse);
        editor.apply();
    }

    public static boolean shouldShowRatingDialog(Context activity) {
        long lastRateDialogTime = getPreferences(activity).getLong("rading_dialog_time", 0);
        // Long.MAX_VALUE, stored by disableRatingDialog, turns the dialog off for good.
        if (lastRateDialogTime != Long.MAX_VALUE) {

            // Calls within six hours of the last check return false and change nothing; a stored
            // time of 0 lets the first call through.
            if (System.currentTimeMillis() - lastRateDialogTime > TimeUnit.HOURS.toMillis(6)) {
                SharedPreferences.Editor editor = getPreferences(activity).edit();

                int counter = getPreferences(activity).getInt("rading_dialog_counter", 0);
                boolean showDialog = false;
                // Counts qualifying checks: counters 0, 1 and 2 become 1, 2 and 3 and return
                // false, and the next check resets to 0 and returns true, so one in four
                // qualifying checks shows the dialog.
                if (counter < 3) {
                    editor.putInt("rading_dialog_counter", counter + 1);
                } else {
                    editor.putInt("rading_dialog_counter", 0);
                    showDialog = true;
                }

                editor.putLong("rading_dialog_time", System.currentTimeMillis());
                editor.apply();
                return showDialog;
            }
        }
        return false;
    }

    public static void disableRatingDialog(Context activity) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.putLong("rading_dialog_time", Long.MAX_VALUE);
        editor.apply();
    }


    public static void setLogisNotificationsAfterTime(Context activity, long afterTime) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.putLong("logis_notifications_after_time", afterTime);
        editor.apply();
    }


    /**
     * getMigrationStatus returns null when no status was ever stored.
     */
    private static final String noMigrationStatus = null;

    public static String getMigrationStatus(Context activity) {
        return getPreferences(activity).getString("migration_status", noMigrationStatus);
    }

    public static void setMigrationStatus(Context activity, String status) {
        SharedPreferences.Editor editor = getPreferences(activity).edit();
        editor.putString("migration_status", status);
        editor.apply();
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        if (prefs == null) prefs = context.getSharedPreferences("SilvaLogis", Context.MODE_PRIVATE);
        return prefs;
    }
}
