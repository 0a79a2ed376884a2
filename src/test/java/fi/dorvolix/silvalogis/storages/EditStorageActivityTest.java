/*
 * Covers editing an existing storage on worksite "1001/1", with data seeded from
 * AddStorageActivityTest.TABLES. The first test opens the screen with a newly picked point and a
 * new name, then saves. It checks the local geometry row and the storages row, and that a sync
 * leaves the server's name unchanged. The second test gives the other storage a code containing
 * letters and checks that storage "1" still opens with its name.
 */
package fi.dorvolix.silvalogis.storages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import com.mapbox.mapboxsdk.geometry.LatLng;
import fi.dorvolix.silvalogis.R;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EditStorageActivityTest {

    @After
    public void tearDown() throws Exception {
        ForestSync.stop();
    }

    @Test
    public void movedAndRenamedStorageIsSavedForTheNextSync() throws Exception {
        // Reusing AddStorageActivityTest.TABLES gives the edit form the code lists and worksite
        // boundary it reads.
        ForestSync.start(ForestSync.seed(2, AddStorageActivityTest.TABLES));
        // the map's "finish" button on an existing storage, with the new spot picked
        EditStorageActivity.startWithLocation(ForestSync.host(), "1001/1", "1", new LatLng(60.21, 24.91));
        EditStorageActivity edit = Robolectric.buildActivity(EditStorageActivity.class,
                ForestSync.started(EditStorageActivity.class)).setup().get();
        ((EditText) edit.findViewById(R.id.storageNameEditText)).setText("Tienvarsi 2");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        // Idling runs the save's posted work before the local tables are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The seeded geometry row has no vkoodi, so storage 1's point is a new row marked
        // 'created'. It reads back in longitude-latitude order.
        assertEquals(Arrays.asList("created 24.91 60.21"), AddStorageActivityTest.local("SELECT local_change || ' ' || "
                + "X(Transform(wkb_geometry, 4326)) || ' ' || Y(Transform(wkb_geometry, 4326)) FROM worksite_geometries WHERE vkoodi = '1'"));
        assertEquals(Arrays.asList("updated Tienvarsi 2"), AddStorageActivityTest.local(
                "SELECT local_change || ' ' || VSeli FROM storages WHERE VKoodi = '1'"));
        ForestSync.sync();
        // After the sync, the server still has the old name "Tienvarsi".
        assertEquals(Arrays.asList("Tienvarsi"), ForestSync.server("SELECT VSeli FROM storages WHERE VKoodi = '1'"));
    }

    @Test
    public void storageOpensWhenAnotherStorageCodeHasLetters() throws Exception {
        // String.replace changes every match, and the seeded storages hold the VKoodi "2" only
        // once, so only storage s-2 gets the lettered code "#2B".
        ForestSync.start(ForestSync.seed(2, AddStorageActivityTest.TABLES.replace("\"VKoodi\":\"2\"", "\"VKoodi\":\"#2B\"")));
        EditStorageActivity.start(ForestSync.host(), "1001/1", "1");
        EditStorageActivity edit = Robolectric.buildActivity(EditStorageActivity.class,
                ForestSync.started(EditStorageActivity.class)).setup().get();
        // The name field must show storage 1's seeded name even with a non-numeric code present.
        assertEquals("Tienvarsi", ((EditText) edit.findViewById(R.id.storageNameEditText)).getText().toString());
    }
}
