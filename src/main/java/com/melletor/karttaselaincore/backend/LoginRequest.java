/*
 * Logs a user in with two chained HTTP calls and gathers the outcome in one LoginResponse. First,
 * a POST with no body goes to loginUrl. Its custom Authorization header is built from Base64
 * pieces of the credentials, the client values and the API version, and a 200 body is parsed with
 * Gson. Then a GET to userInfoUrl, sent with the returned access token as a Bearer token, supplies
 * resource, machine, organisation-user and certification details. These are copied into the same
 * LoginResponse. A 400 from the first call means bad credentials, other failures give Failed, and
 * I/O errors in the first call give NetworkError.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.melletor.karttaselaincore.backend.json.LoginResponse;
import com.melletor.karttaselaincore.backend.json.MachineUserInfoResponse;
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

public class LoginRequest extends BackendRequest
{
    /**
     * Constant client values that go into every login Authorization header together with the API
     * version.
     */
    private static String clientKey = "CLIENT_KEY_PLACEHOLDER";
    private static String clientSecret = "CLIENT_ID_PLACEHOLDER";
    private static String apiVersion = "1";

    private String username;
    private String password;

    private String loginUrl;
    private String userInfoUrl;

    /**
     * Null until the login call returns 200. It can be partly filled when the user-info step
     * fails, in which case the result is Failed.
     */
    private LoginResponse loginResponse;

    public LoginResponse getLoginResponse()
    {
        return loginResponse;
    }

    public LoginRequest(String username, String password, String loginUrl, String userInfoUrl)
    {
        this.loginUrl = loginUrl;
        this.userInfoUrl = userInfoUrl;
        this.username = username;
        this.password = password;
    }

    @Override
    public RequestResult execute(Context context)
    {
        RequestResult result = RequestResult.Success;

        HttpURLConnection urlConnection;

        try
        {
            URL url = new URL(loginUrl);

            // The connection type follows the URL scheme, so both http and https endpoints work,
            // and both are wrapped by Firebase Performance monitoring.
            if (url.getProtocol().equals("https"))
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            else
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setReadTimeout(timeoutMillis);


            urlConnection.setRequestMethod("POST");


            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");

            // No request body is written, so the credentials travel only in the Authorization
            // header.
            urlConnection.setDoOutput(false);

            // Characters outside ISO-8859-1 become '?' in the bytes. NO_WRAP keeps line breaks out
            // of the header value.
            String usernameBase64 = new String(Base64.encode(username.getBytes("ISO-8859-1"), Base64.NO_WRAP));
            String passwordBase64 = new String(Base64.encode(password.getBytes("ISO-8859-1"), Base64.NO_WRAP));

            // Base64 encoded credentials and client values joined with ':', then encoded again as a whole
            String authorization = usernameBase64 + ":" +
                    new String(Base64.encode(clientSecret.getBytes("ISO-8859-1"), Base64.NO_WRAP)) + ":" + passwordBase64 + ":" + new String(Base64.encode(clientKey.getBytes("ISO-8859-1"), Base64.NO_WRAP)).trim() + ":" + apiVersion;

            // For username "a" and password "b" the inner string is "YQ==:" + encoded secret +
            // ":Yg==:" + encoded key + ":1". That whole string is Base64-encoded again and
            // prefixed with "Toiminta ".
            authorization = "Toiminta " + new String(Base64.encode(authorization.getBytes("ISO-8859-1"), Base64.NO_WRAP)).trim();

            urlConnection.setRequestProperty("Authorization", authorization);

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                String json = readResponseBody(urlConnection);

                try
                {
                    Gson g = new Gson();
                    // Gson yields null for an empty body. The access_token read below then throws,
                    // and the catch turns that into Failed.
                    loginResponse = g.fromJson(json, LoginResponse.class);

                    // The login connection is closed before the same variable is pointed at the
                    // user-info connection.
                    urlConnection.disconnect();
                    //Make a call to get the organization user id/org id
                    URL info = new URL(userInfoUrl);

                    if (info.getProtocol().equals("https"))
                        urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(info.openConnection());
                    else
                        urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(info.openConnection());

                    urlConnection.setConnectTimeout(timeoutMillis);
                    urlConnection.setReadTimeout(timeoutMillis);

                    urlConnection.setDoInput(true);

                    urlConnection.setRequestMethod("GET");

                    // This call depends on the access token parsed from the first step, so it only
                    // runs after a 200 login reply.
                    urlConnection.setRequestProperty("Authorization", "Bearer " + loginResponse.access_token);

                    urlConnection.connect();
                    int userinforesponseCode = urlConnection.getResponseCode();

                    if (userinforesponseCode == HttpURLConnection.HTTP_OK)
                    {
                        String info_json = readResponseBody(urlConnection);

                        MachineUserInfoResponse info_data = g.fromJson(info_json, MachineUserInfoResponse.class);
                        loginResponse.resource_id = info_data.resourceId;
                        loginResponse.machine_type  = info_data.resourceMachineType;
                        // A missing machine type defaults to 1.
                        if(loginResponse.machine_type == null)
                        {
                            loginResponse.machine_type = 1;
                        }
                        loginResponse.organization_user_id = info_data.orgUserId;
                        loginResponse.certification_number = info_data.sertinumero;
                        loginResponse.machine_registration_number = info_data.registrationNumber;
                    }
                    else
                        result = RequestResult.Failed;
                }
                catch (Exception ex)
                {
                    result = RequestResult.Failed;
                    ex.printStackTrace();
                }
            }
            else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {
                // Only the first line of the error body is read, and only for the debug log.
                InputStream bis = new BufferedInputStream(urlConnection.getErrorStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
                String jsonData = reader.readLine();
                Log.d("BackendLoginReq", "Login failed (400) " + jsonData);
                reader.close();
                urlConnection.disconnect();
                // Returns right after closing, so the shared disconnect below is not reached for
                // this case.
                return RequestResult.EmailOrPasswordInvalid;
            }
            else
            {
                result = RequestResult.Failed;
            }

            // Closes whichever connection is current: the user-info one after a login 200,
            // otherwise the login one.
            urlConnection.disconnect();
        }
        catch (SocketTimeoutException e)
        {
            // Only failures of the first call reach these handlers. An IOException in the
            // user-info step is caught by the inner Exception handler first and gives Failed, not
            // NetworkError.
            return RequestResult.NetworkError;
        }
        catch (IOException e)
        {
            return RequestResult.NetworkError;
        }

        return result;
    }
}
