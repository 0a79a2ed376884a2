/*
 * Puts a layer list with two base maps and one overlay in one category into CorePreferences,
 * records local broadcasts of map_type_changed and map_cache_cleared, and drives LayersActivity's
 * first tab and its clear-cache button. The tests check that a base map tap replaces the map type
 * and broadcasts the chosen layer, that an overlay toggles on and off without that extra, that an
 * overlay from another category stays off, and that clearing the cache deletes tile files and
 * broadcasts. forgetPreferences clears the static CorePreferences fields and the
 * LocalBroadcastManager instance after each test, so no state or receiver crosses into the next
 * test.
 */
package com.melletor.karttaselaincore.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import com.mapbox.mapboxsdk.tileprovider.MapTileCache;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.settings.CorePreferences;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayersActivityTest {

    /**
     * With a title row before each group, ilmakuva lands at list position 2 and the overlay rajat
     * at position 4, which the tests tap.
     */
    static final String LAYERS = "{\"default_map_id\":\"maastokartta\",\"categories\":[{\"id\":\"base\",\"name\":\"Kartat\",\"maps\":["
            + "{\"id\":\"maastokartta\",\"z-order\":0,\"category\":\"base\",\"type\":\"base\",\"kind\":\"maasto\",\"name\":\"Maastokartta\",\"background_color\":\"#ffffff\",\"provider\":\"mml\",\"provider_text\":\"MML\","
            + "\"version\":1,\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true},"
            + "{\"id\":\"ilmakuva\",\"z-order\":0,\"category\":\"base\",\"type\":\"base\",\"kind\":\"orto\",\"name\":\"Ilmakuva\",\"background_color\":\"#ffffff\",\"provider\":\"mml\",\"provider_text\":\"MML\","
            + "\"version\":1,\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true},"
            + "{\"id\":\"rajat\",\"z-order\":5,\"category\":\"base\",\"type\":\"overlay\",\"kind\":\"rajat\",\"name\":\"Rajat\",\"background_color\":\"#00000000\",\"provider\":\"mml\",\"provider_text\":\"MML\","
            + "\"version\":1,\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true}]}]}";

    /**
     * Holds the received intents in arrival order, and the tests index them from 0.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** CorePreferences keeps the preferences and the parsed layer list in static fields; the next test has a new application. */
    @After
    public void forgetPreferences() throws Exception {
        // Only static, non-final, non-primitive fields are set to null: a primitive field cannot
        // hold null, and final fields are left as they are.
        for (java.lang.reflect.Field field : CorePreferences.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && !java.lang.reflect.Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // The manager instance keeps the receiver registered in start(), and that receiver holds
        // this test's list; clearing mInstance makes the next test get a new manager.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    private LayersActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the list at once, so MapLayer.findById on the next line and the activity
        // both see it.
        CorePreferences.getCorePrefs(context).edit().putString("map_layer_list", LAYERS).commit();
        // Starting on maastokartta makes the later choice of ilmakuva a real change.
        CorePreferences.setMapType(context, com.melletor.karttaselaincore.settings.MapLayer.findById(context, "maastokartta"));
        IntentFilter filter = new IntentFilter("map_type_changed");
        filter.addAction("map_cache_cleared");
        // The receiver is registered before the activity is built, so no broadcast sent during
        // setup is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        LayersActivity activity = Robolectric.buildActivity(LayersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The rows of the first map tab: title, two base maps, title, overlay. */
    public static ListView layerList(LayersActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LayerListFragment) {
                return ((LayerListFragment) fragment).getListView();
            }
        }
        // Throwing instead of returning null makes a missing tab fail with a clear message.
        throw new AssertionError("no layer list");
    }

    /** A base map replaces the map type, an overlay is toggled; the map hears map_type_changed. */
    @Test
    public void choosesTheBaseMapAndOverlays() {
        LayersActivity activity = start();
        ListView list = layerList(activity);
        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ilmakuva", CorePreferences.getMapType(activity).mapId);
        // The extra carries the chosen layer's JSON, so checking for the quoted id confirms the
        // broadcast names ilmakuva.
        assertTrue(broadcasts.get(0).getStringExtra("map_type_layer_item").contains("\"ilmakuva\""));

        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rajat", CorePreferences.getMapOverlays(activity).get(0).mapId);
        // The second broadcast comes from the overlay change and has no map_type_layer_item,
        // because the base map did not change.
        assertFalse(broadcasts.get(1).hasExtra("map_type_layer_item"));
        list.performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CorePreferences.getMapOverlays(activity).isEmpty());
    }

    /** An overlay of another category than the base map's has a disabled checkbox: tapping its row leaves it off. */
    @Test
    public void overlayOfAnotherCategoryStaysOff() throws Exception {
        LayersActivity activity = start();
        // A copy of the current base map's JSON with category set to meri no longer shares the
        // overlay's category "base".
        CorePreferences.setMapType(activity, com.melletor.karttaselaincore.settings.MapLayer.parse(
                CorePreferences.getMapType(activity).getRawJson().put("category", "meri").toString()));
        layerList(activity).performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CorePreferences.getMapOverlays(activity).isEmpty());
    }

    /** The clear-cache button asks, deletes the tile cache in the background and tells the map. */
    @Test
    public void clearsTheTileCache() throws Exception {
        LayersActivity activity = start();
        // The tile is placed in a subfolder, so the delete must reach nested folders.
        File cache = MapTileCache.getDiskCacheDir(activity, "tiles_cache");
        File tile = new File(cache, "ab/tile.0");
        tile.getParentFile().mkdirs();
        assertTrue(tile.createNewFile());

        activity.findViewById(R.id.clearCacheButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_confirm_clear_cache");
        assertNotNull(confirm);
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion runs off the main thread, so the loop polls for up to 400 × 50 ms = 20 s
        // and idles the main looper each round, so that the broadcast posted back can arrive; it
        // stops at the first broadcast.
        for (int i = 0; i < 400 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("map_cache_cleared", broadcasts.get(0).getAction());
        assertFalse(tile.exists());
    }
}
