/*
 * Fetches a JSON object with an authenticated HTTPS GET and keeps it for the caller to read
 * afterwards. The constructor fixes the final URL. It can add a bounding-box parameter made from
 * coordinates converted to TM35 grid values. execute opens the connection, sends the stored auth
 * token and parses a 200 body into responseJson, which getResponseJson then returns. responseJson
 * stays null unless a 200 response with a non-empty, parseable body arrived.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.utils.GeoUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FetchJsonRequest extends BackendRequest
{
    JSONObject responseJson;

    public String getUrl()
    {
        return url;
    }

    private String url;

    public FetchJsonRequest(String url, List<Coordinate> coords)
    {
        this.url = url;

        if (coords != null && !coords.isEmpty())
        {
            List<String> coordinateStrings = new ArrayList<String>();

            for (Coordinate coord : coords)
            {
                // toTm35Grid is called with coord.y first and coord.x second. Each point then adds
                // its grid y followed by its grid x, so two points give four values in the order
                // y1,x1,y2,x2.
                GeoUtils.GridPoint gridPoint = GeoUtils.toTm35Grid(coord.y, coord.x);

                coordinateStrings.add(String.valueOf(gridPoint.y));
                coordinateStrings.add(String.valueOf(gridPoint.x));
            }

            // The parameter is joined with '&', so the given url must already hold a query string.
            // With null or empty coords the url is used unchanged.
            this.url += "&bbox=" + TextUtils.join(",", coordinateStrings);
        }
    }

    @Override
    public RequestResult execute(Context context)
    {
        RequestResult result = RequestResult.Success;
        try
        {
            // The cast means only https URLs work here. An http URL makes the cast fail with an
            // exception that neither catch below handles.
            HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(this.url).openConnection());

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            connection.setDoInput(true);

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization", "Token " + com.melletor.karttaselaincore.settings.CorePreferences.getAuthToken(context));

            connection.connect();

            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                try
                {
                    String json = readResponseBody(connection);

                    // An empty body leaves responseJson null while the result stays Success.
                    if (!TextUtils.isEmpty(json))
                        responseJson = new JSONObject(json);
                }
                catch (Exception ex)
                {
                    result = RequestResult.Failed;
                    ex.printStackTrace();
                }
            }
            else
            {
                // A non-200 code gives the mapped error.
                result = parseErrorResult(connection);
            }

            connection.disconnect();
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is an IOException, so connect, read and open failures all end
            // as NetworkError.
            return RequestResult.NetworkError;
        }
        catch (IOException e)
        {
            return RequestResult.NetworkError;
        }

        return result;
    }

    public JSONObject getResponseJson()
    {
        return responseJson;
    }
}
