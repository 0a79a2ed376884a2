/*
 * Drives route recording across the app: the id of the route being recorded lives in
 * CorePreferences, and one RouteWriter per process appends each fix to a .route file in that id's
 * annotations folder while mirroring it into an in-memory Route. Starting stores the id, builds
 * the writer and starts RouteRecordingService, which feeds accepted fixes into recordLocation.
 * Points are saved to the database periodically and on stop, into the route's annotation or into a
 * machine route feature, after which the local folder is deleted. Reading uses the database
 * annotation or, for the route still being recorded, its file.
 */
package com.melletor.karttaselaincore.routes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.Feature;
import com.melletor.karttaselaincore.database.sync.Machine;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.io.WKBWriter;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Singleton facade to route recording, handles both adding points to the recorded route and reading recorded routes.
 * Routes are stored in a csv-like format written by RouteWriter.
 */
public class RouteRecorder {
    private static final String TAG = "e";
    private static RouteRecorder instance;
    private static LruCache<String, Route> routeCache = new LruCache<>(1000);
    private RouteWriter writer;

    /**
     * Starts at 0, so the first recorded fix triggers a save at once: now minus 0 is far above the
     * 600000 ms gap.
     */
    private long lastSaveTime = 0L;

    private RouteRecorder() {
    }

    public static RouteRecorder getInstance() {
        if (instance == null) {
            instance = new RouteRecorder();
        }
        return instance;
    }

    /**
     * Stopping first saves the old route while its id is still stored. The annotation is inserted
     * before its id is stored, so later saves find it and write into it instead of a machine
     * route.
     */
    public void startRecording(Activity activity, SyncItem annotation) {
        if (writer != null) {
            Log.d(TAG, "Stopping current recording.");
            stopRecording(activity);
        }
        SyncDatabase2.getInstance(activity).insertAnnotation(annotation);
        CorePreferences.setRecordedRouteLocalId(activity, annotation.id);
        ensureWriter(activity, annotation.id);

        Intent serviceIntent = new Intent(activity, RouteRecordingService.class);
        activity.startService(serviceIntent);
    }

    /**
     * The first save has no points yet, so for a fresh id it only creates a machine route feature
     * tied to the active worksite, which later saves fill in.
     */
    public void startNewRecording(Activity activity) {
        if (writer != null) {
            Log.d(TAG, "Stopping current recording.");
            stopRecording(activity);
        }
        String newId = UUID.randomUUID().toString();
        CorePreferences.setRecordedRouteLocalId(activity, newId);
        ensureWriter(activity, newId);
        //create the route in database, but leave it open
        saveToDatabase(activity, null);
        Intent serviceIntent;

        // From Android O this start needs startForegroundService; the service then calls
        // startForeground through showForegroundNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceIntent = new Intent(activity, RouteRecordingService.class);
            activity.startForegroundService(serviceIntent);
        } else {
            serviceIntent = new Intent(activity, RouteRecordingService.class);
            activity.startService(serviceIntent);
        }
    }

    /**
     * The route is saved with the current time as its end before the writer is dropped, and the
     * folder holding the .route file is deleted only if that save succeeded, so points survive a
     * failed write. Clearing the id and resetting the distance to -1 makes the service and
     * notification treat recording as over.
     */
    public void stopRecording(Context context) {
        String id = CorePreferences.getRecordedRouteLocalId(context);
        if (id == null) {
            return;
        }
        boolean saved = saveToDatabase(context, System.currentTimeMillis());

        Intent serviceIntent = new Intent(context, RouteRecordingService.class);
        context.stopService(serviceIntent);
        writer = null;

        if (saved) {
            File annotationFolder = StorageFolders.getAnnotationsFolder(context, id);
            if (annotationFolder.exists()) {
                StorageFolders.deleteRecursively(annotationFolder);
            }
        } else {
            Log.e(TAG, "Route write to DB failed.");
        }

        CorePreferences.setRecordedRouteLocalId(context, null);
        CorePreferences.setRecordedRouteDistanceTraveled(context, -1);

        broadcastProgress(context, null);

        SyncManager.runSync(context);
    }

    /**
     * Returns true only when the current route was written to the database. Geometry is written
     * only once there are at least two points, so shorter routes are saved without a line.
     */
    private boolean saveToDatabase(Context context, Long endTimestamp) {
        String id = CorePreferences.getRecordedRouteLocalId(context);
        Route route = getCurrentRoute(context);
        if (id != null && route != null) {
            List<RoutePoint> points = route.getPoints(context);

            // A route annotation (the place form's "record route") keeps its points in its own
            // geometry, their times in its point properties and its first point as its location.
            SyncItem annotation = SyncDatabase2.getInstance(context).getAnnotation(id, false);
            if (annotation != null) {
                if (points != null && points.size() > 1) {
                    JSONArray times = new JSONArray();
                    for (RoutePoint point : points) {
                        // Each time is stored as [0,time,0] and the list wrapped once more below,
                        // the shape Route.loadFromResponse reads back from index 1.
                        times.put(new JSONArray().put(0).put(point.getTime()).put(0));
                    }
                    annotation.contact = route.toGeoJson(context, false);
                    annotation.description = new JSONArray().put(times).toString();
                    annotation.location = points.get(0).getLatLng();
                }
                return SyncDatabase2.getInstance(context).updateAnnotation(annotation);
            }

            Feature existingFeature = SyncDatabase.getInstance(context).getMachineRoute(id);
            if (existingFeature == null) {
                //start from a clean feature
                String activeWorksiteId = AppSettings.getActiveWorksiteId(context);
                int resourceId = AppSettings.getResourceId(context);
                Machine machine = SyncDatabase.getInstance(context).getMachine(String.valueOf(resourceId));
                existingFeature = new Feature(id);
                existingFeature.createdAt = System.currentTimeMillis();
                existingFeature.rivi = String.valueOf(resourceId);
                existingFeature.tsop = machine.machineType;
                existingFeature.pvt = activeWorksiteId;
            }

            // A feature with a note is marked updated; one without keeps any existing code and
            // gets created only when it has none.
            if (points != null && points.size() > 1) {
                if (existingFeature.note != null) {
                    existingFeature.code = SyncTypes.ChangeType.updated.toString();
                } else if (existingFeature.code == null) {
                    existingFeature.code = SyncTypes.ChangeType.created.toString();
                }
                List<Coordinate> coordinates = new ArrayList<>();
                for (RoutePoint point : points) {
                    coordinates.add(new Coordinate(point.getLongitude(), point.getLatitude()));
                }
                LineString lineString = new GeometryFactory().createLineString(coordinates.toArray(new Coordinate[coordinates.size()]));
                // Dimension 2 writes only x and y, that is longitude and latitude.
                WKBWriter wbWriter = new WKBWriter(2);
                existingFeature.wkb = wbWriter.write(lineString);
            }

            // A final save stamps updatedAt. A periodic save instead checks that the worksite is
            // unchanged; if it changed, stopRecording runs, whose own save passes an end time and
            // so stores the feature, while this call returns false.
            if (endTimestamp != null) {
                existingFeature.updatedAt = endTimestamp;
            } else {
                if (!existingFeature.pvt.equals(AppSettings.getActiveWorksiteId(context))) {
                    stopRecording(context);
                    Toast.makeText(context, R.string.machine_route_recording_stopped, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            SyncDatabase.getInstance(context).saveMachineRoute(existingFeature);
            SyncManager.runSync(context);

            return true;
        }
        return false;
    }

    /**
     * A null id tells listeners that recording has ended.
     */
    protected static void broadcastProgress(Context context, String id) {
        Intent intent = new Intent("route_recording_progress");
        intent.putExtra("id", id);
        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * An existing writer is kept even if built for another id. A new writer starts from the points
     * already in the file, so a resumed recording continues its earlier line. Always returns true.
     */
    private boolean ensureWriter(Context context, String id) {
        if (writer == null) {
            File file = routeFile(context, id);
            writer = new RouteWriter(file, id, readPoints(file));
        }

        return true;
    }

    /**
     * Each fix goes to file and memory, the route is saved to the database when more than 600000
     * ms passed since the last save, and progress is broadcast with the route id.
     */
    protected void recordLocation(Context context, String routeId, Location location, float routeLength) {
        if (writer == null && !ensureWriter(context, routeId)) {
            return;
        }
        writer.appendPoint(context, location, routeLength);
        if (System.currentTimeMillis() - lastSaveTime > 600000) {
            // save every 10min
            lastSaveTime = System.currentTimeMillis();
            saveToDatabase(context, null);
        }
        broadcastProgress(context, routeId);
    }

    /**
     * An id without annotation gives a Route with no point list, whose getPoints then reads the
     * route file.
     */
    public Route loadRoute(Context context, String routeId) {
        SyncItem annotation = SyncDatabase2.getInstance(context).getAnnotation(routeId, true);
        if (annotation == null) {
            return new Route(routeId);
        }
        return toRoute(context, annotation);
    }

    public Route toRoute(Context context, SyncItem annotation) {
        if (annotation == null) {
            return null;
        }

        Route r = new Route(annotation.id);

        // The route still being recorded has no stored geometry yet, so its points come from its
        // file.
        if (annotation.contact == null && annotation.id.equals(CorePreferences.getRecordedRouteLocalId(context))) {
            r.setPoints(readPoints(routeFile(context, annotation.id)));
        } else {
            r.loadFromResponse(annotation.contact, annotation.description, annotation.updatedAt);
        }
        return r;
    }

    /**
     * The id is not used; the speed is that of the writer's last fix, or 0 without a writer.
     */
    public float getCurrentSpeed(String id) {
        if (writer != null) {
            return writer.getSpeed();
        }
        return 0;
    }

    /**
     * Builds the writer on demand, for example after a process restart mid-recording, so a stored
     * id always yields a Route.
     */
    public Route getCurrentRoute(Context context) {
        if (CorePreferences.getRecordedRouteLocalId(context) == null) {
            return null;
        }
        if (writer == null) {
            ensureWriter(context, CorePreferences.getRecordedRouteLocalId(context));
        }
        return writer.getRoute();
    }

    /**
     * Each line is lon,lat,0,time,speed as RouteWriter writes it, so index 0 is longitude, 1
     * latitude and 3 the time. A missing file gives an empty list, and an I/O error ends reading
     * with the points read so far.
     */
    protected List<RoutePoint> readPoints(File file) {
        List<RoutePoint> points = new ArrayList<>();
        if (!file.exists()) {
            return points;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] split = line.split(",");
                points.add(new RoutePoint(new LatLng(Double.valueOf(split[1]), Double.valueOf(split[0])), Long.valueOf(split[3])));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return points;
    }

    protected File routeFile(Context context, String id) {
        File annotationsFolder = StorageFolders.getAnnotationsFolder(context, id);
        // The route file is <annotations folder of id>/<id>.route, in the folder stopRecording
        // deletes after a successful save.
        return new File(annotationsFolder, id + ".route");
    }

    /**
     * Does nothing when no route id is stored; otherwise rebuilds the writer from its file and
     * restarts the service so recording continues.
     */
    public void resumeRecording(Context context) {
        String routeId = CorePreferences.getRecordedRouteLocalId(context);
        if (!TextUtils.isEmpty(routeId)) {
            instance.ensureWriter(context, routeId);
            Intent serviceIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                serviceIntent = new Intent(context, RouteRecordingService.class);
                context.startForegroundService(serviceIntent);
            } else {
                serviceIntent = new Intent(context, RouteRecordingService.class);
                context.startService(serviceIntent);
            }
        }
    }

    public void onRouteIdsChanged(Set<String> routeIds) {
    }
}
