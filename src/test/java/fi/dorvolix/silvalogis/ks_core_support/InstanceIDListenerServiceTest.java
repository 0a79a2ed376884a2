package fi.dorvolix.silvalogis.ks_core_support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.google.firebase.iid.FirebaseInstanceId;
import com.melletor.karttaselaincore.backend.LoginRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.json.LoginResponse;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.GlobalPreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new push token is stored, the app subscribes to its topic and registers the token at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstanceIDListenerServiceTest {

    static final String SEED = "{\"users\":[{\"username\":\"kuski@example.fi\",\"password\":\"salasana1\","
            + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
            + "\"email\":\"kuski@example.fi\",\"resource_id\":77,\"machine_type\":2,\"certification_number\":\"7\"}],"
            + "\"settings\":[{\"key\":\"push_notification_registration_url\","
            + "\"stringValue\":\"https://api.backend.example/v1/push/register/\"}]}";

    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        GlobalPreferences.getPreferences(app).edit().clear().commit();
        CorePreferences.setMainActivityPackageName(app, app.getPackageName());
        AppTestSupport.startBackend(SEED);
    }

    @After
    public void tearDown() throws Exception {
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        GlobalPreferences.getPreferences(app).edit().clear().commit();
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    @Test
    public void theTokenMadeAtTheAppsStartIsRegisteredForSyncPushes() throws Exception {
        LoginRequest login = new LoginRequest("kuski@example.fi", "salasana1", app.getString(R.string.flavor_login_url),
                app.getString(R.string.flavor_user_info_url));
        assertEquals(RequestResult.Success, login.execute(app));
        LoginResponse r = login.getLoginResponse();
        MapManager.saveSettings(app, r.organization_user_id, r.resource_id, r.machine_type, r.oid, r.organisaatio_nimi,
                r.certification_number, r.access_token, r.refresh_token, r.machine_registration_number, r.pid);
        SyncManager.runSettingsSync(app);

        // Firebase delivered the token made at the process start to this service, which the services run now.
        AppTestSupport.runServices();
        // The token refresh is reported on the service's own thread.
        for (int i = 0; i < 400 && GlobalPreferences.getGcmRegistrationToken(app) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(FirebaseInstanceId.getInstance().getToken(), GlobalPreferences.getGcmRegistrationToken(app));
        // The sync that the stored token starts registers it once the settings have its URL; when the token came
        // first, the app's next sync does.
        SyncManager.runSync(app);
        for (int i = 0; i < 400 && !CorePreferences.isNotificationTokenSent(app); i++) {
            AppTestSupport.runServices();
            Thread.sleep(50);
        }

        assertTrue(CorePreferences.isNotificationTokenSent(app));
    }
}
