package fi.dorvolix.silvalogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.layers.LayersActivityTest;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.map.projection.Tm35FinProjection;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.draw_and_measure.DrawAndMeasureManager;
import fi.dorvolix.silvalogis.harvesting.HarvestingActivity;
import fi.dorvolix.silvalogis.harvesting.HarvestingSummaryActivity;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.stands.StandInfoActivityTest;
import fi.dorvolix.silvalogis.storages.AddStorageActivity;
import fi.dorvolix.silvalogis.storages.AddStorageActivityTest;
import fi.dorvolix.silvalogis.storages.ForestSync;
import fi.dorvolix.silvalogis.storages.StorageForwardingActivity;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import fi.dorvolix.silvalogis.ui.license.LicenseActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.map.MapFragment;
import fi.dorvolix.silvalogis.worksites.WorksiteInfoActivity;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.ProjCoordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The README starts the app with stubs/backend/seed-example.json: its user's data carries the jobs that read it. */
@RunWith(RobolectricTestRunner.class)
public class SeedExampleTest {

    @After
    public void tearDown() throws Exception {
        MapScreenStart.reset();
        ForestSync.stop();
    }

    /** The stand-in with the example seed, then the sign-in of its user and the syncs it starts. */
    static Context signInWithTheExampleSeed() throws Exception {
        AppTestSupport.startBackend(new String(Files.readAllBytes(Paths.get("stubs/backend/seed-example.json")),
                StandardCharsets.UTF_8));
        WorkDataSupport.loginAndSync("kuljettaja@example.fi");
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void drawingANewStorageAWorkTrackAndTheLicenceRunWithTheExampleSeed() throws Exception {
        Context context = signInWithTheExampleSeed();
        AppSettings.setActiveWorksiteId(context, "1001/1");

        // A marking takes the certification number as its priority (Integer.valueOf)
        DrawAndMeasureManager drawing = new DrawAndMeasureManager(context);
        drawing.activateCurrentDrawing();
        drawing.addPoint(new LatLng(60.2, 24.9));
        drawing.addPoint(new LatLng(60.21, 24.9));
        drawing.setDrawingName("Tie");
        drawing.saveDrawing();
        AppTestSupport.runServices();
        int priority = 0;
        for (MapFeature feature : SyncDatabase.getInstance(context).getWorksiteGeometriesForResource("1001/1", 501)) {
            priority = "LOGIS: Tie".equals(feature.label) ? feature.priority : priority;
        }
        assertEquals(501, priority);

        // a new storage (the form's code lists, the certification number): the forwarding screen's "add",
        // then the spot picked on the map, whose screen MapManager knows
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MapManager.setConfig(context, new AddStorageActivityTest.Map());
        StorageForwardingActivity.launch(host, "1001/1", null);
        Robolectric.buildActivity(StorageForwardingActivity.class, shadowOf(host).getNextStartedActivity()).setup().get()
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_storage));
        AddStorageActivity.start(host, new LatLng(60.2, 24.9), "1001/1");
        AddStorageActivity add = Robolectric.buildActivity(AddStorageActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.editTextStorageName)).setText("Uusi kasa");
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save_storage));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Uusi kasa"), WorkDataSupport.appRows("SELECT VSeli FROM storages WHERE local_change = 'created'"));

        // A work track is saved with the user's machine's type
        RouteRecorder.getInstance().startNewRecording(host);
        String id = CorePreferences.getRecordedRouteLocalId(context);
        RouteRecorder.getInstance().stopRecording(context);
        assertEquals("1", SyncDatabase.getInstance(context).getMachineRoute(id).tsop);

        // The licence screen (the drawer's licence row) lists the products
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) license.findViewById(R.id.productListView)).getChildCount());

        // The harvesting screen heads its columns with the seed's LeiTy texts; its summary and the worksite's info open
        HarvestingActivity.open(host);
        HarvestingActivity harvesting = Robolectric.buildActivity(HarvestingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Harvennus", "Avohakkuu", "Siemenpuuhakkuu"), Arrays.asList(
                ((TextView) harvesting.findViewById(R.id.actual_volume_header1)).getText().toString(),
                ((TextView) harvesting.findViewById(R.id.actual_volume_header2)).getText().toString(),
                ((TextView) harvesting.findViewById(R.id.actual_volume_header3)).getText().toString()));
        harvesting.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_harvesting_summary));
        Robolectric.buildActivity(HarvestingSummaryActivity.class, shadowOf(harvesting).getNextStartedActivity()).setup();
        WorksiteInfoActivity.start(host, "1001/1");
        Robolectric.buildActivity(WorksiteInfoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With the example seed: the picked worksite's stand and line and the Natura area turned on
     * are on the map; a tap inside the stand and the area offers both, and the area's row opens its feature.
     */
    @Test
    public void theExampleWorksiteAndNaturaAreaAreDrawnAndTapped() throws Exception {
        Context context = signInWithTheExampleSeed();
        AppPreferences.setMigrationStatus(context, "completed");
        // the drawer's layers screen: its Natura row (title, base map, title, overlay) rebuilds the map; then the worksite's pick
        MainActivity main = MapScreenStart.open(new Intent());
        MapScreenStart.clickDrawerRow(main, R.string.menu_layers);
        LayersActivityTest.layerList(Robolectric.buildActivity(LayersActivity.class, ForestSync.started(LayersActivity.class))
                .setup().get()).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        MapScreenStart.layOut(main);
        MapView mapView = ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getMapView();
        SyncDatabase.getInstance(context).getLohko("1001/1").notifyChanged(context);
        // E 385120 N 6672070: inside stand 1 and the Natura area, 70 m from the line
        ProjCoordinate point = Tm35FinProjection.crs.inverseProject(new ProjCoordinate(385120, 6672070), new ProjCoordinate());
        mapView.setZoom(15);
        mapView.setCenter(new LatLng(point.y, point.x));

        List<String> drawn = MapScreenStart.drawnShapes(mapView, "g-1", "g-20", "geometry");
        assertTrue(drawn.toString(), drawn.containsAll(Arrays.asList("g-1", "g-20", "geometry")));

        ListView rows = StandInfoActivityTest.tapCentre(mapView);
        assertEquals(2, rows.getAdapter().getCount());
        rows.getAdapter().getView(1, null, rows).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Esimerkkisuo", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.marker_dialog_subtitle_text)).getText().toString());
    }
}
