/*
 * Starts and stops server-side route recording for a tracker and mirrors the outcome into the
 * local database. startRecording and stopRecording only enqueue requests with the backend intent
 * service, tagged task_start_recording_route or task_stop_recording_route. The result comes back
 * later as a local broadcast, which the receiver registered in the constructor handles. On success
 * the receiver stores or unlinks the route and broadcasts route_recording_progress so listeners
 * can refresh. The receiver exists only once getInstance has been called, so completions that
 * arrive before that are not processed here.
 */
package com.melletor.karttaselaincore.routes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.KarttaselainBackendRequestIntentService;
import com.melletor.karttaselaincore.backend.RecordRouteRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.StopRouteRequest;
import com.melletor.karttaselaincore.backend.json.RouteResponse;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.trackers.TrackerInfo;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteRecordingManager {
    private static final String TAG = "f";
    /**
     * Created lazily by getInstance and shared afterwards, together with its single registered
     * receiver.
     */
    private static RouteRecordingManager instance;
    /**
     * Registered in the constructor with the application context that getInstance passes in.
     */
    private BroadcastReceiver receiver;

    private RouteRecordingManager(Context context) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("karttaselain_backend_request_complete")){
                    String tag = intent.getStringExtra("extra_tag");
                    // The tag matches the string given to enqueueRequest in startRecording or
                    // stopRecording; completions with any other tag are ignored.
                    if("task_start_recording_route".equals(tag)){
                        // The request returned in the extra carries the server's answer, read
                        // through getRouteResponse only when the result is Success.
                        RecordRouteRequest request = (RecordRouteRequest)intent.getSerializableExtra("extra_request");
                        RequestResult result = (RequestResult)intent.getSerializableExtra("extra_result");

                        if(result.equals(RequestResult.Success)){
                            RouteResponse routeResponse = request.getRouteResponse();

                            // The SyncItem takes the server's route id, so later calls such as
                            // setTrackerRecordingRoute can refer to the same route.
                            SyncItem route = new SyncItem(routeResponse.id);
                            route.type = routeResponse.type;
                            route.name = routeResponse.user_id;
                            route.notes = routeResponse.name;
                            route.createdAt = routeResponse.created_timestamp;
                            route.updatedAt = routeResponse.modified_timestamp;
                            route.contact = routeResponse.geometry;
                            route.description = routeResponse.geometry_point_properties;
                            route.memberIdsJson = routeResponse.keywords;

                            try{
                                // The location string holds a coordinates array in longitude,
                                // latitude order, so index 1 becomes the latitude; for example
                                // [24.9, 60.2] gives LatLng(60.2, 24.9).
                                JSONObject jsonLocation = new JSONObject(routeResponse.location);
                                JSONArray coordinates = jsonLocation.getJSONArray("coordinates");
                                route.location = new LatLng(coordinates.getDouble(1), coordinates.getDouble(0));
                            }catch(JSONException e){
                                e.printStackTrace();
                                // Returning here skips every database write and the progress
                                // broadcast, so a tracker is never linked to a route that was not
                                // stored.
                                return;
                            }
                            
                            // The annotation is inserted first, then the tracker is pointed at its
                            // id, then it is marked visible, and only after all three writes does
                            // the progress broadcast go out.
                            SyncDatabase2.getInstance(context).insertAnnotation(route);
                            SyncDatabase2.getInstance(context).setTrackerRecordingRoute(request.getTrackerId(), routeResponse.id);
                            CorePreferences.setAnnotationShown(context, route.id, true);
                            Log.d(TAG, "Tracker route recording started.");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("route_recording_progress"));
                        }else{
                            Log.d(TAG, "Failed to start tracker route recording: " + result.name());
                        }
                    }else if("task_stop_recording_route".equals(tag)){
                        RequestResult result = (RequestResult)intent.getSerializableExtra("extra_result");

                        if(result.equals(RequestResult.Success)){
                            Log.d(TAG, "Stopped recording tracker route.");
                            StopRouteRequest stopRequest = (StopRouteRequest) intent.getSerializableExtra("extra_request");
                            // Passing null as the route id clears the tracker's link, which marks
                            // it as no longer recording.
                            SyncDatabase2.getInstance(context).setTrackerRecordingRoute(stopRequest.getTrackerId(), null);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("route_recording_progress"));
                        }else{
                            Log.d(TAG, "Faild to stop recording tracker route: " + result.name());
                        }
                    }
                }
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("karttaselain_backend_request_complete");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * The application context is used so the long-lived singleton and its receiver do not hold on
     * to an Activity.
     */
    public static RouteRecordingManager getInstance(Context context) {
        if (instance == null) {
            instance = new RouteRecordingManager(context.getApplicationContext());
        }
        return instance;
    }

    public void startRecording(Context context, TrackerInfo trackerInfo){
        // The timestamp uses day.month.two-digit-year and 24-hour time, formatted in the default
        // locale.
        final String currentTimeStamp = new SimpleDateFormat("dd.MM.yy, HH:mm").format(new Date());
        // The resource string receives the tracker title and the timestamp as its two format
        // arguments, in that order.
        final String routeName = String.format(
                context.getString(R.string.new_annotation_tracker_route_name),
                trackerInfo.title, currentTimeStamp);

        // The reply is handled asynchronously by the receiver under the same tag.
        KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_start_recording_route",
                new RecordRouteRequest(routeName, trackerInfo.tag));
    }

    /**
     * The receiver reads the tracker id back from this request to clear the tracker's recording
     * link.
     */
    public void stopRecording(Context context, String trackerId){
        KarttaselainBackendRequestIntentService.enqueueRequest(context, "task_stop_recording_route",
                new StopRouteRequest(trackerId));
    }
}
