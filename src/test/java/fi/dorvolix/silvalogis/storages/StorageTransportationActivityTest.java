package fi.dorvolix.silvalogis.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** J2, J3, J6: a truck (machine type 55) loads from the storages of a released transportation. */
@RunWith(RobolectricTestRunner.class)
public class StorageTransportationActivityTest {

    /** One product (K1/T1): 20 on storage 1 (row 1, released to resource 77 for transport as E1) and 5 on storage 2. */
    static final String LOHKO = "{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\",\"MyyNimi1\":\"Maija\",\"PValmis\":false}";
    static final String TABLES = "{\"db_info\":[{\"property_name\":\"schema_version\",\"property_value\":\"2\"}],"
            + "\"lohkos\":[" + LOHKO + "],"
            + "\"lohko_resources\":[{\"id\":\"11\",\"LohkoResourceId\":\"11\",\"PVT\":\"1001/1\",\"ResourceId\":\"77\",\"WorkDone\":false,\"WorkState\":\"10\",\"Published\":true}],"
            + "\"storages\":[{\"id\":\"s-1\",\"PVT\":\"1001/1\",\"VKoodi\":\"1\",\"VSeli\":\"Tienvarsi\"},"
            + "{\"id\":\"s-2\",\"PVT\":\"1001/1\",\"VKoodi\":\"2\",\"VSeli\":\"Pelto\"}],"
            + "\"storage_amounts\":[{\"id\":\"sa-1\",\"PVT\":\"1001/1\",\"Rivi\":\"1\",\"TSop\":\"K1\",\"TKoodi\":\"T1\",\"Varasto\":\"1\","
            + "\"KorM3\":30,\"KorOk\":true,\"HTapa\":\"1\",\"VarastollaM3\":20,\"IsDeleted\":false},"
            + "{\"id\":\"sa-2\",\"PVT\":\"1001/1\",\"Rivi\":\"2\",\"TSop\":\"K1\",\"TKoodi\":\"T1\",\"Varasto\":\"2\","
            + "\"HTapa\":\"1\",\"VarastollaM3\":5,\"IsDeleted\":false}],"
            + "\"transportations\":[{\"id\":\"E1\",\"KuljetusEraId\":\"E1\",\"KuljetusEraNumero\":\"7\",\"PVT\":\"1001/1\",\"Rivi\":\"1\","
            + "\"ResourceId\":\"77\",\"Published\":true}],"
            + "\"consignment_contracts\":[{\"id\":\"K1\",\"OKoodi\":\"K1\",\"Nimi\":\"Sopimus\",\"Lepo\":false}],"
            + "\"consignment_contract_products\":[{\"id\":\"CP1\",\"OKoodi\":\"K1\",\"TuoteNo\":\"T1\",\"Ni\":\"Kuitu\",\"TPiste\":\"D1\","
            + "\"TRyhma\":\"1\",\"Active\":true,\"Lepo\":false}],"
            + "\"delivery_destinations\":[{\"id\":\"D1\",\"ToimPiste\":\"D1\",\"TPNmi\":\"Tehdas\"}]}";

    @After
    public void tearDown() throws Exception {
        MapScreenStart.reset();
        ForestSync.stop();
    }

    StorageTransportationActivity open(String tables) throws Exception {
        ForestSync.start(ForestSync.seed(55, tables));
        // the drawer's "Storages" row for a truck, with the worksite active
        StorageTransportationActivity.launch2(ForestSync.host(), "1001/1", null);
        return Robolectric.buildActivity(StorageTransportationActivity.class,
                ForestSync.started(StorageTransportationActivity.class)).setup().get();
    }

    /** Taps the amount cell of storage row, product column, then the scale button (index in scale_layout). */
    static void enter(StorageForwardingActivity activity, int storage, int product, int scaleButton) throws Exception {
        Field cells = StorageGridView.class.getDeclaredField("cells");
        cells.setAccessible(true);
        StorageCell cell = ((StorageCell[][]) cells.get(activity.storageTable))[storage][product];
        Field layout = StorageCell.class.getDeclaredField("cellLayout");
        layout.setAccessible(true);
        ((View) layout.get(cell)).performClick();
        if (scaleButton >= 0) {
            ((LinearLayout) activity.findViewById(R.id.scale_layout)).getChildAt(scaleButton).performClick();
        }
    }

    @Test
    public void loadFromAStorageGoesOntoTheTrailerAndWaitsForTheSync() throws Exception {
        StorageTransportationActivity activity = open(TABLES);
        enter(activity, 0, 0, 5); // +10 onto the front trailer's first slot
        enter(activity, 0, 0, 4); // +1
        assertEquals("11", ((TextView) activity.findViewById(R.id.truck_load_value_p1_b1)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("created|E1|1001/1|1|77|K1|T1|1|1|11.0"), WorkDataSupport.appRows("SELECT local_change, KuljetusEraId,"
                + " PVT, Rivi, ResourceId, TSop, TKoodi, HTapa, DepartureStorage, Amount FROM transport_receipts"));
        assertEquals(Arrays.asList("created|1|1|11.0"), WorkDataSupport.appRows(
                "SELECT local_change, BundlePosition, BundleNumber, Amount FROM transport_bundles"));
        assertEquals(Arrays.asList("9.0"), WorkDataSupport.appRows("SELECT VarastollaM3 FROM storage_amounts WHERE id = 'sa-1'"));
        // the saved load stays on the trailer
        assertEquals("11", ((TextView) activity.findViewById(R.id.truck_load_value_p1_b1)).getText().toString());

        // Without a valid subscription the journal carries deletions only: the load stays here.
        ForestSync.sync();
        assertEquals(Arrays.asList("created|null"), WorkDataSupport.appRows("SELECT local_change, sync_status FROM transport_receipts"));
        assertEquals(Arrays.asList(), ForestSync.server("SELECT id FROM transport_receipts"));
    }

    /** The text of the AlertDialogFragment the screen shows under the tag. */
    static String info(android.support.v4.app.FragmentActivity activity, String tag) {
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return dialog == null ? null : dialog.getArguments().getString("dialog_text");
    }

    /** The latest plain dialog the screen built (transport bans, messages). */
    static AlertDialog latestDialog() {
        return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aLoadNeedsTheDifferenceAcceptedAndTheBanConfirmedAndKeepsTheTransportationOpen() throws Exception {
        StorageTransportationActivity activity = open(TABLES.replace("\"VSeli\":\"Tienvarsi\"", "\"VSeli\":\"Tienvarsi\",\"KuljetusKielto\":true"));
        enter(activity, 0, 0, 5);
        enter(activity, 0, 0, 5);
        enter(activity, 0, 0, 5); // 30 loaded from 20 + 5 in the storages
        assertEquals("Määräero", ((TextView) activity.findViewById(R.id.final_mass_title)).getText().toString());
        assertEquals("-5 " + activity.getString(R.string.m3code),
                ((TextView) activity.findViewById(R.id.final_mass_checkbox)).getText().toString());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Työmaalle on syntymässä määräero. Määräero on merkittävä hyväksytyksi ennen tallentamista.",
                info(activity, "dialog_info"));

        // The difference accepted, the storage's transport ban still asks first.
        activity.findViewById(R.id.final_mass_checkbox).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ban = latestDialog();
        assertEquals("Seuraavat kuljetuskiellot ovat voimassa. Haluatko varmasti tehdä kuormasuoritteen?\n\n"
                + " - varasto on kuljetuskiellossa", message(ban));
        assertEquals(Arrays.asList(), WorkDataSupport.appRows("SELECT id FROM transport_receipts"));
        ban.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The other storage goes onto the load, the rest stays as the difference on this one.
        assertEquals(Arrays.asList("30.0"), WorkDataSupport.appRows("SELECT Amount FROM transport_receipts"));
        assertEquals(Arrays.asList("1|5.0", "2|-5.0"), WorkDataSupport.appRows(
                "SELECT Varasto, Amount FROM forwarding_receipts ORDER BY Varasto"));
        assertEquals("-5", activity.storageData.getAmount(0, 0).stripTrailingZeros().toPlainString());
        assertEquals(0, activity.storageData.getAmount(1, 0).signum());

        // Products still in the load: the transportation cannot be completed.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_complete_transportation));
        assertEquals("Työmaan kuljetuksia ei voi merkitä valmiiksi, koska työmaan tuotteita on vielä kuormassa.",
                message(latestDialog()));
        assertEquals(Arrays.asList("0"), WorkDataSupport.appRows("SELECT COALESCE(TransportDone, 0) FROM transportations"));
    }

    @Test
    public void storagesAtATappedSpotAreListedAndATickedOneIsMarkedTransported() throws Exception {
        // a truck without an active worksite on the map screen; storage 1 is a point on the map
        String tables = TABLES.substring(0, TABLES.length() - 1) + ",\"worksite_geometries\":[{\"id\":\"g-1\",\"pvt\":\"1001/1\","
                + "\"tunnus\":\"1001\",\"luokka\":\"1\",\"vkoodi\":\"1\",\"wkb_geometry\":{\"type\":\"Point\",\"coordinates\":[385000,6672000]}}]}";
        AppTestSupport.startBackend(MapScreenStart.seed("", ",\"tables\":" + tables).replace("\"machine_type\":1", "\"machine_type\":55"));
        MapScreenStart.signIn();
        ForestSync.officeUpload("{\"lohkos\":[" + LOHKO + "]}"); // the first journal completes the initial sync
        ForestSync.sync();
        MainActivity main = MapScreenStart.open(new Intent());
        // the dialog's storage query, run once the dialog shows (as a pool thread takes longer than that)
        java.util.List<Runnable> background = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(background::add);

        // StorageMarkerManager's broadcast for a tapped storage icon
        Intent tap = new Intent("broadcast_storage_icon_tapped").putExtra("pvt", "1001/1").putExtra("vkoodi", "1");
        LocalBroadcastManager.getInstance(main).sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        StorageAtLocationDialog dialog = (StorageAtLocationDialog) main.getSupportFragmentManager()
                .findFragmentByTag(StorageAtLocationDialog.class.getSimpleName());
        ListView list = dialog.getDialog().findViewById(R.id.storage_preview_list);
        assertEquals(2, list.getAdapter().getCount()); // the worksite and its storage
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("20.0", ((TextView) row.findViewById(R.id.volume)).getText().toString());

        row.findViewById(R.id.storage_amount_complete_layout).performClick();
        Button save = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1|updated"), WorkDataSupport.appRows("SELECT TransportDone, local_change FROM transportations"));

        // The row opens the truck loading, which now refuses a load of the transported product.
        list.performItemClick(row, 1, 1);
        StorageTransportationActivity loading = Robolectric.buildActivity(StorageTransportationActivity.class,
                ForestSync.started(StorageTransportationActivity.class)).setup().get();
        enter(loading, 0, 0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kuormasuoritetta ei voi tehdä. Tuotteen kuljetus on merkitty valmiiksi.", info(loading, "dialog_info"));
        assertEquals(0, loading.storageData.getAdjustment(0, 0).signum());
    }
}
