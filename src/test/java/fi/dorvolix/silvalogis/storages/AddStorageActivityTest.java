/*
 * Checks that a storage placed from the forwarding screen is saved with its map point. The
 * forwarding screen's add-storage menu records which worksite is creating a storage.
 * AddStorageActivity then saves the named storage and its point, and refreshes the registered map
 * once. TABLES adds code lists and a worksite boundary to the forwarding test's tables, with
 * code() building each list entry. local() reads query results from the app's own sync database.
 */
package fi.dorvolix.silvalogis.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.map.MapConfig;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jsqlite.Stmt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AddStorageActivityTest {

    /** The map screen as the app registers it (MapManager.setConfig); here it only counts refreshes. */
    public static class Map implements MapConfig {
        /**
         * Counts refreshOverlays calls; the test expects exactly one after a single save.
         */
        int refreshed;
        /**
         * Only the source name returns a real value, the app's package name; every other getter
         * gives null, 0 or false, and the other methods do nothing.
         */
        public String getSourceName() { return RuntimeEnvironment.getApplication().getPackageName(); }
        public LatLng getCenter() { return null; }
        public LatLng getLastLocation() { return null; }
        public float getZoomLevel() { return 0; }
        public boolean moveToLocation(LatLng location, Integer zoom) { return false; }
        public void runWhenReady(Runnable runnable) { }
        public void clearSelection() { }
        public void refreshOverlays() { refreshed++; }
    }

    /** The form's code lists (value_lists groups the spinners read), one code each. */
    static final String TABLES = StorageForwardingActivityTest.TABLES.substring(0, StorageForwardingActivityTest.TABLES.length() - 1)
            + ",\"value_lists\":[" + code("Kulkalu", "3", "Pitkä yhdistelmä") + "," + code("Varlaatu", "1", "Läpiajo") + ","
            + code("kulkeTRAN", "1", "Kesä") + "," + code("Varsuunta", "1", "Oikea") + "," + code("jakeet", "1", "Kuitupuu") + ","
            + code("kaantoluo", "1", "Tienvarsi") + "],"
            // the worksite's boundary (EPSG:3067), as the office draws it
            + "\"worksite_geometries\":[{\"id\":\"g-1\",\"pvt\":\"1001/1\",\"tunnus\":\"1001\",\"luokka\":\"1\","
            + "\"wkb_geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[[385000,6672000],[385200,6672200]]]}}]}";

    /**
     * The values are joined in without escaping, so they must not contain quotes or backslashes.
     * Tunniste and TunnisteABC both get the same code, and EsitJar is always 1. For example,
     * code("Varlaatu", "1", "Läpiajo") yields
     * {"Ryhma":"Varlaatu","Tunniste":"1","TunnisteABC":"1","EsitJar":1,"Selite":"Läpiajo"}.
     */
    static String code(String group, String code, String text) {
        return "{\"Ryhma\":\"" + group + "\",\"Tunniste\":\"" + code + "\",\"TunnisteABC\":\"" + code
                + "\",\"EsitJar\":1,\"Selite\":\"" + text + "\"}";
    }

    /**
     * Runs after each test, even a failing one, so the next test's ForestSync.start begins with no
     * backend, preferences or broadcast receivers left over.
     */
    @After
    public void tearDown() throws Exception {
        ForestSync.stop();
    }

    /**
     * Returns column 0 of every row as a string, in the order the statement steps through them. A
     * query that matches nothing gives an empty list.
     */
    static List<String> local(String sql) throws Exception {
        List<String> out = new ArrayList<>();
        Stmt stmt = SyncDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase().prepare(sql);
        while (stmt.step()) {
            out.add(stmt.column_string(0));
        }
        // Closed only after step() has returned false, so every row has been read first.
        stmt.close();
        return out;
    }

    @Test
    public void storagePlacedOnTheMapIsSavedWithItsPoint() throws Exception {
        // Machine type 2 is the user the forwarding screen is opened for.
        ForestSync.start(ForestSync.seed(2, TABLES));
        Map map = new Map();
        // Registered before any save, so the save's overlay refresh is counted in map.refreshed.
        MapManager.setConfig(RuntimeEnvironment.getApplication(), map);
        android.app.Activity host = ForestSync.host();
        StorageForwardingActivity.launch(host, "1001/1", null);
        StorageForwardingActivity forwarding = Robolectric.buildActivity(StorageForwardingActivity.class,
                ForestSync.started(StorageForwardingActivity.class)).setup().get();
        // The add-storage menu must record the worksite "1001/1" as the storage being created and
        // close the forwarding screen.
        forwarding.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_storage));
        assertEquals("1001/1", AppSettings.getCreatingStorage(host).pvt);
        assertTrue(forwarding.isFinishing());

        // the map's "finish" button with a spot picked
        AddStorageActivity.start(host, new LatLng(60.2, 24.9), "1001/1");
        AddStorageActivity add = Robolectric.buildActivity(AddStorageActivity.class,
                ForestSync.started(AddStorageActivity.class)).setup().get();
        ((EditText) add.findViewById(R.id.editTextStorageName)).setText("Uusi kasa");
        // The main looper is idled after saving so the work the save posted runs before the
        // assertions.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save_storage));
        shadowOf(Looper.getMainLooper()).idle();

        // get(0) fails the test if no created storage with this name and PVT exists. The row's id
        // is then used to find its geometry.
        String id = local("SELECT id FROM storages WHERE VSeli = 'Uusi kasa' AND PVT = '1001/1' AND local_change = 'created'").get(0);
        // Transform to 4326 puts longitude first: LatLng(60.2, 24.9) reads back as "24.9 60.2".
        // The geometry is linked through its vkoodi column, which holds the storage id.
        assertEquals(Arrays.asList("24.9 60.2"), local("SELECT X(Transform(wkb_geometry, 4326)) || ' ' || Y(Transform(wkb_geometry, 4326))"
                + " FROM worksite_geometries WHERE vkoodi = '" + id + "'"));
        // A successful save clears the creating-storage setting that the add-storage menu set.
        assertNull(AppSettings.getCreatingStorage(host));
        assertTrue(add.isFinishing());
        assertEquals(1, map.refreshed);

        // The next sync keeps it for upload: without a valid subscription only deletions go up.
        ForestSync.sync();
        // The server still lists only the two seeded storages; "Uusi kasa" is not among them.
        assertEquals(Arrays.asList("Tienvarsi", "Pelto"), ForestSync.server("SELECT VSeli FROM storages"));
    }
}
