package fi.dorvolix.silvalogis.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import java.lang.reflect.Field;
import java.util.Arrays;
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

    static final String TABLES = "{\"db_info\":[{\"property_name\":\"schema_version\",\"property_value\":\"2\"}],"
            + "\"lohkos\":[{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\",\"MyyNimi1\":\"Maija\",\"PValmis\":false,\"UusiTMaa\":false}],"
            + "\"lohko_resources\":[{\"id\":\"11\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"77\",\"WorkDone\":false,\"WorkState\":\"10\",\"Published\":true}],"
            + "\"storages\":[{\"id\":\"s-1\",\"PVT\":\"1001/1\",\"VKoodi\":\"V1\",\"VSeli\":\"Tienvarsi\"},"
            + "{\"id\":\"s-2\",\"PVT\":\"1001/1\",\"VKoodi\":\"V2\",\"VSeli\":\"Pelto\"}],"
            + "\"storage_amounts\":[{\"id\":\"sa-1\",\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"TSop\":\"K1\",\"TKoodi\":\"T1\",\"Varasto\":\"V1\","
            + "\"KorM3\":20,\"KorOk\":true,\"HTapa\":\"1\",\"VarastollaM3\":0,\"IsDeleted\":false}]}";

    StorageForwardingActivity activity;

    @Before
    public void openForwarding() throws Exception {
        ForestSync.start(ForestSync.seed(2, TABLES));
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
        Field cells = StorageGridView.class.getDeclaredField("cells");
        cells.setAccessible(true);
        StorageCell cell = ((StorageCell[][]) cells.get(activity.storageTable))[storage][product];
        Field layout = StorageCell.class.getDeclaredField("cellLayout");
        layout.setAccessible(true);
        ((View) layout.get(cell)).performClick();
        ((LinearLayout) activity.findViewById(R.id.scale_layout)).getChildAt(scaleButton).performClick();
    }

    @Test
    public void savedLoadReachesTheServerAndStartsTheWork() throws Exception {
        enter(0, 0, 5); // +10 into V1
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();
        ForestSync.sync();

        assertEquals(Arrays.asList("10.0"), ForestSync.server(
                "SELECT Amount FROM forwarding_receipts WHERE PVT = '1001/1' AND Varasto = 'V1' AND TKoodi = 'T1' AND ResourceId = '77'"));
        assertEquals(Arrays.asList("32"), ForestSync.server("SELECT WorkState FROM lohko_resources WHERE id = '11'"));
        assertEquals("10", activity.storageData.getBalance(0).toPlainString());
    }

    @Test
    public void moreThanTheCutAmountAsksFirst() throws Exception {
        enter(0, 0, 5);
        enter(0, 0, 5);
        enter(0, 0, 5); // 30 of 20 cut
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("confirm_exceed_cut_amount"));
        assertEquals(Arrays.asList(), ForestSync.server("SELECT Amount FROM forwarding_receipts"));

        activity.onPositiveClick("confirm_exceed_cut_amount", null, null);
        ForestSync.sync();
        assertEquals(Arrays.asList("30.0"), ForestSync.server("SELECT Amount FROM forwarding_receipts"));
        assertEquals("0", activity.storageData.getBalance(0).toPlainString());
    }
}
