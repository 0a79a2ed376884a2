/*
 * Exercises the forwarding screen for machine type 2 on worksite "1001/1". Before each test, the
 * user logs in, show-all-assortments is turned on and the screen is built. enter() taps an amount
 * cell and a scale button through the grid's private fields. local() lists the local sync state of
 * changed rows. The tests cover saving a load, confirming a load that exceeds the cut amount, and
 * marking the worksite done and undone in the inspection screen.
 */
package fi.dorvolix.silvalogis.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jsqlite.Stmt;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.sync.SyncManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StorageForwardingActivityTest {

    /**
     * Seeds one worksite and its resource row (resource 77, WorkState "10") and two storages,
     * codes 1 and 2. It also seeds one amount row: 20 KorM3 of K1/T1 on storage 1, with nothing
     * yet in storage. Other tests append to this string after dropping its last character, so it
     * must end with the top-level object's closing brace.
     */
    static final String TABLES = "{\"db_info\":[{\"property_name\":\"schema_version\",\"property_value\":\"2\"}],"
            + "\"lohkos\":[{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\",\"MyyNimi1\":\"Maija\",\"PValmis\":false,\"UusiTMaa\":false}],"
            + "\"lohko_resources\":[{\"id\":\"11\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"77\",\"WorkDone\":false,\"WorkState\":\"10\",\"Published\":true}],"
            + "\"storages\":[{\"id\":\"s-1\",\"PVT\":\"1001/1\",\"VKoodi\":\"1\",\"VSeli\":\"Tienvarsi\"},"
            + "{\"id\":\"s-2\",\"PVT\":\"1001/1\",\"VKoodi\":\"2\",\"VSeli\":\"Pelto\"}],"
            + "\"storage_amounts\":[{\"id\":\"sa-1\",\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"TSop\":\"K1\",\"TKoodi\":\"T1\",\"Varasto\":\"1\","
            + "\"KorM3\":20,\"KorOk\":true,\"HTapa\":\"1\",\"VarastollaM3\":0,\"IsDeleted\":false}]}";

    /**
     * Set anew in openForwarding for each test.
     */
    StorageForwardingActivity activity;

    @Before
    public void openForwarding() throws Exception {
        ForestSync.start(ForestSync.seed(2, TABLES));
        // Turned on before the forwarding screen is launched.
        AppSettings.setShowAllAssortmentsInStorageView(RuntimeEnvironment.getApplication(), true);
        Activity host = ForestSync.host();
        StorageForwardingActivity.launch(host, "1001/1", null);
        activity = Robolectric.buildActivity(StorageForwardingActivity.class,
                ForestSync.started(StorageForwardingActivity.class)).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        ForestSync.stop();
    }

    /** Taps the amount cell of storage row, product column, then the scale button (index in scale_layout). */
    void enter(int storage, int product, int scaleButton) throws Exception {
        // The private field names "cells" and "cellLayout" are looked up by reflection. Renaming
        // either makes every enter() call throw NoSuchFieldException.
        Field cells = StorageGridView.class.getDeclaredField("cells");
        cells.setAccessible(true);
        // cells is indexed as [storage row][product column].
        StorageCell cell = ((StorageCell[][]) cells.get(activity.storageTable))[storage][product];
        Field layout = StorageCell.class.getDeclaredField("cellLayout");
        layout.setAccessible(true);
        ((View) layout.get(cell)).performClick();
        ((LinearLayout) activity.findViewById(R.id.scale_layout)).getChildAt(scaleButton).performClick();
    }

    /** The rows of a local sync table the query picks, as "local_change/sync_status" of each. */
    static List<String> local(String table) throws Exception {
        // Only rows with a non-null local_change are listed, so seeded rows the app has not
        // changed are left out.
        List<String> out = new ArrayList<>();
        Stmt stmt = SyncDatabase.getInstance(RuntimeEnvironment.getApplication()).getDatabase()
                .prepare("SELECT local_change, sync_status FROM " + table + " WHERE local_change IS NOT NULL");
        while (stmt.step()) {
            // Each entry reads "local_change/sync_status"; a sync_status with no value appears as
            // "null", as in "created/null".
            out.add(stmt.column_string(0) + "/" + stmt.column_string(1));
        }
        stmt.close();
        return out;
    }

    @Test
    public void savedLoadStartsTheWorkAndWaitsForAValidSubscriptionToUpload() throws Exception {
        enter(0, 0, 5); // +10 into V1
        // The save runs on the main looper and the sync afterwards, so the assertions see both.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();
        ForestSync.sync();

        SyncDatabase db = SyncDatabase.getInstance(activity);
        // Scale button 5 added 10 in a single tap, so 10.0 is forwarded for K1/T1, row 1, worksite
        // "1001/1", storage "1".
        assertEquals("10.0", db.getForwardedVolume("T1", "K1", 1, "1001/1", "1").toString());
        // The first saved load moves the resource row from the seeded WorkState 10 to status "32".
        assertEquals("32", db.getLohkoResource(77, "1001/1").status);
        // With 10 forwarded out of 20 cut, row 0's balance is 10.
        assertEquals(10, activity.storageData.getBalance(0).doubleValue(), 0);
        // Without a valid subscription the journal carries deletions only: the load stays pending here.
        assertEquals(Arrays.asList("created/null"), local("forwarding_receipts"));
        assertEquals(Arrays.asList("updated/null"), local("lohko_resources"));
        assertFalse(SyncManager.hasNoPendingChanges(activity));
        // The server has no forwarding receipt, and its resource row still has WorkState 10.
        assertEquals(Arrays.asList(), ForestSync.server("SELECT Amount FROM forwarding_receipts"));
        assertEquals(Arrays.asList("10"), ForestSync.server("SELECT WorkState FROM lohko_resources WHERE id = '11'"));
    }

    @Test
    public void moreThanTheCutAmountAsksFirst() throws Exception {
        enter(0, 0, 5);
        enter(0, 0, 5);
        // Three taps of +10 forward 30 against 20 cut.
        enter(0, 0, 5); // 30 of 20 cut
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();
        // The save stops at the confirmation dialog, tagged "confirm_exceed_cut_amount", and
        // nothing reaches the server.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("confirm_exceed_cut_amount"));
        assertEquals(Arrays.asList(), ForestSync.server("SELECT Amount FROM forwarding_receipts"));

        // A positive answer under that same tag completes the save.
        activity.onPositiveClick("confirm_exceed_cut_amount", null, null);
        assertEquals("30.0", SyncDatabase.getInstance(activity).getForwardedVolume("T1", "K1", 1, "1001/1", "1").toString());
        // With 30 forwarded against 20 cut, the balance shows 0, not -10.
        assertEquals(0, activity.storageData.getBalance(0).doubleValue(), 0);
    }

    @Test
    public void inspectionMarksTheWorksiteDoneAndUndone() throws Exception {
        // The begin-inspection menu launches WorksiteInspectionActivity, which started() then
        // picks up.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_begin_inspection));
        WorksiteInspectionActivity inspection = Robolectric.buildActivity(WorksiteInspectionActivity.class,
                ForestSync.started(WorksiteInspectionActivity.class)).setup().get();
        inspection.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_complete_worksite));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(inspection.getSupportFragmentManager().findFragmentByTag("dialog_confirm_done"));
        // Confirming under the "dialog_confirm_done" tag writes the completion.
        inspection.onPositiveClick("dialog_confirm_done", null, null);

        SyncDatabase db = SyncDatabase.getInstance(inspection);
        // Completing sets the resource status to "50" and its done flag.
        assertEquals("50", db.getLohkoResource(77, "1001/1").status);
        assertTrue(db.getLohkoResource(77, "1001/1").done);
        assertEquals(Arrays.asList("updated/null"), local("lohko_resources"));

        // Uncompleting needs no looper idle. The status goes to "32", the in-progress value, not
        // back to the seeded "10".
        inspection.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_uncomplete_worksite));
        assertEquals("32", db.getLohkoResource(77, "1001/1").status);
        assertFalse(db.getLohkoResource(77, "1001/1").done);
    }
}
