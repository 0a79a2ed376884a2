package com.melletor.karttaselaincore.annotations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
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
            + "\"resource_id\":77,\"machine_type\":1,\"certification_number\":\"7\","
            + "\"registration_number\":\"XYZ-7\"}],\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true}],"
            + "\"tables\":{}}";

    /**
     * Logs in through LoginActivity against the stand-in (started with the seed) and runs the settings and
     * full sync the app starts, so the sync database is there.
     */
    public static Context signIn(String seed) throws Exception {
        AppTestSupport.startBackend(seed);
        return SignedIn.signIn();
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
