/*
 * Robolectric test that exports places and routes to a GPX file and imports that file back into
 * the sync database. The place and route helpers insert items straight into the database, with the
 * visible name in notes and the seed user's id "u-7" in name. After export, the test checks the
 * GPX text and the info dialog. After import, it checks that the file was moved to the imported
 * folder and that each item now exists twice.
 */
package com.melletor.karttaselaincore.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportExportActivityTest {

    private Context context;

    @Before
    public void signIn() throws Exception {
        context = MapScreen.signIn(MapScreen.SEED);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /**
     * Inserts a place whose keywords are a JSON array in memberIdsJson; the item is returned as
     * inserted.
     */
    static SyncItem place(Context context, String name, String keywordsJson, double lat, double lon) {
        SyncItem item = new SyncItem();
        item.name = "u-7";
        item.notes = name;
        item.memberIdsJson = keywordsJson;
        item.location = new LatLng(lat, lon);
        SyncDatabase2.getInstance(context).insertAnnotation(item);
        return item;
    }

    /**
     * Inserts a route with a two-point GeoJSON MultiLineString in contact and per-point arrays in
     * description, whose times are 60000 ms apart.
     */
    static SyncItem route(Context context, String name) {
        SyncItem item = new SyncItem();
        item.name = "u-7";
        item.notes = name;
        item.type = "route";
        item.location = new LatLng(62.0, 25.0);
        item.contact = "{\"type\":\"MultiLineString\",\"coordinates\":[[[25.0,62.0],[25.001,62.002]]]}";
        item.description = "[[[0,1500000000000,0],[0,1500000060000,0]]]";
        SyncDatabase2.getInstance(context).insertAnnotation(item);
        return item;
    }

    @Test
    public void exportWritesThePlacesAndRoutesAndImportReadsThemBack() throws Exception {
        place(context, "Kota", "[\"marja\",\"sieni\"]", 64.5, 25.5);
        route(context, "Polku");

        ImportExportActivity activity = Robolectric.buildActivity(ImportExportActivity.class).setup().get();
        activity.findViewById(R.id.exportButton).performClick();
        // Export runs in a service, so the services must run before the file is read.
        AppTestSupport.runServices();
        File export = StorageFolders.getExportGpxFile(context);
        String gpx = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<name>Kota</name>"));
        assertTrue(gpx, gpx.contains("<name>Polku</name>"));
        // The route's second coordinate [25.001, 62.002] is written as lat then lon with six
        // decimals.
        assertTrue(gpx, gpx.contains("lat=\"62.002000\" lon=\"25.001000\""));
        // The export reports its result in an info dialog fragment.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_info"));

        activity.findViewById(R.id.importButton).performClick();
        AppTestSupport.runServices();
        // Import moves the file: it leaves the export path and reappears in the imported folder
        // under the same name.
        assertFalse(export.exists());
        assertTrue(new File(StorageFolders.getImportedFolder(context), "export.gpx").exists());

        List<SyncItem> places = SyncDatabase2.getInstance(context).queryAnnotations("place", "sieni", null);
        // Two places match "sieni": the one inserted above and its imported copy, both with the
        // same notes and latitude.
        assertEquals(2, places.size());
        for (SyncItem item : places) {
            assertEquals("Kota", item.notes);
            assertEquals(64.5, item.location.getLatitude(), 1e-6);
        }
        List<SyncItem> routes = SyncDatabase2.getInstance(context).queryAnnotations("route", null, "Polku");
        assertEquals(2, routes.size());
        // The imported route keeps the same geometry text as the original.
        assertEquals(routes.get(0).contact, routes.get(1).contact);
    }
}
