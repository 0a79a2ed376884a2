/*
 * Seeds a backend with two lohkos that share resource 31, signs in, syncs and makes 1001/1 the
 * active worksite. It then writes harvester files into the app's harvestdata folder: three good
 * files for the active lohko, one for the other lohko and one broken file. After the parser
 * service runs, the server's prd_files table shows which paths were uploaded and that the broken
 * file went up under a dummydate path ending in "/true". The test also checks that the lohko
 * resource status changed and that the other lohko's file was deleted, with notifications posted.
 */
package com.melletor.karttaselaincore.harvesting_prd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import com.i.a.reader.HarvesterFiles;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Harvester files the transfer program wrote are parsed and go up to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HarvestDataParserIntentServiceTest {

    static final String USER = "hakkuu@example.fi";
    /**
     * A format template: %1$s fills both id and PVT, and %2$s fills TilaNimi.
     */
    static final String LOHKO = "{\"id\":\"%1$s\",\"PVT\":\"%1$s\",\"KorjLohko\":\"Lohko\",\"TilaNimi\":\"%2$s\"}";
    /**
     * Each lohko_resources row ties resource 31 to one lohko with WorkState "10", and the test
     * later expects the active lohko's status to read "32".
     */
    static final String TABLES = "\"lohkos\":[" + String.format(LOHKO, "1001/1", "Koivula") + ","
            + String.format(LOHKO, "1002/1", "Kuusela") + "],"
            + "\"lohko_resources\":[{\"id\":\"LR1\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"31\","
            + "\"WorkState\":\"10\",\"Published\":true},{\"id\":\"LR2\",\"LohkoResourceId\":\"12\",\"PVT\":\"1002/1\","
            + "\"ResourceId\":\"31\",\"WorkState\":\"10\",\"Published\":true}]";

    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The parser reads from this external storage folder, which is named after the package.
     */
    final File harvestData = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + app.getPackageName() + "/files/harvestdata");

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void filesOfTheActiveLohkoAreParsedAndUploaded() throws Exception {
        AppTestSupport.startBackend(WorkDataSupport.seed(USER, 31, 3, "", TABLES));
        WorkDataSupport.loginAndSync(USER);
        AppSettings.setActiveWorksiteId(app, "1001/1");
        String start = "20261216070000";
        HarvesterFiles.write(harvestData, "k1.prd", HarvesterFiles.prd("1001H1", start));
        // Files of one start time share a folder, where the latest replaces the others.
        HarvesterFiles.write(harvestData, "k1.ktr", HarvesterFiles.ktr("1001H1", "20261216080000"));
        HarvesterFiles.write(harvestData, "k1.hpr", HarvesterFiles.hpr("1001H1", "2026-12-16T12:00:00.000+0000"));
        // Another lohko's file and a broken one.
        HarvesterFiles.write(harvestData, "k2.prd", HarvesterFiles.prd("1002H1", start));
        // k3.prd holds only a fragment of a PRD file and is expected to fail parsing.
        HarvesterFiles.write(harvestData, "k3.prd", "1 2 PRD~2 2 1001H1~");

        // SyncDataProvider starts the parsing every minute.
        HarvestDataParserIntentService.startParsing(app);
        AppTestSupport.runServices();

        // done = 1 with the harvester/ prefix selects the finished uploads of the parsed files,
        // sorted so that the result is stable.
        List<String> uploaded = WorkDataSupport.serverBook("SELECT path FROM prd_files WHERE done = 1 AND path LIKE 'harvester/%' ORDER BY path");
        assertEquals(3, uploaded.size());
        String all = String.join(" ", uploaded);
        for (String name : new String[] {"k1.prd", "k1.ktr", "k1.hpr"}) {
            // Each path is harvester, then the PVT 1001/1 (which adds its own slash), then
            // resource 31, then a numeric folder shared by the three files, then the file name.
            assertTrue(all, all.matches(".*harvester/1001/1/31/\\d+/" + name + ".*"));
        }
        // The broken file went to the failed folder and up with "/true".
        List<String> failed = WorkDataSupport.serverBook("SELECT path FROM prd_files WHERE path LIKE '%dummydate%'");
        assertEquals(1, failed.size());
        assertTrue(failed.get(0), failed.get(0).endsWith("1001/1/31/dummydate/k3.prd/true"));
        // Work on the lohko started, and the other lohko's file was deleted with a notification.
        assertEquals("32", SyncDatabase.getInstance(app).getLohkoResource(31, "1001/1").status);
        assertFalse(new File(harvestData, "k2.prd").exists());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().size() >= 2);
    }
}
