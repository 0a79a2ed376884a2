/*
 * Verifies a store purchase with the backend. It POSTs the purchase signature and purchase data as
 * form fields and, on a 200 reply, keeps the returned settings array and subscription token. The
 * settings are held as JSON text and parsed again by getSettings on each call. Non-200 replies are
 * mapped by parseErrorResult, and I/O failures give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;

import com.melletor.karttaselaincore.settings.CorePreferences;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifyRequest extends BackendRequest
{

    private String purchaseData;
    /**
     * Raw text of the settings array from the last successful reply.
     */
    private String settingsJson;
    private String subscriptionToken;

    private String signature;
    private String userToken;

    public String getSubscriptionToken()
    {
        return subscriptionToken;
    }

    /**
     * Builds a fresh JSONArray on every call and returns null when the stored text does not parse
     * as an array.
     */
    public JSONArray getSettings()
    {
        JSONArray json = null;
        try
        {
            json = new JSONArray(settingsJson);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    public PurchaseVerifyRequest(String userToken, String signature, String purchaseData)
    {
        this.userToken = userToken;
        this.signature = signature;
        this.purchaseData = purchaseData;
    }

    @Override
    public RequestResult execute(Context context)
    {
        RequestResult result = RequestResult.Success;
        try
        {
            HttpsURLConnection connection = openSecureConnection(context, "https://api.backend.example/v1/purchase/android/verify", true, userToken, false);

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            connection.setDoOutput(true);

            // The Authorization header is added only when a token is stored, and the token is read
            // from preferences twice.
            if(CorePreferences.getAuthToken(context) != null)
                connection.setRequestProperty("Authorization", "Token " + CorePreferences.getAuthToken(context));

            // Connect comes before writing the body. The response code is read only after the body
            // is sent.
            connection.connect();

            ContentValues postData = new ContentValues();
            postData.put("signature", signature);
            postData.put("purchase_data", purchaseData);

            // Only signature and purchase_data go in the body. userToken is passed when the
            // connection is opened.
            writeRequestBody(context, connection, postData, null);

            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK)
            {
                try
                {
                    // Read response params
                    String json = readResponseBody(connection);

                    JSONObject object = new JSONObject(json);

                    // getJSONArray and getString throw when a key is missing or has the wrong
                    // type, which gives Failed. Because settingsJson is set first, it can hold a
                    // value while subscriptionToken stays null.
                    settingsJson = object.getJSONArray("settings").toString();
                    subscriptionToken = object.getString("subscription_token");
                }
                catch (Exception ex)
                {
                    result = RequestResult.Failed;
                    ex.printStackTrace();
                }
            }
            else
            {
                // Non-200 codes are turned into a RequestResult by the shared error parser.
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

        return result;
    }
}
