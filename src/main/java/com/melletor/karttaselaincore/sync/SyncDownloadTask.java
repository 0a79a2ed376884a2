/*
 * Performs one blocking GET against the sync URL built by SyncManager and keeps what the server
 * returned for the caller to read through the getters. execute chooses a plain or secure
 * connection from the URL scheme and sends the subscription token and any stored auth token. It
 * then maps the response code to a RequestResult. On success it records the server clock offset
 * and subscription-token status in CorePreferences, reads the whole body into data and, for
 * journal syncs, reads the download ID. The getters return null until execute has read a
 * successful response.
 */
package com.melletor.karttaselaincore.sync;

import android.content.Context;

import com.melletor.karttaselaincore.backend.BackendRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.TokenRefresher;
import com.melletor.karttaselaincore.settings.CorePreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

/**
 * The core download task. Downloads stuff from KS backend sync API and returns the status.
 */
public class SyncDownloadTask extends BackendRequest {

    /**
     * Passed to buildSyncUrl to choose the settings-only URL or the full sync URL.
     */
    private boolean settingsOnly;
    private String downloadId;
    private String syncType;
    private SubscriptionTokenStatus tokenStatus;
    private byte[] data;
    /**
     * Set only for a response that is neither 200 nor 401, so callers can report the status code.
     */
    public String errorMessage;
    private String subscriptionToken;

    /**
     * Creates a task that downloads sync data, or only settings if settingsOnly is set.
     */
    public SyncDownloadTask(boolean settingsOnly) {
        super();
        this.settingsOnly = settingsOnly;
    }

    /**
     * Sends the given subscription token instead of the one stored in preferences, and always
     * requests settings only.
     */
    public SyncDownloadTask(String subscriptionToken) {
        super();
        this.subscriptionToken = subscriptionToken;
        settingsOnly = true;
    }

    public String getSubscriptionToken() {
        return subscriptionToken;
    }

    public String getSyncType() {
        return syncType;
    }

    public byte[] getData() {
        return data;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public SubscriptionTokenStatus getTokenStatus() {
        return tokenStatus;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so it blocks until the server
     * ends the body; the stream is not closed here.
     */
    public byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * Performs download.
     *
     * @return Result stating success, failure or request for re-login.
     */
    @Override
    public RequestResult execute(Context context) {
        HttpURLConnection connection = null;
        RequestResult requestResult = RequestResult.Success;

        try {
            String uri = SyncManager.buildSyncUrl(context, settingsOnly);
            // A null URL ends the task as Success with nothing downloaded, leaving data and
            // syncType null.
            if (uri == null) {
                return RequestResult.Success;
            }

            String tokenInUse;
            // An explicitly given token takes precedence over the stored subscription token.
            if (subscriptionToken != null) {
                tokenInUse = subscriptionToken;
            } else {
                tokenInUse = CorePreferences.getEnteredSubscriptionToken(context);
            }

            // Open connection
            if (uri.toLowerCase().startsWith("https://")) {
                connection = openSecureConnection(context, uri, true, tokenInUse, true);
            } else {
                connection = openConnection(context, uri, true, tokenInUse, true);
            }

            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            if (CorePreferences.getAuthToken(context) != null) {
                connection.setRequestProperty("Authorization", "Bearer " + CorePreferences.getAuthToken(context));
            }
            connection.connect();

            int responseCode = connection.getResponseCode();

            // A 401 returns whatever TokenRefresher reports instead of a download result, and no
            // data is read on this path.
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Try to refresh token
                return TokenRefresher.refreshToken(context);
            }

            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorMessage = "Failed to download sync data: " + responseCode;
                return parseErrorResult(connection);
            }

            String serverTimeSeconds = connection.getHeaderField("x-ks-current-time");
            if (serverTimeSeconds != null) {
                // The header carries seconds, and the stored difference is local minus server time
                // in milliseconds; a local clock at 1005000 ms with a header of 1000 stores
                // 1005000 − 1000000 = 5000.
                long serverTimeMillis = Long.valueOf(serverTimeSeconds) * 1000;
                CorePreferences.setServerTimeDifference(context, System.currentTimeMillis() -
                        serverTimeMillis);
            }

            syncType = connection.getHeaderField("x-ks-sync-type");
            String subscriptionTokenStatus = connection.getHeaderField
                    ("x-ks-subscription-token-status");
            if (subscriptionTokenStatus != null) {
                // valueOf throws IllegalArgumentException for a header value with no matching
                // constant, and this method does not catch it.
                tokenStatus = SubscriptionTokenStatus.valueOf(subscriptionTokenStatus);
                if (tokenStatus.equals(SubscriptionTokenStatus
                        .subscription_attached_to_another_account)) {
                    CorePreferences.setSubscriptionTokenAttachedToAnotherAccount(context,
                            true);
                } else {
                    CorePreferences.setSubscriptionTokenAttachedToAnotherAccount(context,
                            false);
                }

            }

            // this blocks until everything is downloaded
            data = readAll(connection.getInputStream());
            // Only journal syncs read the download ID header; for any sync type the body is kept
            // in data.
            if (syncType.equals("journal")) {
                downloadId = connection.getHeaderField("x-ks-sync-download-id");
            }
            connection.disconnect();

            return requestResult;

        } catch (SocketTimeoutException e) {
            return RequestResult.NetworkError;
        } catch (IOException e) {
            return RequestResult.NetworkError;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

}
