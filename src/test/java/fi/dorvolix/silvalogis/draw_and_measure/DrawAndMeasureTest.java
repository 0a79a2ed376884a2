/*
 * Tests drawing on the map in two ways. One goes through the MainActivity buttons and checks the
 * area shown for a closed polygon; the other calls DrawAndMeasureManager directly and checks
 * lengths, the geometry saved, and its removal from the markings list. Each test seeds the backend
 * with TABLES, signs in and sets worksite 1001/1 active, and saved markings are read back for that
 * worksite and resource 77. tearDown stops the backend and resets the app, map-screen and
 * MainActivity statics, so no drawing or map survives into the next test.
 */
package fi.dorvolix.silvalogis.draw_and_measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Draw and measure on the map (add, undo, close polygon, name, save); the markings list deletes it. */
@RunWith(RobolectricTestRunner.class)
public class DrawAndMeasureTest {

    /** The worksite and one of its stand lines (another machine's, EPSG:3067), as a worksite has. */
    static final String TABLES = "{\"lohkos\":[{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\"}],"
            + "\"worksite_geometries\":[{\"id\":\"g-1\",\"pvt\":\"1001/1\",\"tunnus\":\"1001/1\",\"luokka\":\"1\",\"resource_id\":\"501\","
            + "\"wkb_geometry\":{\"type\":\"MultiLineString\",\"coordinates\":[[[385000,6672000],[385200,6672000]]]}}]}";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
        MainActivityTest.forgetStatics();
    }

    @Test
    public void aPolygonClosedOnTheMapShowsItsArea() throws Exception {
        // The extra seed part adds TABLES under a tables key, so the worksite row and its stand
        // line exist after sign-in.
        AppTestSupport.startBackend(MapScreenStart.seed("", ",\"tables\":" + TABLES));
        Context context = MapScreenStart.signIn();
        AppSettings.setActiveWorksiteId(context, "1001/1");
        MainActivity main = MapScreenStart.open(new Intent());

        // the draw-and-measure button, a point at the map centre on each corner, then close the polygon
        main.findViewById(R.id.drawAndMeasureButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (LatLng corner : new LatLng[]{new LatLng(62.0, 25.0), new LatLng(62.0, 25.02),
                new LatLng(62.01, 25.02), new LatLng(62.01, 25.0)}) {
            // Points are added at the map centre, so the camera is moved to each corner before its
            // point is added.
            MapManager.getConfig().moveToLocation(corner, null);
            main.findViewById(R.id.addRoutePointButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Snapping to the first point closes the four corners into a polygon, after which the area
        // view must be visible.
        main.findViewById(R.id.snapToFirstRoutePointButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // 0.02 x 0.01 degrees at 62 N: about 1046 m x 1113 m
        TextView area = main.findViewById(R.id.textViewMeasureAreaValue);
        assertEquals(View.VISIBLE, area.getVisibility());
        assertTrue(area.getText().toString(), area.getText().toString().endsWith(" ha"));
        // The text uses a decimal comma, such as "116,4 ha", so the unit is stripped and the comma
        // turned into a point before parsing. 1046 m times 1113 m is about 1 164 000 square
        // metres, which is 116.4 ha, within 0.5.
        assertEquals(116.4, Double.parseDouble(area.getText().toString().replace(" ha", "").replace(',', '.')), 0.5);
    }

    @Test
    public void aMarkingIsDrawnMeasuredSavedAndDeleted() throws Exception {
        AppTestSupport.startBackend(SignedIn.seed(1, TABLES));
        Context context = SignedIn.signIn();
        AppSettings.setActiveWorksiteId(context, "1001/1");

        // the map's draw-and-measure button and its point FABs (points at the map centre)
        DrawAndMeasureManager drawing = new DrawAndMeasureManager(context);
        drawing.activateCurrentDrawing();
        drawing.addPoint(new LatLng(62.0, 25.0));
        drawing.addPoint(new LatLng(62.01, 25.0));
        // 0.01 degrees of latitude is about 1113 m; the tolerance is 8 m.
        assertEquals(1113, drawing.getLength(), 8);
        drawing.addPoint(new LatLng(62.02, 25.0));
        // Removing the third point must bring the length back to the two-point value, so undo
        // drops only the last point.
        drawing.removeLastPoint();
        assertEquals(1113, drawing.getLength(), 8);
        drawing.addPoint(new LatLng(62.01, 25.02));
        assertTrue(drawing.convertToPolygon());
        // closed: the perimeter of the triangle (1113 + 1046 + 1528 m)
        assertEquals(3687, drawing.getLength(), 30);
        drawing.setDrawingName("Tie");
        drawing.saveDrawing();
        // runServices lets the queued save complete, after which the edited geometry id must be
        // cleared.
        AppTestSupport.runServices();
        assertNull(AppSettings.getEditedGeometryId(context));
        MapFeature saved = SyncDatabase.getInstance(context).getWorksiteGeometriesForResource("1001/1", 77).get(0);
        // The saved label is the typed name with a "LOGIS: " prefix, and nameLocal reads "created"
        // for the new local row.
        assertEquals("LOGIS: Tie", saved.label);
        assertEquals(77, saved.featureType);
        assertEquals("created", saved.nameLocal);

        // The drawer's "Map markings" row; tick the marking, delete, confirm
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        DrawAndMeasureListActivity.launch(from);
        DrawAndMeasureListActivity list = Robolectric.buildActivity(DrawAndMeasureListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        assertEquals(1, listView.getAdapter().getCount());
        ((CheckBox) listView.getAdapter().getView(0, null, listView).findViewById(R.id.checkBoxDeleteItem)).setChecked(true);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_delete_drawing));
        shadowOf(Looper.getMainLooper()).idle();
        Dialogs.shown(list, "dialog_delete_confirm").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, runServices carries out the deletion; both the list adapter and
        // the database must then hold no marking.
        AppTestSupport.runServices();

        assertEquals(0, listView.getAdapter().getCount());
        assertTrue(SyncDatabase.getInstance(context).getWorksiteGeometriesForResource("1001/1", 77).isEmpty());
    }

    @Test
    public void aSavedMarkingsBoxHoldsAllItsPointsAndItKeepsItsNameWhenSavedAgain() throws Exception {
        AppTestSupport.startBackend(SignedIn.seed(1, TABLES));
        Context context = SignedIn.signIn();
        AppSettings.setActiveWorksiteId(context, "1001/1");

        DrawAndMeasureManager drawing = new DrawAndMeasureManager(context);
        drawing.activateCurrentDrawing();
        drawing.addPoint(new LatLng(62.0, 25.0));
        drawing.addPoint(new LatLng(62.02, 25.03));
        drawing.addPoint(new LatLng(62.01, 25.01));
        drawing.setDrawingName("Tie");
        drawing.saveDrawing();
        AppTestSupport.runServices();

        // the box the markings list zooms the map to: the middle point is the line's northeast corner
        MapFeature saved = SyncDatabase.getInstance(context).getWorksiteGeometriesForResource("1001/1", 77).get(0);
        // The box spans the extremes of all three points even though the line was never closed.
        // North 62.02 and east 25.03 come from the second point, and south 62.0 from the first.
        BoundingBox box = saved.getBoundingBox();
        assertEquals(62.02, box.getLatNorth(), 1e-5);
        assertEquals(25.03, box.getLonEast(), 1e-5);
        assertEquals(62.0, box.getLatSouth(), 1e-5);

        // Reopening the saved marking by its featureCode and saving it again without renaming must
        // leave the label exactly "LOGIS: Tie".
        drawing.startDrawingFrom(saved.featureCode);
        drawing.saveDrawing();
        assertEquals("LOGIS: Tie", SyncDatabase.getInstance(context).getWorksiteGeometriesForResource("1001/1", 77).get(0).label);
    }
}
