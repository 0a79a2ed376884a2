/*
 * Appends each recorded fix as a text line to the route file and mirrors it into an in-memory
 * Route that RouteRecorder hands out as the current route; RouteRecorder.readPoints reads the
 * lines back. When external storage is not mounted the fix is dropped, an error dialog is shown
 * and recording is stopped.
 */
package com.melletor.karttaselaincore.routes;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;

import com.melletor.karttaselaincore.R;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class RouteWriter {
    private static final String TAG = "d";
    private final Route route;
    private float speed;
    private File file;

    protected RouteWriter(File file, String routeId, List<RoutePoint> points) {
        this.file = file;
        route = new Route(routeId);
        route.setPoints(points);
    }

    protected void appendPoint(Context context, Location location, double length) {
        if (!isExternalStorageMounted()) {
            RouteRecordingDialogActivity.showErrorDialog(context, context.getString(R.string.error_recording_route_external_storage_not_writable));
            RouteRecorder.getInstance().stopRecording(context);
            return;
        }

        String string = location.getLongitude() + "," + location.getLatitude() + ",0," + location.getTime() + "," + location.getSpeed();
        writeLine(string);

        LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
        route.addPoint(new RoutePoint(coordinate, location.getTime()));

        // Route needs to keep track of its length
        route.setLength(length);
        speed = location.getSpeed();

        // Tells local listeners that the route has a new point.
        Intent intent = new Intent("route_point_added");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the file in append mode for each line and closes it again, so each point is on disk
     * once this returns; an I/O error is only printed and the point is still added in memory.
     */
    private void writeLine(String string) {
        BufferedWriter bufferedWriter = null;
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.write(string);
            bufferedWriter.newLine();
            bufferedWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected float getSpeed() {
        return speed;
    }

    public Route getRoute() {
        return route;
    }

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
