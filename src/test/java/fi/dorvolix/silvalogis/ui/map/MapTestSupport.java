package fi.dorvolix.silvalogis.ui.map;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The map tests' state: a logged-in user whose settings sync brought the layer list. */
final class MapTestSupport {

    static final String LAYERS = "{\"default_map_id\":\"maastokartta\",\"categories\":[{\"id\":\"base\",\"name\":\"Taustakartat\",\"maps\":["
            + "{\"id\":\"maastokartta\",\"z-order\":0,\"category\":\"base\",\"type\":\"base\",\"kind\":\"maasto\",\"background_color\":\"#336633\","
            + "\"name\":\"Maastokartta\",\"version\":1,\"provider\":\"mml\",\"provider_text\":\"MML\",\"projection\":\"EPSG:3067\","
            + "\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true},"
            + "{\"id\":\"merikartta\",\"z-order\":0,\"category\":\"base\",\"type\":\"base\",\"kind\":\"meri\",\"background_color\":\"#3355aa\","
            + "\"name\":\"Merikartta\",\"version\":1,\"provider\":\"liikennevirasto\",\"provider_text\":\"LV\",\"projection\":\"EPSG:3395\","
            + "\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":false}]},"
            + "{\"id\":\"overlay\",\"name\":\"Tasot\",\"maps\":["
            + "{\"id\":\"kiinteistorajat\",\"z-order\":5,\"category\":\"overlay\",\"type\":\"overlay\",\"kind\":\"rajat\",\"background_color\":\"#00000000\","
            + "\"name\":\"Kiinteistörajat\",\"version\":2,\"provider\":\"mml\",\"provider_text\":\"MML\",\"projection\":\"EPSG:3067\","
            + "\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true}]}]}";

    static final String SEED = "{\"users\":[{\"username\":\"kuski@example.fi\",\"password\":\"salasana1\","
            + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
            + "\"email\":\"kuski@example.fi\",\"resource_id\":77,\"machine_type\":2,"
            + "\"certification_number\":\"7\",\"registration_number\":\"XYZ-7\"}],\"settings\":["
            + "{\"key\":\"free_use_token\",\"stringValue\":\"free-1\"},"
            + "{\"key\":\"map_layer_list\",\"stringValue\":" + LAYERS + "}]}";

    private MapTestSupport() {
    }

    /** What login and the settings sync leave behind (the settings as the stand-in's seed gives them). */
    static Context loggedIn() {
        Context context = RuntimeEnvironment.getApplication();
        CorePreferences.setAuthToken(context, "access-1");
        CorePreferences.setRefreshToken(context, "refresh-1");
        CorePreferences.getCorePrefs(context).edit().putString("map_layer_list", LAYERS)
                .putString("free_use_token", "free-1").commit();
        AppPreferences.setFirstUse(context, false);
        return context;
    }

    static MainActivity startMain() {
        // not made visible: MainActivity asks for a new layout on every layout pass, which keeps the
        // host's looper busy for good once the window is laid out
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        settle(100);
        return main;
    }

    /** Runs the main looper's work for the given time. */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static MapFragment mapFragment(MainActivity main) {
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("map");
    }

    /**
     * Forgets the preference objects and the local broadcast manager the app keeps in static fields
     * (the next test has a new application; the last one's receivers must not hear its broadcasts).
     */
    static void forgetPreferences() throws Exception {
        Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        for (Class<?> type : new Class<?>[] {CorePreferences.class, AppPreferences.class,
                com.melletor.karttaselaincore.settings.AppSettings.class,
                com.melletor.karttaselaincore.settings.GlobalPreferences.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
