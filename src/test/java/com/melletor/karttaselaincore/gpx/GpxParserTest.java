/*
 * Writes GPX files with GpxWriter and imports them with GpxParser.importFile into SyncDatabase2.
 * The tests check the stored places and routes, the listener's progress counts and reported ids,
 * and that a file in the backup folder moves to the imported folder after import. One test reads
 * the written text to check that times are written in UTC. Another rewrites a time without
 * milliseconds before import to check that it is still parsed.
 */
package com.melletor.karttaselaincore.gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import com.melletor.karttaselaincore.annotations.MapScreen;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GPX written by GpxWriter and read by GpxParser into the sync database: what is kept and what is reported. */
@RunWith(RobolectricTestRunner.class)
public class GpxParserTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    @Test
    public void writtenFileReadsBackWithVisibilityKeywordsSegmentsAndTimes() throws Exception {
        Context context = MapScreen.signIn(MapScreen.SEED);
        File file = new File(StorageFolders.getBackupFolder(context), "retki.gpx");
        GpxWriter writer = new GpxWriter(file);
        writer.open();
        // The name holds the XML characters <, & and >, so the round trip checks escaping; the
        // seven-decimal latitude checks how coordinates are rounded on read.
        writer.writeWaypoint("Nuotio <&>", 61.1234567, 24.5, true, Arrays.asList("tuli", "Ilta"));
        writer.writeWaypoint("Piilo", 61.2, 24.6, false, null);
        writer.startTrack("Reitti", null, null);
        // The first point has an elevation and a millisecond time, while the second has neither,
        // so the checks below cover both the stored values and the defaults.
        writer.writeTrackPoint(61.3, 24.7, 12.5, 1500000000123L);
        writer.writeTrackPoint(61.31, 24.71, null, null);
        writer.endTrackSegment();
        writer.close();

        final List<String> reported = new ArrayList<>();
        // The anonymous listener can only write to a final holder, so the two slots keep the
        // counts from the latest onProgress call, which are the final totals.
        final int[] last = new int[2];
        GpxParser.importFile(context, file, new GpxParser.ImportListener() {
            @Override
            public void onProgress(String name, int places, int routes) {
                last[0] = places;
                last[1] = routes;
            }

            @Override
            public void onItemImported(String itemId) {
                reported.add(itemId);
            }
        });

        // The import moves the file: it is gone from the backup folder and present, with the same
        // name, in the imported folder.
        assertFalse(file.exists());
        assertTrue(new File(StorageFolders.getImportedFolder(context), "retki.gpx").exists());
        assertEquals(2, last[0]);
        assertEquals(1, last[1]);

        SyncDatabase2 db = SyncDatabase2.getInstance(context);
        // The place is looked up by its keyword "Ilta".
        SyncItem fire = db.queryAnnotations("place", "Ilta", null).get(0);
        assertEquals("Nuotio <&>", fire.notes);
        // 61.1234567 reads back as 61.123457, so six decimals are kept, rounded.
        assertEquals(61.123457, fire.location.getLatitude(), 1e-9);
        assertEquals(Arrays.asList("tuli", "Ilta"), fire.getMemberIds());
        // Only one id is reported, the first waypoint's, although two places and a route were
        // imported.
        assertEquals(Arrays.asList(fire.id), reported);

        SyncItem route = db.queryAnnotations("route", null, "Reitti").get(0);
        // The description is a JSON array of segments; each point is an array whose first value is
        // the elevation and whose second is the time.
        JSONArray points = new JSONArray(route.description).getJSONArray(0);
        assertEquals(2, points.length());
        // Elevation 12.5 is stored as the integer 13, and the second point's missing time reads as
        // 0.
        assertEquals(13, points.getJSONArray(0).getInt(0));
        assertEquals(1500000000123L, points.getJSONArray(0).getLong(1));
        assertEquals(0, points.getJSONArray(1).getLong(1));
        assertEquals(61.3, route.location.getLatitude(), 1e-9);
        // The coordinates appear in longitude, latitude order, and the string itself is the
        // failure message.
        assertTrue(route.contact, route.contact.contains("[24.71,61.31]"));
    }

    @Test
    public void trackPointTimeIsWrittenInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC default zone makes any use of local time show up in the text; the finally
        // block restores the zone, so later tests keep the original one.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "aika.gpx");
            writeOnePointTrack(file, "Reitti", 1500000000123L);

            // the 'Z' marks UTC, 3 hours behind Helsinki in July
            String gpx = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            assertTrue(gpx, gpx.contains("<time>2017-07-14T02:40:00.123Z</time>"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void trackPointTimeWithoutMillisecondsIsRead() throws Exception {
        Context context = MapScreen.signIn(MapScreen.SEED);
        File file = new File(StorageFolders.getBackupFolder(context), "sekunnit.gpx");
        writeOnePointTrack(file, "Sekunnit", 1500000000000L);
        // as many devices write it: "2017-07-14T02:40:00Z"
        String gpx = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // The time 1500000000000 has no milliseconds, so the writer's text ends in ".000Z", and
        // this replace removes the fraction.
        java.nio.file.Files.write(file.toPath(), gpx.replace(".000Z", "Z").getBytes("UTF-8"));

        // A null listener is passed, so the import must run without one.
        GpxParser.importFile(context, file, null);

        SyncItem route = SyncDatabase2.getInstance(context).queryAnnotations("route", null, "Sekunnit").get(0);
        assertEquals(1500000000000L, new JSONArray(route.description).getJSONArray(0).getJSONArray(0).getLong(1));
    }

    /** A track named name with one point at 61.3 N 24.7 E at the given time, written by the app's GpxWriter. */
    private static void writeOnePointTrack(File file, String name, long time) throws Exception {
        GpxWriter writer = new GpxWriter(file);
        writer.open();
        writer.startTrack(name, null, null);
        writer.writeTrackPoint(61.3, 24.7, null, time);
        writer.endTrackSegment();
        writer.close();
    }
}
