package fi.dorvolix.silvalogis.stands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.map.projection.Tm35FinProjection;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.storages.ForestSync;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.map.MapFragment;
import fi.dorvolix.silvalogis.worksites.WorksitesActivityTest;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.ProjCoordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StandInfoActivityTest {

    @After
    public void tearDown() throws Exception {
        MapScreenStart.reset();
        ForestSync.stop();
    }

    /** Signs in with the worksite data and the layer list the map screen needs, worksite 1001/1 active, and opens the map screen. */
    public static MainActivity openMapOnWorksite() throws Exception {
        JsonObject seed = JsonParser.parseString(ForestSync.seed(2, WorksitesActivityTest.TABLES)).getAsJsonObject();
        seed.getAsJsonArray("settings").addAll(JsonParser.parseString(MapScreenStart.seed("", "")).getAsJsonObject()
                .getAsJsonArray("settings"));
        ForestSync.start(seed.toString());
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setMigrationStatus(context, "completed");
        AppSettings.setActiveWorksiteId(context, "1001/1");
        return MapScreenStart.open(new Intent());
    }

    static ListView list(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the map view at its centre, as a finger does, and waits out the double-tap delay. */
    public static ListView tapCentre(MapView mapView) {
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return list(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The dialog row whose title is the given text. */
    private static View row(ListView rows, String title) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (title.equals(((TextView) row.findViewById(R.id.geometry_item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The active worksite's stand is drawn on the map: a corner of its outline is painted in the outline's colour where the map puts the corner. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void activeWorksitesStandIsDrawnOnTheMap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapView mapView = ((MapFragment) openMapOnWorksite().getSupportFragmentManager()
                .findFragmentByTag("map")).getMapView();
        // stand 12 (g-2) is E 385000..385100 N 6672000..6672100; its corner E 385100 N 6672000 is on no other line
        ProjCoordinate centre = Tm35FinProjection.crs.inverseProject(new ProjCoordinate(385050, 6672050), new ProjCoordinate());
        ProjCoordinate corner = Tm35FinProjection.crs.inverseProject(new ProjCoordinate(385100, 6672000), new ProjCoordinate());
        mapView.setZoom(14);
        mapView.setCenter(new LatLng(centre.y, centre.x));
        Integer outline = null;
        for (MapFeature shape : SyncDatabase.getInstance(context).getLohko("1001/1").getShapes(context)) {
            if ("g-2".equals(shape.featureCode)) {
                outline = shape.getStrokePaint(context).getColor();
            }
        }

        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        int drawn = 0;
        for (int i = 0; i < 400 && !outline.equals(drawn); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Canvas canvas = new Canvas(screen);
            // as the map's parent draws it: moved by its scroll
            canvas.translate(-mapView.getScrollX(), -mapView.getScrollY());
            mapView.draw(canvas);
            PointF at = mapView.getProjection().toPixels(new LatLng(corner.y, corner.x), null);
            // the pixel just inside the corner, on both edges' 2 px strokes
            drawn = screen.getPixel(Math.round(at.x) - 1, Math.round(at.y) - 1);
            Thread.sleep(20);
        }
        assertEquals(Integer.toHexString(outline), Integer.toHexString(drawn));
    }

    /**
     * A tap on the map over the active worksite's line and stand lists both; the line's row
     * selects it, the stand's row opens its details.
     */
    @Test
    public void tappedStandOpensItsDetails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MapView mapView = ((MapFragment) openMapOnWorksite().getSupportFragmentManager()
                .findFragmentByTag("map")).getMapView();
        // E 385070 N 6672065: inside stand 12 (a triangle) and 3.5 m from the worksite's line
        ProjCoordinate point = Tm35FinProjection.crs.inverseProject(new ProjCoordinate(385070, 6672065), new ProjCoordinate());
        mapView.setZoom(15);
        mapView.setCenter(new LatLng(point.y, point.x));

        ListView rows = tapCentre(mapView);
        assertEquals(2, rows.getAdapter().getCount());
        row(rows, MapFeature.getTypeName(context, 1)).performClick();
        assertEquals("g-1", AppSettings.getSelectedGeometry(context));

        row(tapCentre(mapView), "kuvio12").performClick();
        StandInfoActivity info = Robolectric.buildActivity(StandInfoActivity.class,
                ForestSync.started(StandInfoActivity.class)).setup().get();
        assertEquals("12", ((TextView) info.findViewById(R.id.standNumberValue)).getText().toString());
        assertEquals("Mänty", ((TextView) info.findViewById(R.id.primaryTreeSpeciesValue)).getText().toString());
        assertEquals("Harvennus", ((TextView) info.findViewById(R.id.standCuttingTypeValue)).getText().toString());
        assertEquals("180", ((TextView) info.findViewById(R.id.standTotalAmountValue)).getText().toString());
        assertEquals("Harvennus varovasti", ((TextView) info.findViewById(R.id.workInfoValue)).getText().toString());
        // a stand is never kept as the selection
        assertNull(AppSettings.getSelectedGeometry(context));
    }
}
