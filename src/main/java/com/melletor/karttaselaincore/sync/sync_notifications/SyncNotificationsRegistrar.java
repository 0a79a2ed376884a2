/*
 * Registers a messaging token with the backend by a single authorized GET, where the URL-encoded
 * token is appended to the given URL. A 200 reply means Success. Any other status is classified by
 * reading the first line of the error body. An I/O failure becomes NetworkError.
 */
package com.melletor.karttaselaincore.sync.sync_notifications;

import android.content.Context;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class SyncNotificationsRegistrar extends BackendRequest {
    private String token;
    /**
     * The token is appended directly to this string, so it must already end with the path or query
     * part that expects the token.
     */
    private String url;

    public SyncNotificationsRegistrar(String token, String url) {
        this.token = token;
        this.url = url;
    }

    @Override
    public RequestResult execute(Context context) {
        try {
            RequestResult result = RequestResult.Success;

            HttpsURLConnection urlConnection = openSecureConnection(context, url + URLEncoder.encode(token, "utf-8"));
            try {
                urlConnection.setConnectTimeout(BackendRequest.timeoutMillis);
                urlConnection.setReadTimeout(BackendRequest.timeoutMillis);
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                // This endpoint uses the "Token" scheme, while the sync upload requests send the
                // same stored token as "Bearer".
                urlConnection.setRequestProperty("Authorization", "Token " + CorePreferences.getAuthToken(context));

                urlConnection.connect();

                int httpResult = urlConnection.getResponseCode();
                if (httpResult != HttpURLConnection.HTTP_OK) {
                    // Only the first line of the error body is read: it is compared with the exact
                    // text "InvalidTicket", and anything else, including an empty body, maps to
                    // Failed.
                    InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String errorString;
                    try {
                        errorString = reader.readLine();
                    } finally {
                        reader.close();
                        in.close();
                    }

                    if ("InvalidTicket".equals(errorString)) {
                        result = RequestResult.InvalidTicket;
                    } else {
                        result = RequestResult.Failed;
                    }
                }
            } finally {
                // The connection is disconnected even when reading the error stream throws, and
                // the exception then passes to the outer catch as NetworkError.
                urlConnection.disconnect();
            }

            return result;
        } catch (SocketTimeoutException e) {
            return RequestResult.NetworkError;
        } catch (IOException e) {
            return RequestResult.NetworkError;
        }
    }
}
