/*
 * Checks the truck driver's storage search end to end. A backend seeded for one user and resource
 * 41 is synced, and the search screen is opened from a plain host activity. Its list must show the
 * worksite, its storage and the storage amount. Marking the amount complete and choosing save
 * changes must, once services run, set TransportDone and a local change on the matching
 * transportation row. Teardown stops the backend, resets the app and forgets sync state.
 */
package fi.dorvolix.silvalogis.worksites_truck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The storage search lists the truck's storages from the sync; "save changes" saves the checked amounts. */
@RunWith(RobolectricTestRunner.class)
public class DriverWorksitesActivityTest {

    static final String USER = "rekka@example.fi";
    /**
     * Template for one lohko row; String.format fills %s with the seller name.
     */
    static final String LOHKO = "{\"id\":\"3001/1\",\"PVT\":\"3001/1\",\"KorjLohko\":\"Lohko\",\"MyyNimi1\":\"%s\"}";
    /**
     * A JSON fragment of tables without outer braces, for WorkDataSupport.seed to wrap. Storage
     * amount row 2 and transportation E2 share lohko 3001/1 and Rivi 2, which ties the shown
     * amount to the row checked at the end. The amount's contract C1 and product P1 lead to
     * delivery destination D1, whose name the row displays. The resource rows use 41, the id
     * passed to seed.
     */
    static final String TABLES = "\"lohkos\":[" + String.format(LOHKO, "Koivula") + "],"
            + "\"lohko_resources\":[{\"id\":\"LR3\",\"LohkoResourceId\":\"13\",\"PVT\":\"3001/1\",\"ResourceId\":\"41\","
            + "\"WorkState\":\"10\",\"Published\":true}],"
            + "\"storages\":[{\"id\":\"ST1\",\"PVT\":\"3001/1\",\"VKoodi\":\"#1\",\"VSeli\":\"Tien varsi\",\"KuljKelp\":1}],"
            + "\"storage_amounts\":[{\"id\":\"S2\",\"PVT\":\"3001/1\",\"Rivi\":\"2\",\"TSop\":\"C1\",\"TKoodi\":\"P1\","
            + "\"Varasto\":\"#1\",\"HTapa\":\"1\",\"VarastollaM3\":30.0}],"
            + "\"transportations\":[{\"id\":\"E2\",\"KuljetusEraId\":\"E2\",\"PVT\":\"3001/1\",\"Rivi\":\"2\","
            + "\"ResourceId\":\"41\",\"Published\":true}],"
            + "\"consignment_contracts\":[{\"id\":\"C1\",\"OKoodi\":\"C1\",\"Nimi\":\"Sopimus\"}],"
            + "\"consignment_contract_products\":[{\"id\":\"CP1\",\"OKoodi\":\"C1\",\"TuoteNo\":\"P1\",\"Ni\":\"Kuitu\",\"TPiste\":\"D1\"}],"
            + "\"delivery_destinations\":[{\"id\":\"D1\",\"ToimPiste\":\"D1\",\"TPNmi\":\"Tehdas\"}],"
            + "\"value_lists\":[{\"Ryhma\":\"kulkeTRAN\",\"Tunniste\":\"1\",\"EsitJar\":1,\"Selite\":\"Kesäkelpoinen\"}]";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void checkedStorageAmountIsSavedForTheSync() throws Exception {
        AppTestSupport.startBackend(WorkDataSupport.seed(USER, 41, 1, "", TABLES));
        WorkDataSupport.loginAndSync(USER);

        // The drawer's "Storage search".
        AppCompatActivity map = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DriverWorksitesActivity.open(map);
        DriverWorksitesActivity activity = Robolectric.buildActivity(DriverWorksitesActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // Idled so the list is filled before its adapter is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The worksite, its storage and the amount on it.
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Three rows in order (worksite, storage, amount), so index 2 is the amount.
        assertEquals(3, rows.getCount());
        View amount = rows.getView(2, null, list);
        assertEquals("Tehdas", ((TextView) amount.findViewById(R.id.delivery_destination)).getText().toString());
        // This marks the amount done, but nothing is stored until save changes is chosen and the
        // services run.
        amount.findViewById(R.id.storage_amount_complete_layout).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_save_changes);
        AppTestSupport.runServices();

        // appRows joins each row's columns with a bar: TransportDone 1 and local_change updated,
        // marking the row for the sync.
        assertEquals(List.of("1|updated"), WorkDataSupport.appRows(
                "SELECT TransportDone, local_change FROM transportations WHERE id = 'E2'"));
    }
}
