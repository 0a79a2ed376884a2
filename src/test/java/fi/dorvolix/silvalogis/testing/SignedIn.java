package fi.dorvolix.silvalogis.testing;

import android.content.Context;
import android.widget.EditText;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Signs in through LoginActivity against the stand-in and runs the sync the app starts, so the sync database is there. */
public final class SignedIn {

    private SignedIn() {
    }

    /**
     * The first column of the first row the stand-in's own records ("book") or its sync store ("store")
     * give for the query, or null.
     */
    public static String backendQuery(String db, String sql, Object... args) throws Exception {
        java.lang.reflect.Field running = backend.BackendServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Object server = running.get(null);
        java.lang.reflect.Field field = backend.BackendServer.class.getDeclaredField(db);
        field.setAccessible(true);
        Object holder = field.get(server);
        if (!(holder instanceof java.sql.Connection)) {
            java.lang.reflect.Field conn = holder.getClass().getDeclaredField("db");
            conn.setAccessible(true);
            holder = conn.get(holder);
        }
        synchronized (server) {
            try (java.sql.PreparedStatement st = ((java.sql.Connection) holder).prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    st.setObject(i + 1, args[i]);
                }
                java.sql.ResultSet rs = st.executeQuery();
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** Shows the dialog activity the app started with this intent and presses its positive button. */
    public static void confirm(android.content.Intent dialogIntent) {
        android.support.v4.app.FragmentActivity host = (android.support.v4.app.FragmentActivity) Robolectric
                .buildActivity(com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity.class, dialogIntent).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag(dialogIntent.getStringExtra("extra_tag"));
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A seed user "kuski" / "salasana1" of the given machine type, with the given sync tables (JSON object text). */
    public static String seed(int machineType, String tables) {
        return "{\"users\":[{\"username\":\"kuski\",\"password\":\"salasana1\",\"org_user_id\":\"u-7\","
                + "\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsa\",\"email\":\"kuski@example.fi\","
                + "\"resource_id\":77,\"machine_type\":" + machineType + ",\"certification_number\":\"7007\","
                + "\"registration_number\":\"XYZ-7\"}],\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true}],"
                + "\"tables\":" + tables + "}";
    }

    /** Logs in as the seed user and runs the settings and full sync until the services are done. */
    public static Context signIn() throws Exception {
        CorePreferences.setMainActivityPackageName(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("kuski");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("salasana1");
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();
        Context context = RuntimeEnvironment.getApplication();
        // the map screen stores this when it starts (MapManager.setConfig); sync notifications open it
        CorePreferences.setMainActivityPackageName(context, context.getPackageName());
        SyncManager.runSettingsSync(context);
        AppTestSupport.runServices();
        SyncManager.runSync(context);
        AppTestSupport.runServices();
        if (!CorePreferences.hasAuthToken(context)) {
            throw new AssertionError("not signed in");
        }
        return context;
    }
}
