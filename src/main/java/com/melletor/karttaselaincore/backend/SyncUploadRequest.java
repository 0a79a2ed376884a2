/*
 * Fetches sync upload information from the fallback sync info URL plus a path and parses the JSON
 * body with Gson into SyncUploadInfoResponse. It picks an HTTPS or a plain connection by scheme
 * and sends a Bearer header when an auth token is stored. All outcomes go through one result
 * variable: a 401 gives the outcome of TokenRefresher, other non-200 codes give the mapped server
 * error, and I/O failures give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.backend.json.SyncUploadInfoResponse;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class SyncUploadRequest extends BackendRequest {

    /**
     * Null until a 200 response has been parsed.
     */
    private SyncUploadInfoResponse response;

    public SyncUploadInfoResponse getResponse() {
        return response;
    }

    /**
     * Added to the fallback info URL after a slash.
     */
    private String path;

    public SyncUploadRequest(String path) {
        this.path = path;
    }

    @Override
    public RequestResult execute(Context context) {
        RequestResult result = RequestResult.Success;

        try {
            // Uses the fallback info URL, while SyncDownloadRequest uses the main info URL.
            String url = SyncManager.getFallbackInfoUrl(context) + "/" + path;

            HttpURLConnection connection;
            // The scheme check is case-insensitive, and the secure helper's cast needs an https
            // URL.
            if (url.toLowerCase().startsWith("https://")) {
                connection = openSecureConnection(context, url);
            } else {
                connection = openConnection(context, url);
            }
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            if (CorePreferences.getAuthToken(context) != null) {
                connection.setRequestProperty("Authorization", "Bearer " + CorePreferences.getAuthToken(context));
            }
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The refresh result is stored rather than returned, so execution still reaches
                // the disconnect below.
                result = TokenRefresher.refreshToken(context); // If the auth token has expired, renew it.
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                result = parseErrorResult(connection);
            } else {
                String responseBody = readResponseBody(connection);
                try {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    response = gson.fromJson(responseBody, SyncUploadInfoResponse.class);
                } catch (Exception e) {
                    // A body that Gson cannot parse gives Failed and leaves response unchanged.
                    result = RequestResult.Failed;
                    e.printStackTrace();
                }
            }

            connection.disconnect();
        }
        catch (SocketTimeoutException e) {
            // SocketTimeoutException is an IOException, so both catches map to NetworkError.
            result = RequestResult.NetworkError;
        }
        catch (IOException e) {
            result = RequestResult.NetworkError;
        }

        return result;
    }
}
