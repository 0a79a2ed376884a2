/*
 * Builds a SpatiaLite sync database file through the SQLite JDBC driver, then checks how
 * SyncDatabase reads a worksite geometry, measures its length and reads one value list group. A
 * last test parses MapFeature style JSON without any database. makeSyncDb must run before
 * SyncDatabase.getInstance, so that the instance opens a file that already holds both tables.
 * tearDown resets the app after every test, and each database test builds its own file again.
 */
package com.melletor.karttaselaincore.database.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Color;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBReader;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.sqlite.SQLiteConfig;

/** Spatial SQL of the sync database, run through the jsqlite stand-in over a SpatiaLite file the test makes. */
@RunWith(RobolectricTestRunner.class)
public class SyncDatabaseTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    /** A sync DB holding one worksite geometry: a 200 m square outline in ETRS-TM35FIN (EPSG:3067). */
    static void makeSyncDb(Context app) throws Exception {
        File file = StorageFolders.getSyncDbFile(app);
        // The JDBC driver creates the database file but not its folders, so the sync folder must
        // exist before the connection opens.
        file.getParentFile().mkdirs();
        SQLiteConfig config = new SQLiteConfig();
        // SQLite refuses load_extension unless extension loading is enabled on the connection, so
        // without this flag the next statement fails.
        config.enableLoadExtension(true);
        try (Connection c = config.createConnection("jdbc:sqlite:" + file.getAbsolutePath());
             Statement s = c.createStatement()) {
            s.execute("SELECT load_extension('mod_spatialite')");
            // InitSpatialMetadata creates the spatial reference tables that GeomFromText with SRID
            // 3067 and the later Transform to 4326 look up.
            s.execute("SELECT InitSpatialMetadata(1)");
            s.execute("CREATE TABLE worksite_geometries (id TEXT PRIMARY KEY, local_change TEXT, sync_status TEXT, "
                    + "ogc_fid INTEGER, tunnus TEXT, kunta TEXT, alue TEXT, lohko TEXT, mts TEXT, kuvio TEXT, alakuvio TEXT, "
                    + "pinta_ala REAL, ryhma TEXT, luokka TEXT, aika TEXT, teksti TEXT, organizationid TEXT, "
                    + "silvagis_style TEXT, vkoodi TEXT, pvt TEXT, style TEXT, resource_id TEXT, wkb_geometry BLOB)");
            // The ring has five points, with the first repeated last, and each side is 200 m along
            // one axis, so its length is 4 × 200 = 800 m, the value the first test expects.
            s.execute("INSERT INTO worksite_geometries (id, tunnus, pvt, luokka, wkb_geometry) VALUES ('g-1', '1001/1', "
                    + "'1001/1', '1', GeomFromText('MULTILINESTRING((385000 6672000, 385200 6672000, 385200 6672200, "
                    + "385000 6672200, 385000 6672000))', 3067))");
            s.execute("CREATE TABLE value_lists (TunnisteABC TEXT, Tunniste TEXT, EsitJar TEXT, Ryhma TEXT, Selite TEXT, "
                    + "RTunnisteABC TEXT, RSelite TEXT, RyhmaSelite TEXT, RyhmaSeliteSv TEXT)");
            // Two rows are in group Laatu: code 3 with EsitJar 1 and code 1 with EsitJar 2. The
            // Muu row must be left out of the result.
            s.execute("INSERT INTO value_lists (Tunniste, EsitJar, Ryhma, Selite) VALUES ('3', '1', 'Laatu', 'Hyvä'), "
                    + "('1', '2', 'Laatu', 'Tyydyttävä'), ('2', '3', 'Muu', 'Ei tämä')");
        }
    }

    @Test
    public void geometryIsReadInWgs84AndMeasuredInMetres() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        makeSyncDb(app);
        // getInstance is called only after the file exists, so the instance sees the tables made
        // above.
        SyncDatabase db = SyncDatabase.getInstance(app);

        MapFeature feature = db.getWorksiteGeometryById("g-1");
        assertNotNull(feature);
        Geometry outline = new WKBReader().read(feature.getGeometryBytes());
        // AsBinary(Transform(..., 4326)): the square lies near Helsinki in degrees.
        assertEquals(24.94, outline.getCoordinates()[0].x, 0.05);
        assertEquals(60.16, outline.getCoordinates()[0].y, 0.05);

        // Back through Transform(SetSRID(..., 4326), 3067): the outline is 4 x 200 m long.
        assertEquals(800.0, db.calculateRouteLength(feature.getGeometryBytes(), false), 0.5);
    }

    @Test
    public void valueListHoldsItsGroupInDisplayOrderKeyedByCode() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        makeSyncDb(app);

        java.util.LinkedHashMap<Double, ValueList> list = SyncDatabase.getInstance(app).getValueList("Laatu");
        // A LinkedHashMap keeps insertion order, so the key list shows the order the rows were
        // read: EsitJar 1 then 2 gives the codes 3.0 then 1.0, each parsed as a Double.
        assertEquals(java.util.Arrays.asList(3.0, 1.0), new java.util.ArrayList<>(list.keySet()));
        assertEquals("Tyydyttävä", list.get(1.0).selite);
    }

    /** A drawing's style colour in CSS rgba form (spaces, alpha 0 to 1) is read, and so are the keys after it. */
    @Test
    public void styleJsonReadsCssRgbaColours() {
        Context app = RuntimeEnvironment.getApplication();
        MapFeature feature = new MapFeature();
        feature.featureType = 77;
        feature.setStyleJson(app, "{\"lineColor\":\"rgba(255, 148, 0, 0.5)\",\"fontSize\":32}");
        // Alpha 0.5 × 255 = 127.5, and the expected 127 shows the fraction is dropped, not
        // rounded.
        assertEquals(Color.argb(127, 255, 148, 0), feature.getLineColor(app));
        // fontSize comes after the colour key, so its expected value shows that parsing goes on
        // past an rgba value; 32 maps to twice the map_text_size dimension.
        assertEquals(2 * app.getResources().getDimensionPixelSize(R.dimen.map_text_size), feature.getFontSize(app));
        // The second JSON has no spaces in one rgba value and alpha 1, which becomes 255, so both
        // colours equal Color.BLUE.
        feature.setStyleJson(app, "{\"fontColor\":\"rgba(0, 0, 255, 1)\",\"lineColor\":\"rgba(0,0,255,1)\"}");
        assertEquals(Color.BLUE, feature.getFontColor(app));
        assertEquals(Color.BLUE, feature.getLineColor(app));
    }
}
