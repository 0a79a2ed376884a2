/*
 * Exercises sending a scale file by hand. After login and sync on worksite 1001/1, the file w1.fpr
 * is written to the app's harvestdata folder. A local broadcast then asks for a scale file
 * selection, and a host activity shows the dialog listing that folder. Ticking the only row and
 * pressing the positive button sends the file once the services run. The local file is then gone,
 * and the server's prd_files table holds one finished row whose path is built from the worksite,
 * resource 31, a number and the file name.
 */
package fi.dorvolix.silvalogis.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import com.i.a.reader.HarvesterFiles;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's "Measurement files" lists the harvest data folder; a file sent by hand reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementFileListDialogTest {

    static final String USER = "hakkuu@example.fi";
    /**
     * A lohko row template in which %s fills TilaNimi.
     */
    static final String LOHKO = "{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"KorjLohko\":\"Lohko\",\"TilaNimi\":\"%s\"}";
    /**
     * Defines one lohko, 1001/1, and one published lohko resource whose ResourceId 31 matches the
     * 31 passed to seed, which also appears in the uploaded path.
     */
    static final String TABLES = "\"lohkos\":[" + String.format(LOHKO, "Koivula") + "],"
            + "\"lohko_resources\":[{\"id\":\"LR1\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"31\","
            + "\"WorkState\":\"10\",\"Published\":true}]";

    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void scaleFileSentByHandReachesTheBackend() throws Exception {
        AppTestSupport.startBackend(WorkDataSupport.seed(USER, 31, 3, "", TABLES));
        WorkDataSupport.loginAndSync(USER);
        AppSettings.setActiveWorksiteId(app, "1001/1");
        // The file is written to external storage under Android/data/<package>/files/harvestdata,
        // the folder the dialog lists.
        File harvestData = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/files/harvestdata");
        File scaleFile = HarvesterFiles.write(harvestData, "w1.fpr", "scale 1");

        // The drawer's "Measurement files" row, with the map screen resumed.
        AppCompatActivity map = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("broadcast_weight_scale_selection_required"));
        // Idling the main looper delivers the broadcast and lets the dialog fragment be added
        // before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        MeasurementFileListDialog dialog = (MeasurementFileListDialog) map.getSupportFragmentManager()
                .findFragmentByTag("MeasurementFileListDialog");
        assertNotNull(dialog);
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ListView list = shown.findViewById(R.id.list);
        // The folder holds only w1.fpr, so exactly one row is expected.
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 is built through the adapter. Checking its measurement_file_name box selects
        // w1.fpr for sending.
        CheckBox row = list.getAdapter().getView(0, null, list).findViewById(R.id.measurement_file_name);
        row.setChecked(true);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued services, so the send completes before the checks below.
        AppTestSupport.runServices();

        // A sent file is removed from the local folder.
        assertFalse(scaleFile.exists());
        List<String> uploaded = WorkDataSupport.serverBook("SELECT path FROM prd_files WHERE done = 1");
        assertEquals(1, uploaded.size());
        // The \d+ segment accepts any number between the resource and the file name. The actual
        // path is used as the failure message.
        assertTrue(uploaded.get(0), uploaded.get(0).matches("scalefile/1001/1/31/\\d+/w1.fpr"));
    }
}
