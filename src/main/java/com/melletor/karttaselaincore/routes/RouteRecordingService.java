/*
 * Runs as a foreground service while a route is recorded. The first start command connects a
 * GoogleApiClient; once connected, it requests fused location updates delivered through a
 * PendingIntent aimed back at this service, so each batch of fixes arrives as another
 * onStartCommand carrying a LocationResult. processLocations filters the fixes, adds up the
 * distance, hands each fix to RouteRecorder and stores the distance in CorePreferences, where
 * buildNotificationText reads it for the ongoing notification.
 */
package com.melletor.karttaselaincore.routes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.LocationSettings;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Service performing recording route. When started, first tries to retrieve last location, and then starts listening
 * to future location updates using Google Fused Location API. The started flag is used during parallel onStartCommand()
 * calls from the location provider.
 */
public class RouteRecordingService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient apiClient;
    private NotificationCompat.Builder notificationBuilder;
    private int notificationId = R.string.notification_recording_route;
    private boolean started;
    /**
     * -1 means no accurate fix yet; the same value in the preferences makes the notification say
     * it waits for GPS.
     */
    private float routeLength = -1;
    HandlerHolder handlerHolder;
    PendingIntent locationPendingIntent;
    private Location lastLocation;

    private static final String TAG = RouteRecordingService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Targeting this service makes location updates come back as start commands rather than
        // callbacks.
        locationPendingIntent = PendingIntent.getService(this, 1, new Intent(this, RouteRecordingService.class), PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, "karttaselain_notification_channel").
                setSmallIcon(R.drawable.notification_icon_route_recording).
                setPriority(Notification.PRIORITY_LOW).
                setOngoing(true);

        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // Restoring the stored distance lets a restarted service keep counting.
        routeLength = CorePreferences.getRecordedRouteDistanceTraveled(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handlerHolder != null) {
            handlerHolder.cancel();
        }
        // Updates can be removed only through a connected client.
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationPendingIntent);
        }
        apiClient.disconnect();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Location results are handled before the started check, so updates are processed however
        // often the service is started.
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            processLocations(locationResult.getLocations());
            return START_STICKY;
        }

        // A repeated start request, such as from resumeRecording, must not connect again or reset
        // the distance.
        if (started) {
            return START_STICKY;
        }

        // With no route id there is nothing to record; START_NOT_STICKY keeps Android from
        // restarting the service.
        if (CorePreferences.getRecordedRouteLocalId(this) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        started = true;
        routeLength = CorePreferences.getRecordedRouteDistanceTraveled(this);

        // Asks the user to turn on location but still connects, so recording begins once location
        // comes on.
        if (!LocationSettings.isLocationEnabled(getContentResolver())) {
            RouteRecordingDialogActivity.showGpsDialog(this);
        }

        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
        }

        // Calling startForeground here meets the requirement of the startForegroundService call in
        // RouteRecorder.
        showForegroundNotification(null);

        return START_STICKY;
    }

    /**
     * Tapping opens the main app with an extra asking it to confirm stopping; FLAG_CANCEL_CURRENT
     * replaces the previous PendingIntent each time the notification is rebuilt.
     */
    private void showForegroundNotification(Location location) {
        Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(CorePreferences.getMainActivityPackageName(this));
        mainActivityIntent.putExtra("extra_confirm_stop_recording_route", true);
        //the notification intent should hit our already opened app, not the launcher activity.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 487342, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setOngoing(true);
        if (location != null) {
            notificationBuilder.setContentText(buildNotificationText(this, location.getSpeed()));
        } else {
            notificationBuilder.setContentText(buildNotificationText(this, 0));
        }
        startForeground(30, notificationBuilder.build());
    }

    /**
     * Distance is in metres and speed in metres per second. For 1500 m the kilometre format gets
     * 1.5, for 800 m the metre format gets 800; 5 m/s becomes 5 × 3.6 = 18 per hour in kilometres,
     * and speed 0 is left out.
     */
    public static String buildNotificationText(Context context, float speed) {
        StringBuilder builder = new StringBuilder();
        float distanceTraveled = Math.max(0, CorePreferences.getRecordedRouteDistanceTraveled(context));
        if (CorePreferences.getRecordedRouteDistanceTraveled(context) == -1) {
            builder.append(context.getString(R.string.notification_waiting_for_gps));
        } else {

            builder.append(context.getString(R.string.notification_recording_route));
            builder.append(" (");

            if (distanceTraveled >= 1000) {
                builder.append(String.format(context.getString(R.string.route_length_value_kilometers), distanceTraveled / 1000));
            } else {
                builder.append(String.format(context.getString(R.string.route_length_value_meters), distanceTraveled));
            }
            if (speed > 0) {
                builder.append(", ");
                builder.append(String.format(context.getString(R.string.route_speed_value), speed * 3.6f));
            }
            builder.append(")");
        }
        return builder.toString();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location cachedLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        // A cached fix counts only if under 2000 ms old, so a stale position does not start the
        // line.
        if (cachedLocation != null && (System.currentTimeMillis() - cachedLocation.getTime()) < 2000) {
            List<Location> locations = new ArrayList<>();
            locations.add(cachedLocation);
            processLocations(locations);
        }

        // Asks for high-accuracy fixes every 2 s, at most every 0.5 s, and only after moving at
        // least 3 m.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(3);
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                mLocationRequest, locationPendingIntent);

        // Stores the distance, still -1 if no fix was accepted, before refreshing the
        // notification.
        CorePreferences.setRecordedRouteDistanceTraveled(this, routeLength);
        showForegroundNotification(lastLocation);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }


    /**
     * Only fixes with accuracy under 50 m count. The first accepted fix sets the distance to 0;
     * each later one adds its distance from the previous accepted fix, so fixes 10 m apart give 0,
     * 10, 20. lastLocation is not persisted, so after a restart the first fix adds nothing to the
     * restored distance.
     */
    private void processLocations(List<Location> locations) {
        String routeId = CorePreferences.getRecordedRouteLocalId(this);

        if (routeId == null) {
            Log.d(TAG, "Recorded route ID not found. Stopping.");
            stopSelf();
            return;
        }

        Location loc = null;

        for (Location location : locations) {
            if (location != null && location.getAccuracy() < 50) {
                if (routeLength == -1) {
                    routeLength = 0;
                } else if (lastLocation != null) {
                    routeLength += location.distanceTo(lastLocation);
                }
                lastLocation = location;

                RouteRecorder.getInstance().recordLocation(this, routeId, location, routeLength);

                CorePreferences.setRecordedRouteDistanceTraveled(this, routeLength);
                loc = location;
            }
        }

        // Shows the last accepted fix's speed, or none when no fix in the batch passed the filter.
        showForegroundNotification(loc);
    }
}
