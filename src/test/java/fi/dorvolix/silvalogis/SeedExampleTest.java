package fi.dorvolix.silvalogis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.database.sync.MapFeature;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.draw_and_measure.DrawAndMeasureManager;
import fi.dorvolix.silvalogis.storages.AddStorageActivity;
import fi.dorvolix.silvalogis.storages.AddStorageActivityTest;
import fi.dorvolix.silvalogis.storages.StorageForwardingActivity;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import fi.dorvolix.silvalogis.ui.license.LicenseActivity;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The README starts the app with stubs/backend/seed-example.json: its user's data carries the jobs that read it. */
@RunWith(RobolectricTestRunner.class)
public class SeedExampleTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void drawingANewStorageAWorkTrackAndTheLicenceRunWithTheExampleSeed() throws Exception {
        AppTestSupport.startBackend(new String(Files.readAllBytes(Paths.get("stubs/backend/seed-example.json")),
                StandardCharsets.UTF_8));
        WorkDataSupport.loginAndSync("kuljettaja@example.fi");
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.setActiveWorksiteId(context, "1001/1");

        // N1: a marking takes the certification number as its priority (Integer.valueOf)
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

        // G1: a work track is saved with the user's machine's type
        RouteRecorder.getInstance().startNewRecording(host);
        String id = CorePreferences.getRecordedRouteLocalId(context);
        RouteRecorder.getInstance().stopRecording(context);
        assertEquals("1", SyncDatabase.getInstance(context).getMachineRoute(id).tsop);

        // C1: the licence screen (the drawer's licence row) lists the products
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) license.findViewById(R.id.productListView)).getChildCount());
    }
}
