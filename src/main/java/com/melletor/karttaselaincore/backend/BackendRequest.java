/*
 * Holds the shared plumbing for backend calls, which each subclass performs in execute. The class
 * is Serializable so a request can travel as an Intent extra to the background job service. A
 * subclass opens a connection with one of the open helpers. These helpers add client type and
 * version, optional identity values and every map setting to the query string, and wrap the
 * connection for Firebase Performance monitoring. The subclass may then send a form body with
 * writeRequestBody. On a 200 it reads the body with readResponseBody; on any other code
 * parseErrorResult maps the server's first error line to a RequestResult.
 */
package com.melletor.karttaselaincore.backend;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public abstract class BackendRequest implements Serializable {

    /**
     * Used for both the connect and the read timeout. Because it is public and static, a change
     * applies to every request made afterwards, including feature database downloads.
     */
    public static int timeoutMillis = 20000;

    /**
     * Performs the whole request synchronously on the calling thread and reports its outcome.
     * Subclasses keep any parsed payload in their own fields, for the caller to read after this
     * returns.
     */
    public abstract RequestResult execute(Context context);

    /**
     * Builds an application/x-www-form-urlencoded string in the key order of the ContentValues.
     * For example, name "My Tracker" and id "7" give name=My+Tracker&id=7.
     */
    protected String buildQuery(ContentValues contentValues) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String key : contentValues.keySet()) {
            if (first) first = false;
            else result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(contentValues.getAsString(key), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Shorthand for the full overload: no installation id and no access token, but the push
     * registration token is added when one is stored.
     */
    protected HttpsURLConnection openSecureConnection(Context context, String relativeUrl) throws IOException {
        return openSecureConnection(context, relativeUrl, false, null, true);
    }

    /**
     * relativeUrl must be a complete URL with no query string of its own, because "?" is always
     * added here and new URL needs an absolute address. The cast to HttpsURLConnection only holds
     * for https URLs.
     */
    protected HttpsURLConnection openSecureConnection(Context context, String relativeUrl, boolean appendDeviceId, String accessToken, boolean appendGcmRegistrationToken) throws IOException {
        String url = relativeUrl + "?c_type=" + CorePreferences.getAppType(context) + "&c_ver=" + CorePreferences.getAppVersion(context);

        if (appendDeviceId) {
            url += "&i=" + CorePreferences.getInstallationId(context);
        }

        if (!TextUtils.isEmpty(accessToken)) {
            url += "&t=" + accessToken;
        }

        // The stored push registration token is read once to test it and once more to add it, and
        // it is URL-encoded before it is added.
        if (appendGcmRegistrationToken && !TextUtils.isEmpty(GlobalPreferences.getGcmRegistrationToken(context))) {
            url += "&pt=" + URLEncoder.encode(GlobalPreferences.getGcmRegistrationToken(context), "utf-8");
        }

        // Every entry of the map settings goes out as key=value, so these values travel with each
        // backend request built here. A null map adds nothing.
        HashMap<String, String> settings = MapManager.getSettings();
        if (settings != null) {
            for(String key : settings.keySet()) {
                url += "&" + key + "=" + settings.get(key);
            }
        }

        // The connection is returned unconnected, so callers can still set the method, headers and
        // timeouts before connect.
        HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        return connection;
    }

    protected HttpURLConnection openConnection(Context context, String relativeUrl) throws IOException {
        return openConnection(context, relativeUrl, false, null, true);
    }

    /**
     * Builds the query string the same way as openSecureConnection but returns a plain
     * HttpURLConnection, so it also works for http URLs.
     */
    protected HttpURLConnection openConnection(Context context, String relativeUrl, boolean appendDeviceId, String accessToken, boolean appendGcmRegistrationToken) throws IOException {
        String url = relativeUrl + "?c_type=" + CorePreferences.getAppType(context) + "&c_ver=" + CorePreferences.getAppVersion(context);

        if (appendDeviceId) {
            url += "&i=" + CorePreferences.getInstallationId(context);
        }

        if (!TextUtils.isEmpty(accessToken)) {
            url += "&t=" + accessToken;
        }

        if (appendGcmRegistrationToken && !TextUtils.isEmpty(GlobalPreferences.getGcmRegistrationToken(context))) {
            url += "&pt=" + GlobalPreferences.getGcmRegistrationToken(context);
        }

        HashMap<String, String> settings = MapManager.getSettings();
        if (settings != null) {
            for(String key : settings.keySet()) {
                url += "&" + key + "=" + settings.get(key);
            }
        }

        HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
        return connection;
    }

    /**
     * Sends the form values, the raw file bytes or both as the request body. Output must already
     * be enabled on the connection, and this must run before getResponseCode. Passing null for
     * both writes nothing.
     */
    protected void writeRequestBody(Context context, HttpURLConnection connection, ContentValues contentValues, byte[] fileBytes) throws IOException {
        if (contentValues != null) {
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(buildQuery(contentValues));
            writer.flush();
            // Closing the writer also closes the connection's shared output stream, so the writer
            // stays open when file bytes still have to follow.
            if (fileBytes == null) writer.close();
        }

        if (fileBytes != null) {
            OutputStream outputStream = connection.getOutputStream();
            DataOutputStream writer = new DataOutputStream(outputStream);
            writer.write(fileBytes);
            writer.flush();
            writer.close();
            outputStream.close();
        }
    }

    /**
     * Only the first line of the error body is read. An empty body or an unknown code leaves the
     * result as Failed.
     */
    protected RequestResult parseErrorResult(HttpURLConnection connection) throws IOException {
        InputStream errorStream = new BufferedInputStream(connection.getErrorStream());
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        String firstLine = reader.readLine();
        reader.close();
        errorStream.close();
        RequestResult result = RequestResult.Failed;
        if (firstLine != null) {
            if (firstLine.equals("InvalidEmailAddress")) {
                result = RequestResult.InvalidEmailAddress;
            } else if (firstLine.startsWith("InvalidPasswordLength")) {
                // The line has the form InvalidPasswordLength;N. For example,
                // InvalidPasswordLength;8 stores "8" in the static
                // RequestResult.minPasswordLength.
                RequestResult.minPasswordLength = firstLine.split(";")[1];
                result = RequestResult.InvalidPasswordLength;
            } else if (firstLine.equals("DuplicateUser")) {
                result = RequestResult.DuplicateUser;
            } else if (firstLine.equals("InvalidLogin")) {
                result = RequestResult.EmailOrPasswordInvalid;
            } else if (firstLine.contains("TooOldApplicationVersion")) {
                result = RequestResult.TooOldApplicationVersion;
            }
            else if (firstLine.equals("TrackerNotFound")) {
                result = RequestResult.TrackerNotFound;
            }
            else if (firstLine.equals("DuplicateName")) {
                result = RequestResult.DuplicateName;
            }
            else if (firstLine.equals("NameRequired")) {
                result = RequestResult.NameRequired;
            }
            else if (firstLine.equals("NoLocationAvailable")) {
                result = RequestResult.NoLocationAvailable;
            }
            else if (firstLine.equals("TrackerAlreadyExists")) {
                result = RequestResult.TrackerAlreadyExists;
            }
        }

        return result;
    }

    /**
     * Joins the lines of the success body with \n and drops the original line endings and any
     * trailing newline; for example, "a\r\nb\n" gives "a\nb". The reader is closed in finally even
     * when reading fails.
     */
    protected String readResponseBody(HttpURLConnection connection) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder sb = new StringBuilder();
        try {
            while(true) {
                String next = reader.readLine();
                if (next == null) break;
                if (sb.length() > 0) sb.append("\n");
                sb.append(next);
            }
        } finally {
            reader.close();
        }

        return sb.toString();
    }
}
