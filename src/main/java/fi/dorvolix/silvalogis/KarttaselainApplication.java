/*
 * Sets up the process once at start: a crash log handler writing under the app's files directory,
 * lifecycle callbacks that keep the resumed AppCompatActivity in a static field, notification
 * channels, two singletons, and a local broadcast receiver that shows the measurement file list.
 * The static activity field is shared by the lifecycle callbacks, the broadcast receiver and
 * getCurrentAppCompatActivity. It is null between a pause and the next resume, so a broadcast
 * arriving then shows nothing. The storage table lives on the Application instance, so it outlives
 * any single activity.
 */
package fi.dorvolix.silvalogis;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import com.melletor.karttaselaincore.notification.NotificationHelper;
import com.melletor.karttaselaincore.provider.SyncDataProvider;
import com.melletor.karttaselaincore.utils.CrashLogHandler;

import fi.dorvolix.silvalogis.broadcast.UpdateNotificationReceiver;
import fi.dorvolix.silvalogis.measurement.MeasurementFileListDialog;

import fi.dorvolix.silvalogis.storages.StorageStockTable;

/**
 * The application: keeps the resumed activity for dialogs shown from broadcasts, hands the storage
 * table over from forwarding to inspection, and does the start-up work that is done once per process.
 */
public class KarttaselainApplication extends Application {

    /**
     * Set on each AppCompatActivity resume and cleared when that same activity pauses; static so
     * the receiver and callers without the Application instance can read it.
     */
    private static AppCompatActivity currentAppCompatActivity;

    /**
     * The storage table handed over from forwarding to inspection; null until forwarding sets it.
     */
    private StorageStockTable storage;

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed first in onCreate, so it is already in place during the later start-up steps.
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(new File(getFilesDir(), "logs").getPath()));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Only an AppCompatActivity is kept because the dialog needs its support fragment
                // manager; when a plain Activity resumes, the previous value is left in place.
                if (activity instanceof AppCompatActivity) {
                    currentAppCompatActivity = (AppCompatActivity) activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only when the pausing activity is the one kept, so a late pause of an
                // older activity does not wipe a newer one that has already resumed.
                if (activity == currentAppCompatActivity) {
                    currentAppCompatActivity = null;
                }
            }

            // The remaining callbacks are required by the interface and do nothing.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        NotificationHelper.createChannels(this);
        // These getInstance calls are made only for their side effect; the returned instances are
        // discarded.
        SyncDataProvider.getInstance(this);
        UpdateNotificationReceiver.getInstance(this);
        // The drawer's "Measurement files" and a new weight-scale file ask for the file list.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With no AppCompatActivity resumed, the request is dropped, not queued.
                if (currentAppCompatActivity != null) {
                    MeasurementFileListDialog.showDialog(currentAppCompatActivity.getSupportFragmentManager(), currentAppCompatActivity);
                }
            }
        }, new IntentFilter("broadcast_weight_scale_selection_required"));
    }

    /**
     * May return null between a pause and the next resume.
     */
    public static AppCompatActivity getCurrentAppCompatActivity() {
        return currentAppCompatActivity;
    }

    public StorageStockTable getStorage() {
        return storage;
    }

    /**
     * Replaces any earlier table; passing null clears the handover.
     */
    public void setStorage(StorageStockTable storage) {
        this.storage = storage;
    }
}
