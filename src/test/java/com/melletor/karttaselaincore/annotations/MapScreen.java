package com.melletor.karttaselaincore.annotations;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.melletor.karttaselaincore.map.KsCoreMapView;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map.overlays.MarkerOverlay2;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.map.MapFragment;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /** Moves the clock, then waits for the map's redraw (a pool thread's task) to hand its changes in. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        try {
            for (int i = 0; i < 400 && redrawing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean redrawing() throws ReflectiveOperationException {
        if (!(MapManager.getConfig() instanceof MapFragment)) {
            return false;
        }
        Field inProgress = MapFragment.class.getDeclaredField("redrawInProgress");
        inProgress.setAccessible(true);
        return ((AtomicBoolean) inProgress.get(MapManager.getConfig())).get() || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The map screen's map view. */
    public static KsCoreMapView mapView(MainActivity main) {
        return ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getMapView();
    }

    /** The markers the map screen draws: places, trackers, the navigation target. */
    public static List<Marker> markers(MainActivity main) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : mapView(main).getOverlays()) {
            if (overlay instanceof MarkerOverlay2) {
                for (int i = 0; i < ((MarkerOverlay2) overlay).size(); i++) {
                    markers.add(((MarkerOverlay2) overlay).getItem(i));
                }
            }
        }
        return markers;
    }

    /** The drawn marker with the title, or null. */
    public static Marker marker(MainActivity main, String title) {
        for (Marker marker : markers(main)) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the map where the marker's pin is drawn, and waits out the double-tap time. */
    public static void tap(MainActivity main, Marker marker) {
        KsCoreMapView mapView = mapView(main);
        marker.updateDrawingPosition();
        PointF at = marker.getPositionOnScreen(mapView.getProjection(), null);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - marker.getHeight() / 2f, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - marker.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
