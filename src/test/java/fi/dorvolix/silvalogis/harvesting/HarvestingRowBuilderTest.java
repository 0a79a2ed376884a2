/*
 * Checks how a harvesting work line derives its actual volume and remainder from synced and
 * pending receipts. The backend is seeded with one receipt of Amount 12.5 and synced, and the
 * harvesting screen is opened on worksite 1001/1. A new volume of 20 is then saved, which puts a
 * pending receipt beside the synced one. tearDown stops the backend, resets the app and forgets
 * the sync state, so the seeded receipt does not carry into another test.
 */
package fi.dorvolix.silvalogis.harvesting;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Harvesting arithmetic of the work lines: actual volume and remainder from synced and pending receipts. */
@RunWith(RobolectricTestRunner.class)
public class HarvestingRowBuilderTest {

    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void pendingReceiptReplacesTheSyncedOneInTheRemainder() throws Exception {
        // The receipt's PVT 1001/1 and Rivi 1 place it on the first line of the worksite activated
        // below. Its ResourceId "31" is the same number passed to seed.
        AppTestSupport.startBackend(WorkDataSupport.seed(HarvestingActivityTest.USER, 31, 3, HarvestingActivityTest.LEVEL_1,
                HarvestingActivityTest.TABLES + ",\"harvesting_receipts\":[{\"id\":\"H1\",\"HarvestReceiptId\":\"H1\","
                + "\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"ResourceId\":\"31\",\"TSop\":\"1\","
                + "\"TKoodi\":\"KUITU\",\"Amount\":12.5,\"ActualHtapa\":\"1\",\"ReceiptDateTime\":\"1700000000000\"}]"));
        WorkDataSupport.loginAndSync(HarvestingActivityTest.USER);
        // This is set after the sync and before the screen opens, so the screen shows worksite
        // 1001/1, the PVT of the seeded receipt.
        AppSettings.setActiveWorksiteId(app, "1001/1");
        HarvestingActivity activity = new HarvestingActivityTest().openHarvesting();

        // Synced receipt only: actual 12.5, remainder KorM3 40 (planned PtlM3 50).
        assertEquals("12.5", HarvestingActivityTest.volumeInput(activity, R.id.volumeEditText1).getText().toString());
        assertEquals("40.000", total(activity));

        HarvestingActivityTest.volumeInput(activity, R.id.volumeEditText1).setText("20");
        // Saving records 20 as a new receipt that has not been synced yet.
        activity.findViewById(R.id.button_save).performClick();
        // Runs the queued services, so the work of the save is done before the screen is read
        // again.
        AppTestSupport.runServices();

        // The newest (pending) receipt is the actual volume; the remainder adds its difference
        // to the synced one: 40 + (20 - 12.5).
        assertEquals("20", HarvestingActivityTest.volumeInput(activity, R.id.volumeEditText1).getText().toString());
        assertEquals("47.500", total(activity));
    }

    /**
     * Finds volumeTotalText1 through the root view of the first volume input, so the remainder is
     * read from the same screen as that input.
     */
    static String total(HarvestingActivity activity) {
        return ((TextView) HarvestingActivityTest.volumeInput(activity, R.id.volumeEditText1).getRootView()
                .findViewById(R.id.volumeTotalText1)).getText().toString();
    }
}
