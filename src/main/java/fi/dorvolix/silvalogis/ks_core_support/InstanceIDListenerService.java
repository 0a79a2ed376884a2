/*
 * Handles a refreshed push registration token by comparing it with the token stored in global
 * preferences. A token that matches the stored one changes nothing. A different token is saved,
 * and outside the app's first use a full sync is switched on and started so the sync run picks up
 * the new token.
 */
package fi.dorvolix.silvalogis.ks_core_support;

import android.util.Log;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import fi.dorvolix.silvalogis.preferences.AppPreferences;

public class InstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = FirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token
        String registrationToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token");

        String currentToken = GlobalPreferences.getGcmRegistrationToken(getApplicationContext());
        // Only a token that differs from the stored one is written or leads to a sync, so repeated
        // refreshes with the same token do no work.
        if(!registrationToken.equals(currentToken)) {
            GlobalPreferences.setGcmRegistrationToken(getApplicationContext(), registrationToken);
            // Register new token to sync server in case this is not first start of the app
            if(!AppPreferences.isFirstUse(getApplicationContext())) {
                // The full-sync flag is set before runSync is called, so the sync run started on
                // the next line already sees it.
                CorePreferences.setFullSyncEnabled(getApplicationContext(), true);
                SyncManager.runSync(getApplicationContext());
            }
        }
    }
}
