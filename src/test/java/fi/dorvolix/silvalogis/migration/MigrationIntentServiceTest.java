/*
 * Tests the states of the legacy migration through MigrationIntentService and
 * GpxImportIntentService, using the files LegacyData writes. A migration counts as pending only
 * when a legacy preferences marker or legacy database rows exist. An export that cannot parse a
 * route ends in "failed" with its trace and leaves neither gpx file behind. A readable route ends
 * in "export_completed" with a backup gpx. A backup that is not gpx makes the import record an
 * error while keeping the file and the status.
 */
package fi.dorvolix.silvalogis.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy migration's states: what counts as pending, and how a failed export or import ends. */
@RunWith(RobolectricTestRunner.class)
public class MigrationIntentServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
        // The preference caches sit in static fields and outlive the test's application, so they
        // are cleared after each reset.
        LegacyData.forgetCaches();
    }

    @Test
    public void pendingOnlyWithLegacyPlacesOrRoutes() throws Exception {
        // With neither a legacy preferences file nor a legacy database, nothing is pending.
        assertFalse(MigrationIntentService.hasPendingMigration(context));
        LegacyData.writePreferences(context, LegacyData.MARKER);
        assertTrue(MigrationIntentService.hasPendingMigration(context));
    }

    @Test
    public void pendingWithLegacyDatabaseRows() {
        LegacyData.writeDatabase(context);
        assertTrue(MigrationIntentService.hasPendingMigration(context));
    }

    @Test
    public void unreadableLegacyRouteFailsTheExportAndLeavesNoFile() throws Exception {
        // The point's second value, x, is not a number, so reading the route throws
        // NumberFormatException.
        LegacyData.writePreferences(context, "<string name=\"mapRoutes\">r1</string>\n"
                + "<string name=\"route_points_r1\">61500000;x</string>\n");
        // The status starts as export_ongoing, and the failure replaces it with failed.
        AppPreferences.setMigrationStatus(context, "export_ongoing");
        MigrationIntentService.startMigration(context);
        AppTestSupport.runServices();

        assertEquals("failed", AppPreferences.getMigrationStatus(context));
        assertTrue(MigrationIntentService.getFailureTrace().contains("NumberFormatException"));
        // The failed export leaves neither the update gpx file nor the backup gpx file.
        assertFalse(StorageFolders.getUpdateGpxFile(context).exists());
        assertFalse(StorageFolders.getBackupGpxFile(context).exists());
    }

    @Test
    public void exportedRoutesKeepThePointTimesAndDegrees() throws Exception {
        // Points are separated by commas and their values by semicolons: latitude and longitude in
        // microdegrees, then an optional time. Only the first point has one.
        LegacyData.writePreferences(context, "<string name=\"mapRoutes\">r1</string>\n"
                + "<string name=\"route_title_r1\">Latu</string>\n"
                + "<string name=\"route_points_r1\">61500000;23750000;1500000000000,61600000;23850000</string>\n");
        MigrationIntentService.startMigration(context);
        AppTestSupport.runServices();

        assertEquals("export_completed", AppPreferences.getMigrationStatus(context));
        String gpx = new String(Files.readAllBytes(StorageFolders.getBackupGpxFile(context).toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<name>Latu</name>"));
        // 61600000 microdegrees divided by 1,000,000 gives 61.600000, written with six decimals.
        assertTrue(gpx, gpx.contains("lat=\"61.600000\" lon=\"23.850000\""));
        // Only the first point carried a time, so at least one time element must appear.
        assertTrue(gpx, gpx.contains("<time>"));
    }

    @Test
    public void aFileThatIsNotGpxFailsTheImportWithItsError() throws Exception {
        File backup = StorageFolders.getBackupGpxFile(context);
        // The backup path holds a KML document, which is well-formed XML but not gpx.
        Files.write(backup.toPath(), "<kml></kml>".getBytes(StandardCharsets.UTF_8));
        GpxImportIntentService.startWithPath(context);
        AppTestSupport.runServices();

        assertNotNull(GpxImportIntentService.getLastError());
        // After the failed import the backup file is kept, and the migration status stays unset.
        assertTrue(backup.exists());
        assertNull(AppPreferences.getMigrationStatus(context));
    }
}
