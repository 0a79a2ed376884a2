/*
 * Sends a sync data file to the backend in three HTTP steps. First it GETs the fallback endpoint
 * with the bearer token. The JSON reply, parsed with Gson, gives an upload URL and an upload id.
 * Next the file is PUT to that URL, and the id is saved as a pending upload. Last, it calls the
 * endpoint's "/done/<id>" path to confirm. Any failure stops the chain, and some failures leave a
 * readable message in lastError.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.TokenRefresher;
import com.melletor.karttaselaincore.backend.json.SyncUploadResponse;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SyncFileUploader extends BackendRequest {
    /**
     * Read by SyncDataManager after execute to build its SyncResult; it is set only for a non-OK
     * reply on the first or PUT step and for an unparsable reply, so it can stay null for other
     * failures.
     */
    public String lastError;
    private Context context;
    private File file;

    public SyncFileUploader(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public RequestResult execute(Context context) {
        Log.d("Test", "Uploading sync JSON file " + file.getAbsolutePath());

        HttpURLConnection urlConnection = null;
        try {
            // get upload URL from server
            String urlString = SyncManager.getFallbackUrl();
            if (urlString.toLowerCase().startsWith("https://"))
                urlConnection = openSecureConnection(this.context, urlString);
            else
                urlConnection = openConnection(this.context, urlString);

            urlConnection.setConnectTimeout(BackendRequest.timeoutMillis);
            urlConnection.setReadTimeout(BackendRequest.timeoutMillis);

            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + CorePreferences.getAuthToken(context));

            urlConnection.connect();

            int httpResult = urlConnection.getResponseCode();
            if (httpResult != HttpURLConnection.HTTP_OK) {
                // A 401 ends the upload attempt and returns the token refresh result, so the
                // caller sees that instead of an upload outcome and must retry the sync.
                if (httpResult == 401) // Unauthorized, refresh token
                    return TokenRefresher.refreshToken(context);

                lastError = "Failed to get upload URL: " + httpResult;
                return parseErrorResult(urlConnection);
            }

            String response = readResponseBody(urlConnection);
            urlConnection.disconnect();

            SyncUploadResponse syncUploadResponse;
            try {
                // Any parse failure, not just JSON syntax, is caught here so that it can become a
                // Failed result carrying the stack trace as lastError.
                syncUploadResponse = new com.google.gson.Gson().fromJson(response, SyncUploadResponse.class);
            } catch (Exception ex) {
                ex.printStackTrace();
                lastError = Log.getStackTraceString(ex);
                return RequestResult.Failed;
            }

            // upload data to provided URL
            URL syncUrl = new URL(syncUploadResponse.sync_upload_url);

            // The upload URL is opened directly, with Firebase Performance instrumentation,
            // instead of through the BackendRequest helpers. That is why it gets no Authorization
            // header.
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(syncUrl.openConnection());
            urlConnection.setConnectTimeout(BackendRequest.timeoutMillis);
            urlConnection.setReadTimeout(BackendRequest.timeoutMillis);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("PUT");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "text/plain");

            DataOutputStream outputStream;
            outputStream = new DataOutputStream(urlConnection.getOutputStream());

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                // The file is copied in 4096-byte chunks, so a large journal is never held in
                // memory whole; an empty file sends an empty body.
                byte[] buffer = new byte[4096];
                int bytesRead = inputStream.read(buffer);

                while (bytesRead != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesRead = inputStream.read(buffer);
                }
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
            outputStream.flush();
            outputStream.close();

            httpResult = urlConnection.getResponseCode();
            urlConnection.disconnect();

            if (httpResult != HttpURLConnection.HTTP_OK) {
                lastError = "Failed to upload data file: " + httpResult;
                return RequestResult.Failed;
            }

            // The id is stored before the confirmation call. If "/done/" fails, the preference
            // still points at data the server has already received.
            CorePreferences.setPendingSyncUploadId(this.context, syncUploadResponse.sync_upload_id);

            // report the finished upload to the server
            urlString = SyncManager.getFallbackUrl() + "/done/" + syncUploadResponse.sync_upload_id;
            if (urlString.toLowerCase().startsWith("https://"))
                urlConnection = openSecureConnection(this.context, urlString);
            else
                urlConnection = openConnection(this.context, urlString);

            urlConnection.setConnectTimeout(BackendRequest.timeoutMillis);
            urlConnection.setReadTimeout(BackendRequest.timeoutMillis);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", "Bearer " + CorePreferences.getAuthToken(context));
            urlConnection.connect();

            httpResult = urlConnection.getResponseCode();
            if (httpResult != HttpURLConnection.HTTP_OK)
                return parseErrorResult(urlConnection);

            return RequestResult.Success;
        } catch (SocketTimeoutException ex) {
            return RequestResult.NetworkError;
        } catch (IOException ex) {
            return RequestResult.NetworkError;
        } finally {
            // The connection is disconnected on every return path. Earlier steps already
            // disconnect explicitly, and a second disconnect on the same object has no effect
            // beyond closing it.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
