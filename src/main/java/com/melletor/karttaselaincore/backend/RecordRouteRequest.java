/*
 * Starts route recording for a tracker. It POSTs tracker_id and route_name with the stored auth
 * token and parses a 200 reply into a RouteResponse with Gson. Other codes go through
 * parseErrorResult, and I/O failures give NetworkError. The finally block closes the connection on
 * every path, including the returns in the catch blocks.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import com.melletor.karttaselaincore.backend.json.RouteResponse;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class RecordRouteRequest extends BackendRequest
{

    private String trackerId;
    private String routeName;

    /**
     * Null unless a 200 reply was parsed. Gson gives null for an empty body while the result stays
     * Success.
     */
    private RouteResponse routeResponse;

    public RecordRouteRequest(String routeName, String trackerId)
    {
        this.routeName = routeName;
        this.trackerId = trackerId;
    }

    public RouteResponse getRouteResponse()
    {
        return routeResponse;
    }

    public String getTrackerId()
    {
        return trackerId;
    }

    @Override
    public RequestResult execute(Context context)
    {
        RequestResult result = RequestResult.Success;
        // Declared outside the try so the finally block can reach it. It stays null if opening the
        // connection fails.
        HttpsURLConnection connection = null;
        try
        {
            connection = openSecureConnection(context, "https://api.backend.example/v1/trackers/record-route");

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            connection.setDoInput(true);

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + com.melletor.karttaselaincore.settings.CorePreferences.getAuthToken(context));

            connection.connect();

            ContentValues postData = new ContentValues();
            postData.put("tracker_id", trackerId);
            postData.put("route_name", routeName);

            // The body is written after connect and before the response code is read, which is
            // when the request is actually sent.
            writeRequestBody(context, connection, postData, null);

            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                String json = readResponseBody(connection);

                try
                {
                    Gson g = new Gson();
                    // A parse error turns the result into Failed but still lets the connection be
                    // closed normally below.
                    routeResponse = g.fromJson(json, RouteResponse.class);
                }
                catch (Exception ex)
                {
                    result = RequestResult.Failed;
                    ex.printStackTrace();
                }
            }
            else
            {
                result = parseErrorResult(connection);
            }

            connection.disconnect();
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
            // Runs after the return in either catch as well, so the connection is closed even on
            // network errors.
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return result;
    }
}
