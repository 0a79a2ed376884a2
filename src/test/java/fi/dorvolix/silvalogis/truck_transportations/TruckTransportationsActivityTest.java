/*
 * Drives the truck transport screen end to end against a backend seeded with one lohkos row, one
 * storage amount, one published transport batch and its receipt, plus the contract, contract
 * product and delivery destination those rows point to. The test logs in and syncs through
 * WorkDataSupport, opens the screen from a plain activity, clicks the third list row to open the
 * receipt dialog, then types a VAT number and saves it. It checks that the app's row holds the
 * value and is marked changed, while the server copy still has none. tearDown stops the backend
 * and clears the app's static state so the next test starts fresh.
 */
package fi.dorvolix.silvalogis.truck_transportations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The truck's loads from the stand-in's seed, and a transport receipt edited in its dialog. */
@RunWith(RobolectricTestRunner.class)
public class TruckTransportationsActivityTest {

    static final String USER = "rekka@example.fi";
    /**
     * A format string whose %s fills TilaNimi, so TABLES gets one lohkos row with TilaNimi
     * "Koivula".
     */
    static final String LOHKO = "{\"id\":\"2001/1\",\"PVT\":\"2001/1\",\"KorjLohko\":\"Lohko\",\"TilaNimi\":\"%s\"}";
    /**
     * Every row shares PVT "2001/1". Receipt T1 links to batch E1 through KuljetusEraId and to
     * contract C1 and product P1 through TSop and TKoodi, and its ResourceId 41 matches the
     * resource id the test gives seed.
     */
    static final String TABLES = "\"lohkos\":[" + String.format(LOHKO, "Koivula") + "],"
            + "\"storage_amounts\":[{\"id\":\"S1\",\"PVT\":\"2001/1\",\"Rivi\":\"1\",\"TSop\":\"C1\",\"TKoodi\":\"P1\","
            + "\"Varasto\":\"#1\",\"HTapa\":\"1\",\"KorM3\":40.0}],"
            + "\"transportations\":[{\"id\":\"E1\",\"KuljetusEraId\":\"E1\",\"KuljetusEraNumero\":\"7\",\"PVT\":\"2001/1\","
            + "\"Rivi\":\"1\",\"ResourceId\":\"41\",\"Published\":true}],"
            + "\"transport_receipts\":[{\"id\":\"T1\",\"TransportReceiptId\":\"T1\",\"KuljetusEraId\":\"E1\",\"PVT\":\"2001/1\","
            + "\"Rivi\":\"1\",\"ResourceId\":\"41\",\"TSop\":\"C1\",\"TKoodi\":\"P1\",\"HTapa\":\"1\",\"Amount\":20.0,"
            + "\"ReceiptDateTime\":\"1797400000000\",\"OriginalToimPiste\":\"D1\"}],"
            + "\"consignment_contracts\":[{\"id\":\"C1\",\"OKoodi\":\"C1\",\"Nimi\":\"Sopimus\"}],"
            + "\"consignment_contract_products\":[{\"id\":\"CP1\",\"OKoodi\":\"C1\",\"TuoteNo\":\"P1\",\"Ni\":\"Kuitu\",\"TPiste\":\"D1\"}],"
            + "\"delivery_destinations\":[{\"id\":\"D1\",\"ToimPiste\":\"D1\",\"TPNmi\":\"Tehdas\"}]";

    /**
     * Besides the backend and resetApp, forgetSyncState clears the static sync flags, the
     * broadcast manager and the cached preference objects.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void loadsListOpensTheReceiptWhoseEditIsSavedForTheSync() throws Exception {
        // Machine type 1 and no extra settings; seed still puts full_sync_enabled first.
        AppTestSupport.startBackend(WorkDataSupport.seed(USER, 41, 1, "", TABLES));
        WorkDataSupport.loginAndSync(USER);

        // The truck's work FAB.
        AppCompatActivity map = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // start only queues an intent on map; the screen is then built from that intent, so its
        // extras reach the new activity.
        TruckTransportationsActivity.start(map, false);
        TruckTransportationsActivity activity = Robolectric.buildActivity(TruckTransportationsActivity.class,
                shadowOf(map).getNextStartedActivity()).setup().get();
        // Runs work posted during setup before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        // In transit: the destination, the contract and the load.
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Index 2 is the last of the three rows, the load, and that row is the one that opens the
        // receipt dialog.
        assertEquals(3, rows.getCount());
        rows.getView(2, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Found by its fragment tag; null here means the click opened nothing.
        TransportReceiptDialog dialog = (TransportReceiptDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("truck_load_lines");
        assertNotNull(dialog);
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ((EditText) shown.findViewById(R.id.vat_edit_text)).setText("FI123");
        shown.findViewById(R.id.save).performClick();
        // Lets work queued by the save run before the database is queried.
        AppTestSupport.runServices();

        // appRows joins columns with "|", so "FI123|updated" means VatNro took the typed value and
        // local_change marks the row for a later upload.
        assertEquals(List.of("FI123|updated"), WorkDataSupport.appRows(
                "SELECT VatNro, local_change FROM transport_receipts WHERE id = 'T1'"));
        // Held back by the subscription lock of the journal upload.
        assertEquals(List.of(""), WorkDataSupport.serverStore("SELECT COALESCE(VatNro, '') FROM transport_receipts"));
    }
}
