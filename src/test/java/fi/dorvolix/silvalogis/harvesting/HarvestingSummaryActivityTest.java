/*
 * Tests the harvesting summary of the active worksite after a login and sync against a seeded
 * backend. Each test starts the summary the way the app does: HarvestingSummaryActivity.start is
 * called from a plain host activity, and the intent it fired is taken from the host's shadow to
 * build the summary. One test seeds a synced receipt of 12.5 and expects it shown as 13 against
 * the planned 50. The other checks that the summary text is the same after a save and restore of
 * instance state.
 */
package fi.dorvolix.silvalogis.harvesting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The harvesting summary of the active lohko, from receipts the sync brought. */
@RunWith(RobolectricTestRunner.class)
public class HarvestingSummaryActivityTest {

    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void summaryShowsTheSyncedReceiptsAgainstThePlan() throws Exception {
        AppTestSupport.startBackend(WorkDataSupport.seed(HarvestingActivityTest.USER, 31, 3, "", HarvestingActivityTest.TABLES
                + ",\"harvesting_receipts\":[{\"id\":\"H1\",\"HarvestReceiptId\":\"H1\",\"LohkoResourceId\":\"11\","
                + "\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"ResourceId\":\"31\",\"TSop\":\"1\",\"TKoodi\":\"KUITU\",\"Amount\":12.5,"
                + "\"ActualHtapa\":\"1\",\"ReceiptDateTime\":\"1700000000000\"}]"));
        WorkDataSupport.loginAndSync(HarvestingActivityTest.USER);
        AppSettings.setActiveWorksiteId(app, "1001/1");

        // The bare host activity only gives start() something to launch from. Nothing is shown in
        // it.
        AppCompatActivity from = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HarvestingSummaryActivity.start(from);
        // getNextStartedActivity returns the intent that start() fired, so the summary is built
        // with whatever extras start() put on it.
        HarvestingSummaryActivity activity = Robolectric.buildActivity(HarvestingSummaryActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();

        // Harvested / planned (PtlM3) for the cutting method of the storage amount, whole units.
        assertEquals("13 / 50", ((TextView) activity.findViewById(R.id.summaryText1)).getText().toString());
    }

    @Test
    public void summaryIsRestoredAfterARecreate() throws Exception {
        // No receipts are seeded here, so the restore is checked on a summary that has a plan
        // only.
        AppTestSupport.startBackend(WorkDataSupport.seed(HarvestingActivityTest.USER, 31, 3, "", HarvestingActivityTest.TABLES));
        WorkDataSupport.loginAndSync(HarvestingActivityTest.USER);
        AppSettings.setActiveWorksiteId(app, "1001/1");

        AppCompatActivity from = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HarvestingSummaryActivity.start(from);
        // The same intent builds both the first activity and the recreated one, as the system
        // would reuse it on a recreate.
        Intent intent = shadowOf(from).getNextStartedActivity();
        HarvestingSummaryActivity activity = Robolectric.buildActivity(HarvestingSummaryActivity.class, intent).setup().get();
        Bundle state = new Bundle();
        // Calling this by hand yields the Bundle that a recreate would hand back.
        activity.onSaveInstanceState(state);

        // setup with a Bundle passes it as the saved state, so the restored activity gets it in
        // onCreate and onRestoreInstanceState.
        HarvestingSummaryActivity restored = Robolectric.buildActivity(HarvestingSummaryActivity.class, intent)
                .setup(HarvestingActivityTest.parcelled(state)).get();
        // The test compares the two screens' texts, not a fixed value, so it holds whatever the
        // plan-only summary reads.
        assertEquals(((TextView) activity.findViewById(R.id.summaryText1)).getText().toString(),
                ((TextView) restored.findViewById(R.id.summaryText1)).getText().toString());
    }
}
