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

    public static Context signIn() throws Exception {
        AppTestSupport.startBackend(SignedIn.seed(1, "{}").replace("\"settings\":[", "\"settings\":[" + LAYERS));
        Context context = SignedIn.signIn();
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
