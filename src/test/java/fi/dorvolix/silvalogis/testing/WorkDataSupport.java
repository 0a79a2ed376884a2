package fi.dorvolix.silvalogis.testing;

import android.widget.EditText;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Logs in through the app's login screen and brings the seed's tables to the app by its sync. */
public final class WorkDataSupport {

    private WorkDataSupport() {
    }

    /** A seed of one user (password "salasana1") with the given machine type, settings and tables. */
    public static String seed(String username, int resourceId, int machineType, String settings, String tables) {
        return "{\"users\":[{\"username\":\"" + username + "\",\"password\":\"salasana1\",\"org_user_id\":\"u-"
                + resourceId + "\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\",\"email\":\""
                + username + "\",\"resource_id\":" + resourceId + ",\"machine_type\":" + machineType
                + ",\"certification_number\":\"1\",\"registration_number\":\"R-1\"}],"
                + "\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true}" + (settings.isEmpty() ? "" : "," + settings)
                + "],\"tables\":{" + tables + "}}";
    }

    /**
     * Logs the seed's user in, runs the settings sync and the first full sync (the store as a "db"
     * download, then nothing new, answered as settings), which completes the app's initial sync.
     */
    public static void loginAndSync(String username) throws Exception {
        login(username);
        SyncManager.runSettingsSync(RuntimeEnvironment.getApplication());
        AppTestSupport.runServices();
        sync();
    }

    /** Logs the seed's user in through the login screen. */
    public static void login(String username) throws Exception {
        // At the app's start Firebase made the push token and started the app's instance id
        // service, which reports it on its own thread.
        AppTestSupport.runServices();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FirebaseInstanceIdService")) {
                thread.join(5000);
            }
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText(username);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("salasana1");
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();
        // The login hands on to the map screen, whose map tells the core the app's package
        // (MapFragment -> MapManager.setConfig); the sync's notification launches it.
        CorePreferences.setMainActivityPackageName(login, login.getPackageName());
    }

    /**
     * Forgets what the app keeps in static fields beyond AppTestSupport.resetApp: a sync the last
     * test requested but did not run, the broadcast manager and the preference objects of the last
     * test's application.
     */
    public static void forgetSyncState() throws Exception {
        Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        for (String name : new String[] {"syncRunning", "syncPending", "settingsOnlyPending", "cancelRequested"}) {
            Field f = Class.forName("com.melletor.karttaselaincore.sync.SyncIntentService").getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
        for (String type : new String[] {"com.melletor.karttaselaincore.settings.CorePreferences",
                "com.melletor.karttaselaincore.settings.AppSettings", "com.melletor.karttaselaincore.settings.GlobalPreferences"}) {
            for (Field f : Class.forName(type).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == android.content.SharedPreferences.class) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Rows of a query on the app's sync database, columns joined by "|". */
    public static List<String> appRows(String sql) throws Exception {
        List<String> out = new ArrayList<>();
        jsqlite.Stmt stmt = com.melletor.karttaselaincore.database.sync.SyncDatabase
                .getInstance(RuntimeEnvironment.getApplication()).getDatabase().prepare(sql);
        while (stmt.step()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < stmt.column_count(); i++) {
                row.append(i == 0 ? "" : "|").append(stmt.column_string(i));
            }
            out.add(row.toString());
        }
        stmt.close();
        return out;
    }

    /** One sync round as the app runs it (upload of the journal, then download). */
    public static void sync() throws Exception {
        SyncManager.runSync(RuntimeEnvironment.getApplication());
        AppTestSupport.runServices();
    }

    /** Rows (first column as text) of a query on the stand-in's sync store. */
    public static List<String> serverStore(String sql, Object... args) throws Exception {
        return query((Connection) field(field(running(), "store"), "db"), sql, args);
    }

    /** Rows (first column as text) of a query on the stand-in's own records (prd_files...). */
    public static List<String> serverBook(String sql, Object... args) throws Exception {
        return query((Connection) field(running(), "book"), sql, args);
    }

    private static Object running() throws Exception {
        return field(null, "running");
    }

    private static Object field(Object target, String name) throws Exception {
        Class<?> type = target == null ? Class.forName("backend.BackendServer") : target.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static List<String> query(Connection db, String sql, Object... args) throws Exception {
        List<String> out = new ArrayList<>();
        synchronized (running()) {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    ps.setObject(i + 1, args[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(rs.getString(1));
                    }
                }
            }
        }
        return out;
    }
}
