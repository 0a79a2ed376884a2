/*
 * Robolectric test of SyncDatabase's route measures on the database downloaded at sign-in. A line
 * and a closed box are written as 2D WKB with JTS and measured in metres; a null geometry yields a
 * NaN area. The test starts the backend with a seed and signs in before it measures anything.
 */
package com.melletor.karttaselaincore.database.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKBWriter;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Route length and perimeter (SyncDatabase through the jsqlite stand-in, on the downloaded sync database). */
@RunWith(RobolectricTestRunner.class)
public class RouteMeasureTest {

    private static final GeometryFactory F = new GeometryFactory();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    private static byte[] wkb(com.vividsolutions.jts.geom.Geometry g) {
        // Writes two-dimensional WKB, matching the plain x/y coordinates built here.
        return new WKBWriter(2).write(g);
    }

    @Test
    public void lengthAndPerimeterAreInMetresAndNoGeometryHasNoArea() throws Exception {
        // Sign-in downloads the sync database, so SyncDatabase.getInstance has data to open.
        AppTestSupport.startBackend(SignedIn.seed(1, "{}"));
        Context context = SignedIn.signIn();
        SyncDatabase db = SyncDatabase.getInstance(context);

        // 0.01 degrees north along 25 E at 62 N: about 1113 m
        byte[] line = wkb(F.createLineString(new Coordinate[]{new Coordinate(25.0, 62.0), new Coordinate(25.0, 62.01)}));
        // Allows 8 m of error around the expected 1113 m.
        assertEquals(1113, db.calculateRouteLength(line, false), 8);

        // a 0.01 x 0.02 degree box: sides about 1113 m and 1046 m
        byte[] box = wkb(F.createPolygon(new Coordinate[]{new Coordinate(25.0, 62.0), new Coordinate(25.02, 62.0),
                new Coordinate(25.02, 62.01), new Coordinate(25.0, 62.01), new Coordinate(25.0, 62.0)}));
        // The true flag asks for the perimeter: 2 × (1113 + 1046) = 4318 m, within 20 m.
        assertEquals(2 * (1113 + 1046), db.calculateRouteLength(box, true), 20);

        assertTrue(Double.isNaN(db.calculateRouteArea(null)));
    }
}
