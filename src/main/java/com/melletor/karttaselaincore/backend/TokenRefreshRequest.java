/*
 * Asks the token service for new tokens using the stored refresh token and pid. execute POSTs the
 * client id and pid as form fields to a URL read from a string resource, with the refresh token in
 * an Authorization header. It parses a 200 reply into a TokenRefreshResponse. Nothing is stored
 * here: the caller reads getRefreshResponse and saves the tokens. Results are
 * TokenRefreshSuccessful, TokenRefreshFailed on a 400 or unparseable reply, Failed when no pid is
 * stored, and NetworkError for any other code or I/O error.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.backend.json.TokenRefreshResponse;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class TokenRefreshRequest extends BackendRequest
{
    private static final String TAG = "j";
    private static String clientKey = "CLIENT_KEY_PLACEHOLDER";
    private static String clientId = "CLIENT_ID_PLACEHOLDER";
    /**
     * Public and static, so changing it affects every later refresh. Its 60000 ms, one minute, is
     * used here in place of the inherited timeoutMillis.
     */
    public static int timeoutMillis2 = 60000;
    /**
     * Null until a 200 reply is parsed, and also null when that reply body is empty.
     */
    private TokenRefreshResponse refreshResponse;

    public TokenRefreshRequest()
    {
    }

    public TokenRefreshResponse getRefreshResponse()
    {
        return refreshResponse;
    }

    @Override
    public RequestResult execute(Context context)
    {
        // Starts as TokenRefreshSuccessful, not Success, so callers must compare against that
        // value.
        RequestResult result = RequestResult.TokenRefreshSuccessful;
        String pid = com.melletor.karttaselaincore.settings.CorePreferences.getPid(context);

        // Without a stored pid, no request is made at all.
        if (pid == null)
            return RequestResult.Failed;

        HttpURLConnection urlConnection = null;
        try
        {


            String urlAddress = context.getString(R.string.flavor_sync_token_refresh_url);
            URL url = new URL(urlAddress);


            if (urlAddress.toLowerCase().startsWith("https://"))
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            else
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            urlConnection.setConnectTimeout(timeoutMillis2);
            urlConnection.setReadTimeout(timeoutMillis2);

            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");

            urlConnection.setDoOutput(true);

            String refreshToken = com.melletor.karttaselaincore.settings.CorePreferences.getRefreshToken(context);
            // A missing refresh token is sent as the text "Refresh null".
            urlConnection.setRequestProperty("Authorization", "Refresh " + refreshToken);

            urlConnection.connect();

            ContentValues postData = new ContentValues();
            postData.put("clientid", clientId);
            postData.put("pid", pid);

            writeRequestBody(context, urlConnection, postData, null);


            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                String json = readResponseBody(urlConnection);

                try
                {
                    Gson g = new Gson();
                    // Gson returns null for an empty body without throwing. The result can then be
                    // TokenRefreshSuccessful with a null response, which TokenRefresher checks
                    // for.
                    refreshResponse = g.fromJson(json, TokenRefreshResponse.class);
                }
                catch (Exception ex)
                {
                    result = RequestResult.TokenRefreshFailed;
                    ex.printStackTrace();
                }
            }
            else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {
                // try-with-resources closes both readers, and only the first line of the error
                // body is logged.
                try (InputStream bis = new BufferedInputStream(urlConnection.getErrorStream());
                     BufferedReader reader = new BufferedReader(new InputStreamReader(bis)))
                {
                    String error = reader.readLine();

                    Log.d(TAG, "Refresh token failed: " + error);
                }
                result = RequestResult.TokenRefreshFailed;
            }
            else if (responseCode == HttpURLConnection.HTTP_ACCEPTED)
            {
                result = RequestResult.NetworkError;
            }
            else
            {
                result = RequestResult.NetworkError;
            }

            urlConnection.disconnect();
        }
        catch (SocketTimeoutException e)
        {
            return RequestResult.NetworkError;
        }
        catch (IOException e)
        {
            return RequestResult.NetworkError;
        }
        finally
        {
            // Closes the connection on every path, including the returns in the catch blocks. It
            // stays null when the URL is malformed, which also ends as NetworkError.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return result;
    }
}
