/*
 * Registers a tracker device under a name. It POSTs a form body with tracker_device_id and name
 * over HTTPS, with the stored token as a Token header. A 200 reply is parsed with Gson into a
 * TrackerResponse, which the caller reads through getTrackerResponse. Other codes go through
 * parseErrorResult, which knows tracker codes such as TrackerAlreadyExists, DuplicateName and
 * NameRequired.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import com.melletor.karttaselaincore.backend.json.TrackerResponse;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class TrackerAddRequest extends BackendRequest {

    private String name;
    private String deviceId;
    /**
     * Package-private. Null until execute parses a successful response.
     */
    TrackerResponse trackerResponse;

    public TrackerAddRequest(String name, String deviceId) {
        this.name = name;
        this.deviceId = deviceId;
    }

    public TrackerResponse getTrackerResponse() { return trackerResponse; }

    @Override
    public RequestResult execute(Context context) {
        RequestResult result = RequestResult.Success;

        try {
            // The short overload adds the push registration token when one is stored, but no
            // installation id and no access token.
            HttpsURLConnection connection = openSecureConnection(context, "https://api.geoview.example/v1/trackers/add");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // setDoOutput must be called before connect. The body is written afterwards, and
            // getResponseCode then completes the request and waits for the reply.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + CorePreferences.getAuthToken(context));
            connection.connect();

            ContentValues content = new ContentValues();
            content.put("tracker_device_id", deviceId);
            content.put("name", name);
            // Null file bytes make writeRequestBody close the form writer, which ends the body
            // before the response is read.
            writeRequestBody(context, connection, content, null);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Reads the server's first error line and returns its mapped result without
                // parsing a body.
                RequestResult errorResult = parseErrorResult(connection);
                connection.disconnect();
                return errorResult;
            }

            String responseBody = readResponseBody(connection);
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                trackerResponse = gson.fromJson(responseBody, TrackerResponse.class);
            }
            catch (Exception e) {
                // A body that Gson cannot parse gives Failed, and trackerResponse keeps its
                // earlier value.
                result = RequestResult.Failed;
                e.printStackTrace();
            }

            connection.disconnect();
        }
        catch (SocketTimeoutException e) {
            // A timeout and any other I/O error both give NetworkError.
            result = RequestResult.NetworkError;
        }
        catch (IOException e) {
            result = RequestResult.NetworkError;
        }

        return result;
    }
}
