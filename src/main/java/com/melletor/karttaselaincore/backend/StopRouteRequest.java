/*
 * Stops route recording for one tracker with an authenticated GET whose path ends in the tracker
 * id. The reply body is never read. A 200 means Success, any other code is mapped by
 * parseErrorResult, and I/O failures give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class StopRouteRequest extends BackendRequest
{

    public String getTrackerId()
    {
        return trackerId;
    }

    private String trackerId;

    public StopRouteRequest(String trackerId)
    {
        this.trackerId = trackerId;
    }

    @Override
    public RequestResult execute(Context context)
    {
        RequestResult result = RequestResult.Success;
        try
        {
            // The id is appended to the path as it is, with no encoding, and a null id becomes the
            // text "null".
            HttpsURLConnection connection = openSecureConnection(context, "https://api.backend.example/v1//trackers/stop-recording-route/" + trackerId);

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + com.melletor.karttaselaincore.settings.CorePreferences.getAuthToken(context));

            connection.connect();

            // On success there is nothing to parse, so the result stays Success.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                result = parseErrorResult(connection);

            connection.disconnect();
        }
        catch (SocketTimeoutException e)
        {
            // Timeouts and other I/O errors both give NetworkError.
            return RequestResult.NetworkError;
        }
        catch (IOException e)
        {
            return RequestResult.NetworkError;
        }

        return result;
    }
}
