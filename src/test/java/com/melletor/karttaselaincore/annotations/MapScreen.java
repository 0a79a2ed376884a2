package com.melletor.karttaselaincore.annotations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/** Signed in with a layer list, past the welcome screens, so the map screen comes up. */
public final class MapScreen {

    static final String LAYERS = "{\"key\":\"map_layer_list\",\"stringValue\":{\"default_map_id\":\"maastokartta\","
            + "\"categories\":[{\"id\":\"base\",\"name\":\"Taustakartat\",\"maps\":[{\"id\":\"maastokartta\","
            + "\"z-order\":0,\"category\":\"base\",\"type\":\"base\",\"kind\":\"maasto\",\"background_color\":\"#ffffff\","
            + "\"name\":\"Maastokartta\",\"version\":1,\"provider\":\"mml\",\"provider_text\":\"MML\","
            + "\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true}]},"
            + "{\"id\":\"overlays\",\"name\":\"Tasot\",\"maps\":[{\"id\":\"syvyyskayrat\",\"z-order\":5,\"category\":\"overlays\","
            + "\"type\":\"overlay\",\"kind\":\"syvyys\",\"background_color\":\"#00000000\",\"name\":\"Syvyyskayrat\",\"version\":1,\"provider\":\"mml\","
            + "\"provider_text\":\"MML\",\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,"
            + "\"free_use_allowed\":true}]}]}},"
            + "{\"key\":\"free_use_token\",\"stringValue\":\"free-use-1\"},";

    private MapScreen() {
    }

    /** A seed user "kuski" / "salasana1" (harvester), full sync on, no sync tables. */
    public static final String SEED = "{\"users\":[{\"username\":\"kuski\",\"password\":\"salasana1\",\"org_user_id\":\"u-7\","
            + "\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsa\",\"email\":\"kuski@example.fi\","
            + "\"resource_id\":77,\"machine_type\":1,\"certification_number\":\"CERT-7\","
            + "\"registration_number\":\"XYZ-7\"}],\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true}],"
            + "\"tables\":{}}";

    /**
     * Logs in through LoginActivity against the stand-in (started with the seed) and runs the settings and
     * full sync the app starts, so the sync database is there.
     */
    public static Context signIn(String seed) throws Exception {
        AppTestSupport.startBackend(seed);
        Context context = RuntimeEnvironment.getApplication();
        CorePreferences.setMainActivityPackageName(context, context.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("kuski");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("salasana1");
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();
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

    /** Signed in with the layer list, past the welcome screens. */
    public static Context signIn() throws Exception {
        Context context = signIn(SEED.replace("\"settings\":[", "\"settings\":[" + LAYERS));
        AppPreferences.setMigrationStatus(context, "completed");
        AppPreferences.setFirstUse(context, false);
        return context;
    }

    /**
     * The map screen asks for a new layout on every layout pass; a device draws one frame per vsync, so
     * here frames run only as the test moves the clock (settle).
     */
    public static MainActivity start() {
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
