/*
 * Tests the forest worksite screens against a sync seeded from TABLES: the drawer's worksite list,
 * picking the active worksite, the worksite info screen and the stand summary. ForestSync.seed
 * wraps TABLES into a seed with settings and tables, and ForestSync.start serves it.
 * ForestSync.started returns the intent a screen launched, which Robolectric builds into the next
 * activity. A pick writes the active id, broadcasts one local worksite-changed intent with a
 * bounding box and closes the list; assertFits checks that the map framed that box. Teardown
 * resets the map-screen helpers and stops the sync.
 */
package fi.dorvolix.silvalogis.worksites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.views.MapView;
import com.melletor.karttaselaincore.settings.AppSettings;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.storages.ForestSync;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.map.MapFragment;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorksitesActivityTest {

    /**
     * Rows of the seed keyed by table name. Worksite 1001 has lohko 1001/1, and lohko 1002/1 has
     * no worksite row; each has a published resource row for resource 77, but only 1001/1's
     * carries a work state. The contact's ResponsibilityArea matches lohko 1001/1's VaNum, and the
     * geometries give 1001/1 a line plus stand 12's polygon. The stand's code fields name
     * value_lists entries built by code(). The string ends with value_lists so that other tests
     * can splice tables in before it.
     */
    public static final String TABLES = "{\"db_info\":[{\"property_name\":\"schema_version\",\"property_value\":\"2\"}],"
            + "\"worksites\":[{\"id\":\"1001\",\"Hankenum\":\"1001\",\"Nimi1A\":\"Metsänomistaja\",\"Nimi1B\":\"Maija\",\"PuhKoti\":\"040-123 4567\"}],"
            + "\"lohkos\":[{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\",\"VaNum\":\"VA1\",\"MyyNimi1\":\"Maija\",\"PValmis\":false,\"UusiTMaa\":false},"
            + "{\"id\":\"1002/1\",\"PVT\":\"1002/1\",\"HankeTun\":\"1002\",\"KorjLohko\":\"1\",\"MyyNimi1\":\"Pekka\",\"PValmis\":false,\"UusiTMaa\":false}],"
            + "\"lohko_resources\":[{\"id\":\"11\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"77\",\"WorkDone\":false,\"WorkState\":\"30\",\"Published\":true},"
            + "{\"id\":\"12\",\"LohkoResourceId\":\"12\",\"PVT\":\"1002/1\",\"ResourceId\":\"77\",\"WorkDone\":false,\"Published\":true}],"
            + "\"contacts\":[{\"id\":\"c1\",\"ResponsibilityArea\":\"VA1\",\"Nimi\":\"Neuvoja\",\"Etunimet\":\"Ville\","
            + "\"Sahkoposti\":\"ville@mhy.example\",\"PhoneCell\":\"050 111\",\"PhoneOffice\":\"09 222\"}],"
            + "\"worksite_geometries\":[{\"id\":\"g-1\",\"pvt\":\"1001/1\",\"tunnus\":\"1001\",\"luokka\":\"1\",\"resource_id\":\"77\","
            + "\"wkb_geometry\":{\"type\":\"LineString\",\"coordinates\":[[385000,6672000],[385200,6672200]]}},"
            // stand 12 of the worksite: its area on the map, its row and the codes its fields name
            + "{\"id\":\"g-2\",\"pvt\":\"1001/1\",\"tunnus\":\"1001\",\"luokka\":\"70\",\"kuvio\":\"12\",\"alakuvio\":\"0\","
            + "\"wkb_geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[385000,6672000],[385100,6672000],[385100,6672100],[385000,6672000]]]}}],"
            + "\"lohko_stands\":[{\"id\":\"ls-1\",\"WorkingSiteId\":\"1001/1\",\"PVT\":\"1001/1\",\"Kuvio\":12}],"
            + "\"stands\":[{\"id\":\"st-1\",\"Hankenum\":\"1001\",\"Lohko\":\"1\",\"Kuvio\":12,\"Paapuu\":\"1\",\"Kehlk\":\"2\","
            + "\"Htapa\":\"3\",\"HOhjaus\":\"1\",\"ErTElin\":\"1\",\"MuuLKohde\":\"0\",\"Pala\":1.5,\"Poistuma\":120,"
            + "\"WorkInfo\":\"Harvennus varovasti\",\"Huomautus\":\"Kaupan ehto\"}],"
            + "\"value_lists\":[" + code("spuu", "1", "Mänty") + "," + code("kehilk", "2", "Nuori kasvatusmetsikkö") + ","
            + code("hakk", "3", "Harvennus") + "," + code("hohjaus", "1", "Ohjattu") + "," + code("erteilin", "1", "Ei") + "]}";

    /**
     * Builds one value_lists row as JSON, with TunnisteABC repeating the code and EsitJar fixed at
     * 1. For example, code("hakk", "3", "Harvennus") gives group hakk, code 3, which the stand's
     * Htapa "3" refers to.
     */
    static String code(String group, String code, String text) {
        return "{\"Ryhma\":\"" + group + "\",\"Tunniste\":\"" + code + "\",\"TunnisteABC\":\"" + code
                + "\",\"EsitJar\":1,\"Selite\":\"" + text + "\"}";
    }

    @After
    public void tearDown() throws Exception {
        // Both resets run after every test, so the next test starts with no served sync and no
        // remembered map screen.
        MapScreenStart.reset();
        ForestSync.stop();
    }

    /**
     * After the sign-in and the syncs it starts (nothing changed at the office since): the drawer's
     * worksites list holds the user's worksite, and the picked one's stand is drawn on the map. The map
     * fits the picked worksite's box, and that of a new one about 2 km across picked next.
     */
    @Test
    public void drawerWorksiteTappedAfterSignInBecomesActiveAndIsDrawn() throws Exception {
        // The forest seed's settings array is extended with the map-screen seed's settings, so one
        // served seed satisfies both start-ups.
        JsonObject seed = JsonParser.parseString(ForestSync.seed(2, TABLES)).getAsJsonObject();
        seed.getAsJsonArray("settings").addAll(JsonParser.parseString(MapScreenStart.seed("", "")).getAsJsonObject()
                .getAsJsonArray("settings"));
        // Adds a line for lohko 1002/1 whose ends lie 2000 by 1500 units apart, the roughly 2 km
        // box the second pick is checked against.
        seed.getAsJsonObject("tables").getAsJsonArray("worksite_geometries").add(JsonParser.parseString(
                "{\"id\":\"g-3\",\"pvt\":\"1002/1\",\"tunnus\":\"1002\",\"luokka\":\"1\",\"resource_id\":\"77\","
                + "\"wkb_geometry\":{\"type\":\"LineString\",\"coordinates\":[[386000,6670000],[388000,6671500]]}}"));
        ForestSync.start(seed.toString());
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setMigrationStatus(app, "completed");
        MainActivity main = MapScreenStart.open(new Intent());
        final List<Intent> changes = new ArrayList<>();
        // Registered before any pick so each worksite-changed broadcast is collected in order:
        // changes.get(0) is the first pick's, changes.get(1) the second's.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.add(intent);
            }
        }, new IntentFilter("broadcast_work_site_changed"));

        WorksitesActivity activity = openWorksites(main);
        ListFragment ongoing = list(activity, WorksitesFragment.WorksiteStatusFilter.ONGOING);
        // Only one worksite is ongoing: the pick below must make 1001/1 active, and 1002/1 is
        // later expected under NEW.
        assertEquals(1, ongoing.getListAdapter().getCount());
        // A null view and position 0 pick the first row; idling lets the pick's posted work run
        // before the checks.
        ongoing.getListView().performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("1001/1", AppSettings.getActiveWorksiteId(app));
        assertEquals(1, changes.size());
        assertTrue(changes.get(0).hasExtra("worksite_boundingbox"));
        // The list closes after a pick, so the second pick reopens it from the drawer.
        assertTrue(activity.isFinishing());

        // stand 12's outline (g-2, polygon 0) among the map's overlays after a redraw
        MapView mapView = ((MapFragment) main.getSupportFragmentManager().findFragmentByTag("map")).getMapView();
        // The id passed is the geometry id with the polygon index appended; the list text serves
        // as the failure message.
        List<String> lines = MapScreenStart.drawnShapes(mapView, "g-20");
        assertTrue(lines.toString(), lines.contains("g-20"));
        assertFits(mapView, changes.get(0));

        list(openWorksites(main), WorksitesFragment.WorksiteStatusFilter.NEW).getListView().performItemClick(null, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1002/1", AppSettings.getActiveWorksiteId(app));
        assertFits(mapView, changes.get(1));
    }

    /**
     * Clicks the drawer's worksites row and builds the activity from the intent that click
     * started, failing with a message when no such intent was recorded.
     */
    static WorksitesActivity openWorksites(MainActivity main) {
        MapScreenStart.clickDrawerRow(main, R.string.menu_worksites);
        Intent intent = ForestSync.started(WorksitesActivity.class);
        assertNotNull("the worksites list did not open", intent);
        return Robolectric.buildActivity(WorksitesActivity.class, intent).setup().get();
    }

    /**
     * Finds the tab fragment whose worksiteFilter argument is the same enum constant, and returns
     * null when none matches.
     */
    static ListFragment list(WorksitesActivity activity, WorksitesFragment.WorksiteStatusFilter filter) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getSerializable("worksiteFilter") == filter) {
                return (ListFragment) f;
            }
        }
        return null;
    }

    /**
     * The corners of the box the pick sent lie on the map view (within a pixel), and the box would not fit
     * at the next zoom level in: it spans more than half the view's width or height.
     */
    static void assertFits(MapView mapView, Intent change) {
        BoundingBox box = change.getParcelableExtra("worksite_boundingbox");
        // The four corners are projected to pixels and gathered into one rectangle: the first
        // corner seeds it, and union grows it by each corner.
        android.graphics.RectF corners = null;
        for (double[] corner : new double[][] {{box.getLatNorth(), box.getLonWest()}, {box.getLatNorth(), box.getLonEast()},
                {box.getLatSouth(), box.getLonWest()}, {box.getLatSouth(), box.getLonEast()}}) {
            android.graphics.PointF at = mapView.getProjection().toPixels(new LatLng(corner[0], corner[1]), null);
            if (corners == null) {
                corners = new android.graphics.RectF(at.x, at.y, at.x, at.y);
            }
            corners.union(at.x, at.y);
        }
        String text = corners + " in " + mapView.getWidth() + "x" + mapView.getHeight();
        // The bounds allow one pixel of slack, so a corner at x = -0.5 or at width + 0.5 still
        // passes.
        assertTrue(text, corners.left > -1 && corners.top > -1 && corners.right < mapView.getWidth() + 1
                && corners.bottom < mapView.getHeight() + 1);
        // Worked case: in a 480 by 800 view, a box projected 300 pixels wide passes on width since
        // 300 > 240, even if its height stays well under 400.
        assertTrue(text, corners.width() > mapView.getWidth() / 2f || corners.height() > mapView.getHeight() / 2f);
    }

    @Test
    public void worksiteInfoDialsTheOwnerMailsTheAssociationAndRoutesToTheSite() throws Exception {
        // its storage: for long combinations and drive-through
        ForestSync.start(ForestSync.seed(2, TABLES.replace("\"value_lists\":[", "\"storages\":[{\"id\":\"1001/1-V1\","
                + "\"PVT\":\"1001/1\",\"VKoodi\":\"V1\",\"Kulkalu\":\"3\",\"Varlaatu\":\"1\"}],\"value_lists\":[")));
        Application app = RuntimeEnvironment.getApplication();
        android.app.Activity host = ForestSync.host();
        // start launches the info screen from the host with the lohko id, and ForestSync.started
        // hands back that launch intent.
        WorksiteInfoActivity.start(host, "1001/1");
        WorksiteInfoActivity activity = Robolectric.buildActivity(WorksiteInfoActivity.class,
                ForestSync.started(WorksiteInfoActivity.class)).setup().get();

        // The contact chosen is the one whose responsibility area matches the lohko's VaNum; its
        // Nimi and then Etunimet, joined by a space, form the text.
        assertEquals("Neuvoja Ville", ((TextView) activity.findViewById(R.id.mhy_contact_details)).getText().toString());
        // Two storage traits from the spliced storages row, one per line.
        assertEquals("Pitkä yhdistelmä\nLäpiajo", ((TextView) activity.findViewById(R.id.storage_info)).getText().toString());
        TextView office = activity.findViewById(R.id.mhy_contact_details_phone_number_office);
        assertEquals("Puh toimisto: 09 222", office.getText().toString());
        Spanned mail = (Spanned) ((TextView) activity.findViewById(R.id.mhy_contact_details_email)).getText();
        // The e-mail text carries a URLSpan whose URL is the address under the mailto scheme.
        assertEquals("mailto:ville@mhy.example", mail.getSpans(0, mail.length(), URLSpan.class)[0].getURL());

        TextView home = activity.findViewById(R.id.forest_owner_contact_details_phone_number_home);
        Spanned phone = (Spanned) home.getText();
        // Tapping the home number's clickable span asks for confirmation; the dial intent only
        // appears after onPositiveClick with the phone_confirm tag.
        phone.getSpans(0, phone.length(), ClickableSpan.class)[0].onClick(home);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.onPositiveClick("phone_confirm", null, null);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the digits of the stored home number, dropping its dash and
        // spaces.
        assertEquals("tel:0401234567", dial.getDataString());

        activity.findViewById(R.id.button_route).performClick();
        // Routing likewise waits for the route_confirm answer; the resulting URL must begin with
        // the directions query and a destination latitude starting 60.1.
        activity.onPositiveClick("route_confirm", null, null);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?daddr=60.1"));

        activity.findViewById(R.id.button_summary).performClick();
        assertEquals(WorksiteSummaryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void summaryListsTheWorksiteStands() throws Exception {
        // The seed carries one stand row for lohko 1001/1.
        ForestSync.start(ForestSync.seed(2, TABLES));
        android.app.Activity host = ForestSync.host();
        WorksiteSummaryActivity.start(host, "1001/1");
        WorksiteSummaryActivity summary = Robolectric.buildActivity(WorksiteSummaryActivity.class,
                ForestSync.started(WorksiteSummaryActivity.class)).setup().get();
        android.widget.ListAdapter rows = ((android.widget.ListView) summary.findViewById(R.id.summaryDataContainer)).getAdapter();
        assertEquals(1, rows.getCount());
        // The adapter's items are Transport objects, and its single row is expected with weight
        // 12.0.
        assertEquals(12.0, ((com.melletor.karttaselaincore.database.sync.Transport) rows.getItem(0)).weight, 0);
    }
}
