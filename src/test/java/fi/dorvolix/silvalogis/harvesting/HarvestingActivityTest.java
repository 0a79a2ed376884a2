/*
 * Tests HarvestingActivity against a seeded backend and a synced app database. synced seeds one
 * lohko with a lohko resource, a storage amount, cutting-method values and contract data, then
 * logs in, syncs and makes 1001/1 the active worksite. openHarvesting starts the screen through
 * HarvestingActivity.open. volumeInput and clickPositive reach into the RecyclerView rows and the
 * tagged dialog fragments. Results are read as pipe-joined rows from the app database and from the
 * backend's store, and parcelled imitates a recreate by passing saved state through a Parcel.
 */
package fi.dorvolix.silvalogis.harvesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Harvested volumes, harvesting done and the summary, on a lohko the stand-in's seed holds. */
@RunWith(RobolectricTestRunner.class)
public class HarvestingActivityTest {

    static final String USER = "hakkuu@example.fi";
    /**
     * LOHKO is a format with one %s, which fills the TilaNimi value; TABLES uses it once.
     */
    static final String LOHKO = "{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"KorjLohko\":\"Lohko 1\",\"TilaNimi\":\"%s\"}";
    /**
     * TABLES has no outer braces because it is the inside of a JSON object. synced appends
     * extraTables straight after it, so a non-empty extraTables must start with a comma.
     */
    static final String TABLES = "\"lohkos\":[" + String.format(LOHKO, "Koivula") + "],"
            + "\"lohko_resources\":[{\"id\":\"LR1\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"31\","
            + "\"WorkState\":\"10\",\"Published\":true}],"
            + "\"storage_amounts\":[{\"id\":\"S1\",\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"TSop\":\"1\",\"TKoodi\":\"KUITU\","
            + "\"Varasto\":\"#1\",\"HTapa\":\"1\",\"KorM3\":40.0,\"PtlM3\":50.0}],"
            + "\"value_lists\":[{\"Ryhma\":\"LeiTy\",\"Tunniste\":\"1\",\"EsitJar\":1,\"Selite\":\"Harvennus\"},"
            + "{\"Ryhma\":\"LeiTy\",\"Tunniste\":\"2\",\"EsitJar\":2,\"Selite\":\"Avohakkuu\"},"
            + "{\"Ryhma\":\"LeiTy\",\"Tunniste\":\"3\",\"EsitJar\":3,\"Selite\":\"Siemenpuu\"}],"
            + "\"consignment_contracts\":[{\"id\":\"1\",\"OKoodi\":\"1\",\"Nimi\":\"Sopimus\"}],"
            + "\"consignment_contract_products\":[{\"id\":\"CP1\",\"OKoodi\":\"1\",\"TuoteNo\":\"KUITU\",\"Ni\":\"Kuitu\",\"TPiste\":\"D1\"}]";
    static final String LEVEL_1 = "{\"key\":\"user_level\",\"intValue\":1}";

    Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    /** Seeds the stand-in, logs in, syncs, and selects the lohko as the active worksite. */
    void synced(String settings, String extraTables) throws Exception {
        // 31 matches the ResourceId of the seeded lohko resource, and the saved receipt later
        // carries it.
        AppTestSupport.startBackend(WorkDataSupport.seed(USER, 31, 3, settings, TABLES + extraTables));
        WorkDataSupport.loginAndSync(USER);
        AppSettings.setActiveWorksiteId(app, "1001/1");
    }

    /** The work FAB opens the screen from the map activity. */
    HarvestingActivity openHarvesting() {
        // A plain AppCompatActivity acts as the caller. open starts the screen from it, and the
        // recorded intent builds the real activity.
        AppCompatActivity map = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HarvestingActivity.open(map);
        HarvestingActivity activity = Robolectric.buildActivity(HarvestingActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // Idling runs work posted during setup, so the list is filled before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static EditText volumeInput(HarvestingActivity activity, int id) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out at 480 by 800 before the first row is read. Without this, getChildAt(0) has no row
        // to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0).findViewById(id);
    }

    static void clickPositive(HarvestingActivity activity, String tag) {
        // The first idle commits pending fragment transactions so findFragmentByTag can see the
        // dialog; the second idle runs whatever the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Harvested volumes, then harvesting done. The saved receipt and work states wait in the app's journal: the sync sends no
     * change but deletions while the subscription is not valid (JournalWriter), and the stand-in
     * grants none, so the stand-in keeps its own values.
     */
    @Test
    public void volumesAreSavedAndHarvestingMarkedDone() throws Exception {
        // Not user level 1, but the organization lets others edit harvesting.
        synced("{\"key\":\"can_edit_harvesting\",\"boolValue\":true}", "");
        HarvestingActivity activity = openHarvesting();
        // The column of cutting method 1 shows the planned lohko's 0 until a volume is typed.
        EditText volume = volumeInput(activity, R.id.volumeEditText1);
        assertEquals("0", volume.getText().toString());
        volume.setText("12.5");

        // Done is refused while a volume is unsaved.
        activity.findViewById(R.id.button_worksite_ready).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done is refused by showing the info dialog and never the first confirmation.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_info"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("confirm_done_1"));

        activity.findViewById(R.id.button_save).performClick();
        // runServices completes the save the button queued.
        AppTestSupport.runServices();
        // Each expected string is the selected columns joined with "|": amount 12.5, resource 31,
        // cutting method 1 and local_change "created".
        assertEquals(List.of("12.5|31|1|created"), WorkDataSupport.appRows(
                "SELECT Amount, ResourceId, ActualHtapa, local_change FROM harvesting_receipts WHERE PVT = '1001/1'"));
        // Saving moved the lohko resource's WorkState from the seeded 10 to 32 and marked the row
        // updated.
        assertEquals(List.of("32|updated"), WorkDataSupport.appRows(
                "SELECT WorkState, local_change FROM lohko_resources WHERE PVT = '1001/1'"));

        activity.findViewById(R.id.button_worksite_ready).performClick();
        // Marking done needs two confirmations in order: confirm_done_1, then confirm_done_2.
        clickPositive(activity, "confirm_done_1");
        clickPositive(activity, "confirm_done_2");
        AppTestSupport.runServices();
        // After both confirmations, WorkState is 50 and WorkDone is 1, the ready button is hidden
        // and saving is disabled.
        assertEquals(List.of("50|1|updated"), WorkDataSupport.appRows(
                "SELECT WorkState, WorkDone, local_change FROM lohko_resources WHERE PVT = '1001/1'"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_worksite_ready).getVisibility());
        assertFalse(activity.findViewById(R.id.button_save).isEnabled());

        assertEquals(List.of(), WorkDataSupport.serverStore("SELECT Amount FROM harvesting_receipts"));
        assertEquals(List.of("10"), WorkDataSupport.serverStore("SELECT WorkState FROM lohko_resources WHERE id = 'LR1'"));
    }

    /** Lines restored after a recreate keep their typed volume and stay editable on an open lohko. */
    @Test
    public void restoredLinesStayEditable() throws Exception {
        synced("{\"key\":\"can_edit_harvesting\",\"boolValue\":true}", "");
        HarvestingActivity activity = openHarvesting();
        volumeInput(activity, R.id.volumeEditText1).setText("12.5");

        Bundle state = new Bundle();
        // The state is taken from the live activity and rebuilt through a parcel, so only what
        // survives that round trip reaches the restored screen.
        activity.onSaveInstanceState(state);
        HarvestingActivity restored = Robolectric.buildActivity(HarvestingActivity.class, activity.getIntent())
                .setup(parcelled(state)).get();
        shadowOf(Looper.getMainLooper()).idle();

        EditText volume = volumeInput(restored, R.id.volumeEditText1);
        assertEquals("12.5", volume.getText().toString());
        // The restored field keeps the typed text and stays enabled because the lohko is still
        // open.
        assertTrue(volume.isEnabled());
    }

    /** The bundle as a device hands it back after a recreate: written to a parcel and read again. */
    static Bundle parcelled(Bundle state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it must be rewound to 0 before
        // readBundle can read from the start.
        parcel.setDataPosition(0);
        // The test's class loader is passed so that app classes inside the bundle can be read
        // back.
        Bundle copy = parcel.readBundle(HarvestingActivityTest.class.getClassLoader());
        // recycle returns the parcel to its pool once the copy has been read.
        parcel.recycle();
        return copy;
    }
}
