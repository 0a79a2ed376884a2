/*
 * Asks the backend over HTTPS where the feature database can be downloaded and keeps the
 * download_url from the JSON reply. The request carries the installation id in the query and the
 * stored auth token as a Token header. The caller reads the address through getDownloadUrl after
 * execute returns Success. Error codes are mapped by parseErrorResult.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import com.melletor.karttaselaincore.settings.CorePreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FeatureDownloadRequest extends BackendRequest {

    /**
     * Null until execute parses a successful response.
     */
    private String downloadUrl;
    public String getDownloadUrl() { return downloadUrl; }

    @Override
    public RequestResult execute(Context context) {
        RequestResult result = RequestResult.Success;

        try {
            // Adds the installation id but sends neither an access token nor the push registration
            // token.
            HttpsURLConnection connection = openSecureConnection(context, "https://api.geoview.example/v1/features/download/", true, null, false);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + CorePreferences.getAuthToken(context));
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                RequestResult errorResult = parseErrorResult(connection);
                connection.disconnect();
                return errorResult;
            }

            try {
                String responseBody = readResponseBody(connection);
                JSONObject json = new JSONObject(responseBody);
                // A non-JSON body or a missing download_url key throws here, which turns the
                // result into Failed and leaves downloadUrl unchanged.
                downloadUrl = json.getString("download_url");
            }
            catch (Exception e) {
                result = RequestResult.Failed;
                e.printStackTrace();
            }

            connection.disconnect();
        }
        catch (SocketTimeoutException e) {
            result = RequestResult.NetworkError;
        }
        catch (IOException e) {
            result = RequestResult.NetworkError;
        }

        return result;
    }
}
