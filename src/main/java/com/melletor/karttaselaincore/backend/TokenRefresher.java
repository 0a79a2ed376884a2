/*
 * Renews the login tokens and saves them. It checks that an auth token and a pid are stored, then
 * runs a TokenRefreshRequest on the calling thread. On success it writes the new access token,
 * refresh token and pid to CorePreferences and then starts a sync. Any other outcome is logged and
 * returned unchanged.
 */
package com.melletor.karttaselaincore.backend;

import android.content.Context;
import android.util.Log;

import com.melletor.karttaselaincore.backend.json.TokenRefreshResponse;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;

public class TokenRefresher
{
    private static final String TAG = "o";

    public static RequestResult refreshToken(Context context)
    {
        String token = CorePreferences.getAuthToken(context);
        String pid = CorePreferences.getPid(context);

        // Both values must be present, even though only the pid and the refresh token go into the
        // request.
        if (token == null || pid == null)
        {
            // The token itself is never logged, only whether it is set.
            Log.e(TAG, "Attempted to refresh token failed: authToken = " + (token == null ? null : "<set>") + " pid = " + pid);
            return RequestResult.Failed;
        }

        TokenRefreshRequest refreshRequest = new TokenRefreshRequest();
        RequestResult result = refreshRequest.execute(context);

        if (result.equals(RequestResult.TokenRefreshSuccessful))
        {
            TokenRefreshResponse response = refreshRequest.getRefreshResponse();
            // A 200 reply with an empty body gives a null response. That is reported as Failed and
            // leaves the stored tokens untouched.
            if (response == null)
            {
                Log.d(TAG, "Token refresh failed: empty response");
                return RequestResult.Failed;
            }
            CorePreferences.setAuthToken(context, response.access_token);
            CorePreferences.setRefreshToken(context, response.refresh_token);
            CorePreferences.setPid(context, response.pid);
            Log.d(TAG, "Token refreshed");

            // Sync starts only after all three new values are saved, so it runs with the refreshed
            // token.
            SyncManager.runSync(context);
        }
        else
        {
            Log.d(TAG, "Token refresh failed: " + result.toString());
        }

        // On success this is TokenRefreshSuccessful rather than Success.
        return result;
    }
}
