package fi.dorvolix.silvalogis.storages;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import backend.BackendServer;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a logged-in app whose sync database came from the stand-in's seeded tables. */
public final class ForestSync {

    private ForestSync() {
    }

    /** A seed with one user of the given machine type (resource 77) and the given "tables" JSON. */
    public static String seed(int machineType, String tables) {
        return "{\"users\":[{\"username\":\"kuski@example.fi\",\"password\":\"salasana1\","
                + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
                + "\"email\":\"kuski@example.fi\",\"resource_id\":77,\"machine_type\":" + machineType + ","
                + "\"certification_number\":\"7001\",\"registration_number\":\"XYZ-7\"}],"
                + "\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true}],"
                + "\"tables\":" + tables + "}";
    }

    /** Starts the stand-in, logs in through the login screen and runs the app's settings and full sync. */
    public static void start(String seed) throws Exception {
        AppTestSupport.startBackend(seed);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("kuski@example.fi");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("salasana1");
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();
        // what the map screen stores through MapManager.setConfig when it opens after the login
        CorePreferences.setMainActivityPackageName(login, login.getPackageName());
        SyncManager.runSettingsSync(RuntimeEnvironment.getApplication());
        AppTestSupport.runServices();
        sync();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the map screen the login opened is not part of these tests
        }
    }

    /** A plain started activity to open the app's screens from, as the map screen would. */
    public static android.app.Activity host() {
        return Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    /** The next activity the app started for the given screen (others started meanwhile are passed over). */
    public static android.content.Intent started(Class<?> screen) {
        android.content.Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && !screen.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Another device of the user (the office) uploads a journal to the stand-in. */
    public static void officeUpload(String journal) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String token = CorePreferences.getAuthToken(app);
        String base = app.getString(R.string.flavor_sync_upload_url);
        com.google.gson.JsonObject target = com.google.gson.JsonParser.parseString(call("GET", base, token, null))
                .getAsJsonObject();
        call("PUT", target.get("sync_upload_url").getAsString(), null, journal);
        call("GET", base + "/done/" + target.get("sync_upload_id").getAsString(), token, null);
    }

    static String call(String method, String url, String auth, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", "Bearer " + auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (java.io.OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) {
            throw new AssertionError(method + " " + url + ": " + c.getResponseCode());
        }
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Stops the stand-in and forgets the app, with the local broadcast receivers a test's screens left. */
    public static void stop() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // a sync the test's last save requested but did not run
        for (String flag : new String[] {"syncRunning", "syncPending", "settingsOnlyPending", "cancelRequested"}) {
            Field f = com.melletor.karttaselaincore.sync.SyncIntentService.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.set(null, false);
        }
        for (Class<?> type : new Class<?>[] {CorePreferences.class, com.melletor.karttaselaincore.settings.AppSettings.class,
                com.melletor.karttaselaincore.settings.GlobalPreferences.class, fi.dorvolix.silvalogis.preferences.AppPreferences.class}) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getType() == android.content.SharedPreferences.class && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the app's own sync (upload of local changes, then download) until it is done. */
    public static void sync() throws Exception {
        SyncManager.runSync(RuntimeEnvironment.getApplication());
        AppTestSupport.runServices();
    }

    /** Rows (first column of each) the query finds in the stand-in's store. */
    public static List<String> server(String sql, Object... args) throws Exception {
        Field running = BackendServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Object server = running.get(null);
        Field dataDir = BackendServer.class.getDeclaredField("dataDir");
        dataDir.setAccessible(true);
        File file = new File((File) dataDir.get(server), "sync.sqlite");
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
        }
        return out;
    }
}
