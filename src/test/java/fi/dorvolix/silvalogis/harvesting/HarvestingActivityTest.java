package fi.dorvolix.silvalogis.harvesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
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

/** K1-K3: harvested volumes, harvesting done and the summary, on a lohko the stand-in's seed holds. */
@RunWith(RobolectricTestRunner.class)
public class HarvestingActivityTest {

    static final String USER = "hakkuu@example.fi";
    static final String LOHKO = "{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"KorjLohko\":\"Lohko 1\",\"TilaNimi\":\"%s\"}";
    static final String TABLES = "\"lohkos\":[" + String.format(LOHKO, "Koivula") + "],"
            + "\"lohko_resources\":[{\"id\":\"LR1\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"31\","
            + "\"WorkState\":\"10\",\"Published\":true}],"
            + "\"storage_amounts\":[{\"id\":\"S1\",\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"TSop\":\"1\",\"TKoodi\":\"KUITU\","
            + "\"Varasto\":\"#1\",\"HTapa\":\"1\",\"KorM3\":40.0,\"PtlM3\":50.0}],"
            + "\"value_lists\":[{\"Ryhma\":\"LeiTy\",\"Tunniste\":\"1\",\"EsitJar\":1,\"Selite\":\"Harvennus\"},"
            + "{\"Ryhma\":\"LeiTy\",\"Tunniste\":\"2\",\"EsitJar\":2,\"Selite\":\"Avohakkuu\"},"
            + "{\"Ryhma\":\"LeiTy\",\"Tunniste\":\"3\",\"EsitJar\":3,\"Selite\":\"Siemenpuu\"}]";
    static final String LEVEL_1 = "{\"key\":\"user_level\",\"intValue\":1}";

    Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /** Seeds the stand-in, logs in, syncs, and selects the lohko as the active worksite. */
    void synced(String settings, String extraTables) throws Exception {
        AppTestSupport.startBackend(WorkDataSupport.seed(USER, 31, 3, settings, TABLES + extraTables));
        WorkDataSupport.loginAndSync(USER, "{\"lohkos\":[" + String.format(LOHKO, "Koivula 2") + "]}");
        AppSettings.setActiveWorksiteId(app, "1001/1");
    }

    /** The work FAB opens the screen from the map activity. */
    HarvestingActivity openHarvesting() {
        AppCompatActivity map = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HarvestingActivity.open(map);
        HarvestingActivity activity = Robolectric.buildActivity(HarvestingActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static EditText volumeInput(HarvestingActivity activity, int id) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0).findViewById(id);
    }

    static void clickPositive(HarvestingActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteredVolumeIsSavedAndReachesTheBackend() throws Exception {
        synced(LEVEL_1, "");
        HarvestingActivity activity = openHarvesting();
        volumeInput(activity, R.id.volumeEditText2).setText("12,5");
        activity.findViewById(R.id.button_save).performClick();
        AppTestSupport.runServices();

        assertEquals(List.of("12.5"), WorkDataSupport.serverStore(
                "SELECT Amount FROM harvesting_receipts WHERE PVT = '1001/1' AND ResourceId = '31' AND ActualHtapa = '1'"));
        assertEquals(List.of("32"), WorkDataSupport.serverStore("SELECT WorkState FROM lohko_resources WHERE id = 'LR1'"));
    }

    @Test
    public void harvestingMarkedDoneReachesTheBackend() throws Exception {
        synced(LEVEL_1, "");
        HarvestingActivity activity = openHarvesting();
        activity.findViewById(R.id.button_worksite_ready).performClick();
        clickPositive(activity, "confirm_done_1");
        clickPositive(activity, "confirm_done_2");
        AppTestSupport.runServices();

        assertEquals(List.of("50"), WorkDataSupport.serverStore("SELECT WorkState FROM lohko_resources WHERE id = 'LR1'"));
        assertEquals(View.GONE, activity.findViewById(R.id.button_worksite_ready).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.harvesting_status_text)).getText().length() > 0);
    }

    @Test
    public void summaryShowsTheSyncedReceiptsAgainstThePlan() throws Exception {
        synced(LEVEL_1, ",\"harvesting_receipts\":[{\"id\":\"H1\",\"HarvestReceiptId\":\"H1\",\"LohkoResourceId\":\"11\","
                + "\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"ResourceId\":\"31\",\"TSop\":\"1\",\"TKoodi\":\"KUITU\",\"Amount\":12.5,"
                + "\"ActualHtapa\":\"1\",\"ReceiptDateTime\":\"1700000000000\"}]");
        HarvestingActivity harvesting = openHarvesting();
        shadowOf(harvesting).clickMenuItem(R.id.menu_item_harvesting_summary);
        HarvestingSummaryActivity activity = Robolectric.buildActivity(HarvestingSummaryActivity.class,
                shadowOf(harvesting).getNextStartedActivity()).setup().get();

        assertEquals("13 / 50", ((TextView) activity.findViewById(R.id.summaryText2)).getText().toString());
    }
}
