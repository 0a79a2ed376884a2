/*
 * Renames an existing tracker. It POSTs a form body with the new name to the edit endpoint, with
 * the tracker id as the last path segment and the stored token as a Token header. A 200 reply is
 * parsed with Gson into a TrackerResponse for the caller. Other codes are mapped by
 * parseErrorResult, for example to TrackerNotFound or DuplicateName.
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

public class TrackerEditRequest extends BackendRequest {

    private String name;
    /**
     * Added as the final path segment of the edit URL.
     */
    private String trackerId;
    /**
     * Package-private. Null until execute parses a successful response.
     */
    TrackerResponse trackerResponse;

    public TrackerEditRequest(String name, String trackerId) {
        this.name = name;
        this.trackerId = trackerId;
    }

    public TrackerResponse getTrackerResponse() { return trackerResponse; }

    @Override
    public RequestResult execute(Context context) {
        RequestResult result = RequestResult.Success;

        try {
            // The short overload adds the push registration token when one is stored.
            HttpsURLConnection connection = openSecureConnection(context, "https://api.geoview.example/v1/trackers/edit/" + trackerId);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // setDoOutput must be called before connect so that writeRequestBody can get the
            // output stream.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + CorePreferences.getAuthToken(context));
            connection.connect();

            ContentValues content = new ContentValues();
            content.put("name", name);
            // Only the name is sent in the body; the URL identifies the tracker.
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
