package fi.dorvolix.silvalogis.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Signs in at the stand-in, takes the settings sync, and opens the map screen (j7b's map jobs). */
public final class MapScreenStart {

    private MapScreenStart() {
    }

    /** A forwarder-free seed user "kuski"/"salasana1" (harvester) with a base map and the given extra layer-list categories. */
    public static String seed(String extraCategories, String extra) {
        return "{\"users\":[{\"username\":\"kuski\",\"password\":\"salasana1\",\"org_user_id\":\"u-7\","
                + "\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsa\",\"email\":\"kuski@example.fi\","
                + "\"resource_id\":77,\"machine_type\":1,\"certification_number\":\"7\","
                + "\"registration_number\":\"XYZ-7\"}],\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true},{\"key\":\"free_use_token\",\"stringValue\":\"free-1\"},"
                + "{\"key\":\"map_layer_list\",\"stringValue\":{\"default_map_id\":\"maastokartta\",\"categories\":["
                + "{\"id\":\"base\",\"name\":\"Taustakartat\",\"maps\":[{\"id\":\"maastokartta\",\"z-order\":0,"
                + "\"category\":\"base\",\"type\":\"base\",\"kind\":\"maasto\",\"background_color\":\"#ffffff\","
                + "\"name\":\"Maastokartta\",\"version\":1,\"provider\":\"mml\",\"provider_text\":\"MML\","
                + "\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true}]}"
                + extraCategories + "]}}]" + extra + "}";
    }

    /** Logs in through LoginActivity and runs the settings sync the welcome screen starts and the first full sync. */
    public static Context signIn() throws Exception {
        Context context = SignedIn.signIn();
        AppPreferences.setMigrationStatus(context, "completed");
        if (CorePreferences.getMapLayerList(context) == null) {
            throw new AssertionError("no layer list after the settings sync");
        }
        return context;
    }

    /**
     * Opens MainActivity with the intent; not made visible, since its global-layout listener asks for
     * a new layout on every pass and the paused looper would never go idle.
     */
    public static MainActivity open(Intent intent) {
        opened = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = opened.create().start().postCreate(null).resume().get();
        layOut(activity);
        return activity;
    }

    /** Lays the screen out once by hand, so the map (also one rebuilt for a new layer) has a size. */
    public static void layOut(MainActivity activity) {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the map draws after its redraws (worksite line keys, "geometry" for each other shape such as a WFS
     * area), polled until all the wanted keys are there or about 30 s have passed.
     */
    public static java.util.List<String> drawnShapes(com.mapbox.mapboxsdk.views.MapView mapView, String... wanted)
            throws InterruptedException {
        java.util.List<String> drawn = new java.util.ArrayList<>();
        for (int i = 0; i < 400 && !drawn.containsAll(java.util.Arrays.asList(wanted)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            drawn.clear();
            for (com.mapbox.mapboxsdk.overlay.Overlay overlay : new java.util.ArrayList<>(mapView.getOverlays())) {
                if (overlay instanceof com.melletor.karttaselaincore.map.overlays.LineDecorOverlay) {
                    drawn.addAll(((com.melletor.karttaselaincore.map.overlays.LineDecorOverlay) overlay).getLineKeys());
                } else if (overlay instanceof com.melletor.karttaselaincore.map.overlays.GeometryOverlay) {
                    drawn.add("geometry");
                }
            }
            Thread.sleep(20);
        }
        return drawn;
    }

    private static ActivityController<MainActivity> opened;

    /**
     * After each test: destroys the map screen (its preference listeners go) and forgets the map
     * config and the preferences CorePreferences keeps from this test's application.
     */
    public static void reset() throws Exception {
        if (opened != null) {
            opened.pause().stop().destroy();
            opened = null;
        }
        for (String[] f : new String[][] {{"com.melletor.karttaselaincore.map.MapManager", "config"},
                {"com.melletor.karttaselaincore.settings.CorePreferences", "corePrefs"},
                {"com.melletor.karttaselaincore.settings.CorePreferences", "cachedMapLayerList"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Taps the main drawer row titled by the string id and waits out the drawer's closing delay. */
    public static void clickDrawerRow(MainActivity activity, int titleId) {
        android.widget.ListView list = activity.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof fi.dorvolix.silvalogis.ui.drawer.DrawerItem
                    && ((fi.dorvolix.silvalogis.ui.drawer.DrawerItem) item).getId() == titleId) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
                return;
            }
        }
        throw new AssertionError("no drawer row " + activity.getString(titleId));
    }
}
