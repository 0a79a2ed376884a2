/*
 * Exercises truck loading from the storages of transportation E1 on worksite "1001/1". open() logs
 * in a truck with the given tables and builds the loading screen. enter() taps a grid cell and,
 * when the index is not negative, a scale button. info(), latestDialog() and message() read the
 * screen's messages. The tests cover a load split over two trailer slots with a counted final
 * mass, and loads refused or confirmed under a ban. They also cover marking a product transported
 * from the map's storage dialog, and a product added for transport that waits for its row number.
 */
package fi.dorvolix.silvalogis.storages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A truck (machine type 55) loads from the storages of a released transportation. */
@RunWith(RobolectricTestRunner.class)
public class StorageTransportationActivityTest {

    /**
     * The worksite row is kept apart so TABLES can embed it.
     */
    static final String LOHKO = "{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\",\"MyyNimi1\":\"Maija\",\"PValmis\":false}";
    /** One product (K1/T1): 20 on storage 1 (row 1, released to resource 77 for transport as E1) and 5 on storage 2. */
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

    /**
     * MapScreenStart is reset as well as ForestSync, because one test signs in through the map
     * screen instead of ForestSync.start.
     */
    @After
    public void tearDown() throws Exception {
        MapScreenStart.reset();
        ForestSync.stop();
    }

    /**
     * Every test except the map-tap one opens the screen this way, with machine type 55.
     */
    StorageTransportationActivity open(String tables) throws Exception {
        ForestSync.start(ForestSync.seed(55, tables));
        // the drawer's "Storages" row for a truck, with the worksite active
        StorageTransportationActivity.launch2(ForestSync.host(), "1001/1", null);
        // started() skips other started activities, such as a map screen opened after login, and
        // returns the intent for the loading screen.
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
        // A negative index taps only the cell. This is used to pick another storage without
        // changing any amount.
        if (scaleButton >= 0) {
            ((LinearLayout) activity.findViewById(R.id.scale_layout)).getChildAt(scaleButton).performClick();
        }
    }

    @Test
    public void loadFromAStorageGoesOntoTheTrailerAndWaitsForTheSync() throws Exception {
        StorageTransportationActivity activity = open(TABLES);
        // The front trailer's first slot is the slot filled here, before any slot button is
        // tapped.
        enter(activity, 0, 0, 5); // +10 onto the front trailer's first slot
        activity.findViewById(R.id.truck_load_p2_b1).performClick(); // the rear trailer's first slot
        // Storage 1 holds 20 and 10 are already on the front slot, so "all" puts the remaining 10
        // on the rear slot; the -1 then leaves 9.
        enter(activity, 0, 0, 6); // all: what the storage still holds
        enter(activity, 0, 0, 2); // -1
        TextView front = activity.findViewById(R.id.truck_load_value_p1_b1);
        TextView rear = activity.findViewById(R.id.truck_load_value_p2_b1);
        // Front 10 and rear 9 give the expected "10 9".
        assertEquals("10 9", front.getText() + " " + rear.getText());
        // the mass left in the storage, as the driver counts it: none of the 1 the books give
        activity.findViewById(R.id.final_mass_checkbox).performClick();
        ((LinearLayout) activity.findViewById(R.id.scale_layout)).getChildAt(3).performClick();
        // Once the final-mass checkbox is ticked, the title names the mass left in the storage.
        assertEquals("Varastoon jää", ((TextView) activity.findViewById(R.id.final_mass_title)).getText().toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();

        // One receipt holds the whole load, 10 + 9 = 19.0. It records departure storage 1 and
        // transportation E1.
        assertEquals(Arrays.asList("created|E1|1001/1|1|77|K1|T1|1|1|19.0"), WorkDataSupport.appRows("SELECT local_change, KuljetusEraId,"
                + " PVT, Rivi, ResourceId, TSop, TKoodi, HTapa, DepartureStorage, Amount FROM transport_receipts"));
        // There is one bundle per trailer slot, both with bundle number 1: position 1 holds 10.0
        // and position 2 holds 9.0.
        assertEquals(Arrays.asList("created|1|1|10.0", "created|2|1|9.0"), WorkDataSupport.appRows(
                "SELECT local_change, BundlePosition, BundleNumber, Amount FROM transport_bundles ORDER BY BundlePosition"));
        // sa-1's storage amount drops by the 19 loaded: 20 - 19 = 1.0.
        assertEquals(Arrays.asList("1.0"), WorkDataSupport.appRows("SELECT VarastollaM3 FROM storage_amounts WHERE id = 'sa-1'"));
        // the 1 not found goes to the other storage
        assertEquals(Arrays.asList("1|-1.0", "2|1.0"), WorkDataSupport.appRows(
                "SELECT Varasto, Amount FROM forwarding_receipts ORDER BY Varasto"));
        // the saved load stays on the trailer
        assertEquals("10 9", front.getText() + " " + rear.getText());

        // Without a valid subscription the journal carries deletions only: the load stays here.
        ForestSync.sync();
        // The sync leaves the receipt marked 'created', with no sync status.
        assertEquals(Arrays.asList("created|null"), WorkDataSupport.appRows("SELECT local_change, sync_status FROM transport_receipts"));
        assertEquals(Arrays.asList(), ForestSync.server("SELECT id FROM transport_receipts"));
    }

    /** The text of the screen's "dialog_info" message, which is then closed with its button. */
    static String info(FragmentActivity activity) {
        // Idling first lets the dialog the last tap or save posted be shown before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = Dialogs.shown(activity, "dialog_info");
        // The text comes from the fragment's "dialog_text" argument, not from the dialog's views.
        String text = activity.getSupportFragmentManager().findFragmentByTag("dialog_info").getArguments().getString("dialog_text");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the dismissal be processed before the test taps anything else.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** The latest plain dialog the screen built (transport bans, messages). */
    static AlertDialog latestDialog() {
        // The cast assumes the last dialog shown was an android.support.v7 AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        // Reads the standard message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The seed changes put storage 1 under a transport ban and add sa-3 (row 3, 4 in storage on
     * storage 1). Row 3 has no transportation, so it is not released.
     */
    @Test
    public void loadIsRefusedUnreleasedFromTwoStoragesOrWithAnUnacceptedDifferenceAndConfirmedUnderABan() throws Exception {
        // storage 1 under a transport ban; another product on it (row 3) not released for transport
        StorageTransportationActivity activity = open(TABLES.replace("\"VSeli\":\"Tienvarsi\"", "\"VSeli\":\"Tienvarsi\",\"KuljetusKielto\":true")
                .replace("\"storage_amounts\":[", "\"storage_amounts\":[{\"id\":\"sa-3\",\"PVT\":\"1001/1\",\"Rivi\":\"3\",\"TSop\":\"K1\","
                        + "\"TKoodi\":\"T1\",\"Varasto\":\"1\",\"HTapa\":\"2\",\"VarastollaM3\":4},"));
        // Only the released product and the total show until show-all is chosen. After it, column
        // 1 is the unreleased row 3 product.
        assertEquals(2, activity.storageData.getRowCount()); // the released product and the total
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_show_all_products));
        enter(activity, 0, 1, 5);
        // Loading the unreleased product is refused with an info message.
        assertEquals("Kuormasuoritetta ei voi tehdä. Tuotetta ei ole vapautettu kuljetukseen.", info(activity));

        enter(activity, 0, 0, 5);
        enter(activity, 0, 0, 5);
        enter(activity, 0, 0, 5); // 30 loaded from 20 + 5 in the storages
        // With the load begun from storage 1, tapping storage 2's cell is refused.
        enter(activity, 1, 0, -1);
        assertEquals("Suorite voidaan tehdä vain yhdestä varastosta kerrallaan. Tallenna tai peruuta meneillä oleva suorite.",
                info(activity));
        // 20 + 5 in the storages minus 30 loaded gives the difference of -5 shown in the checkbox.
        assertEquals("Määräero", ((TextView) activity.findViewById(R.id.final_mass_title)).getText().toString());
        assertEquals("-5 " + activity.getString(R.string.m3code),
                ((TextView) activity.findViewById(R.id.final_mass_checkbox)).getText().toString());

        // The save is refused while the difference is not accepted.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        assertEquals("Työmaalle on syntymässä määräero. Määräero on merkittävä hyväksytyksi ennen tallentamista.",
                info(activity));

        // The difference accepted, the storage's transport ban still asks first.
        activity.findViewById(R.id.final_mass_checkbox).performClick();
        // Ticking the checkbox accepts the difference; this save then stops at the ban
        // confirmation.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ban = latestDialog();
        assertEquals("Seuraavat kuljetuskiellot ovat voimassa. Haluatko varmasti tehdä kuormasuoritteen?\n\n"
                + " - varasto on kuljetuskiellossa", message(ban));
        // Nothing is written before the ban is confirmed.
        assertEquals(Arrays.asList(), WorkDataSupport.appRows("SELECT id FROM transport_receipts"));
        ban.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The other storage goes onto the load, the rest stays as the difference on this one.
        assertEquals(Arrays.asList("30.0"), WorkDataSupport.appRows("SELECT Amount FROM transport_receipts"));
        // Storage 2's 5 is moved to storage 1 (+5 on 1, -5 on 2), so the 30 loaded come from 25 on
        // storage 1.
        assertEquals(Arrays.asList("1|5.0", "2|-5.0"), WorkDataSupport.appRows(
                "SELECT Varasto, Amount FROM forwarding_receipts ORDER BY Varasto"));
        // Storage 1 is left at 20 + 5 - 30 = -5, and storage 2 at zero.
        assertEquals("-5", activity.storageData.getAmount(0, 0).stripTrailingZeros().toPlainString());
        assertEquals(0, activity.storageData.getAmount(1, 0).signum());

        // Products still in the load: the transportation cannot be completed.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_complete_transportation));
        // Completing is refused because the saved load is still on the trailer.
        assertEquals("Työmaan kuljetuksia ei voi merkitä valmiiksi, koska työmaan tuotteita on vielä kuormassa.",
                message(latestDialog()));
        // COALESCE reads a TransportDone with no value as 0, so the check shows it was never set.
        assertEquals(Arrays.asList("0"), WorkDataSupport.appRows("SELECT COALESCE(TransportDone, 0) FROM transportations"));
    }

    @Test
    public void storagesAtATappedSpotAreListedAndATickedOneIsMarkedTransported() throws Exception {
        // a truck without an active worksite on the map screen; storage 1 is a point on the map
        String tables = TABLES.substring(0, TABLES.length() - 1) + ",\"worksite_geometries\":[{\"id\":\"g-1\",\"pvt\":\"1001/1\","
                + "\"tunnus\":\"1001\",\"luokka\":\"1\",\"vkoodi\":\"1\",\"wkb_geometry\":{\"type\":\"Point\",\"coordinates\":[385000,6672000]}}]}";
        // The replace works only if MapScreenStart's seed contains "machine_type":1 exactly;
        // without it the user would not become a truck.
        AppTestSupport.startBackend(MapScreenStart.seed("", ",\"tables\":" + tables).replace("\"machine_type\":1", "\"machine_type\":55"));
        MapScreenStart.signIn();
        MainActivity main = MapScreenStart.open(new Intent());
        // the dialog's storage query, run once the dialog shows (as a pool thread takes longer than that)
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is collected into the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        // StorageMarkerManager's broadcast for a tapped storage icon
        Intent tap = new Intent("broadcast_storage_icon_tapped").putExtra("pvt", "1001/1").putExtra("vkoodi", "1");
        // The same broadcast MainActivity receives when a storage icon is tapped, for storage "1"
        // on "1001/1".
        LocalBroadcastManager.getInstance(main).sendBroadcast(tap);
        shadowOf(Looper.getMainLooper()).idle();
        // Tasks run in the order they were queued. Tasks queued while the list is drained are run
        // too, since the loop checks the list on each pass.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found under its class's simple name as its fragment tag.
        StorageAtLocationDialog dialog = (StorageAtLocationDialog) main.getSupportFragmentManager()
                .findFragmentByTag(StorageAtLocationDialog.class.getSimpleName());
        ListView list = dialog.getDialog().findViewById(R.id.storage_preview_list);
        assertEquals(2, list.getAdapter().getCount()); // the worksite and its storage
        // Position 1 is the storage row. Its volume of 20.0 matches sa-1, storage 1's only amount
        // row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("20.0", ((TextView) row.findViewById(R.id.volume)).getText().toString());

        row.findViewById(R.id.storage_amount_complete_layout).performClick();
        Button save = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        // Ticking the complete layout makes the neutral save button visible.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving sets TransportDone to 1 and marks the transportation 'updated'.
        assertEquals(Arrays.asList("1|updated"), WorkDataSupport.appRows("SELECT TransportDone, local_change FROM transportations"));

        // The row opens the truck loading, which now refuses a load of the transported product.
        list.performItemClick(row, 1, 1);
        // Clicking the storage row launched the loading screen, which started() picks up.
        StorageTransportationActivity loading = Robolectric.buildActivity(StorageTransportationActivity.class,
                ForestSync.started(StorageTransportationActivity.class)).setup().get();
        enter(loading, 0, 0, 5);
        assertEquals("Kuormasuoritetta ei voi tehdä. Tuotteen kuljetus on merkitty valmiiksi.", info(loading));
        // The refused tap leaves the cell's adjustment at zero.
        assertEquals(0, loading.storageData.getAdjustment(0, 0).signum());
    }

    @Test
    public void productAddedForTransportWaitsForItsRowNumberAndGetsATransportation() throws Exception {
        StorageTransportationActivity loading = open(TABLES);
        loading.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_add_product));
        AddProductActivity add = Robolectric.buildActivity(AddProductActivity.class,
                ForestSync.started(AddProductActivity.class)).setup().get();
        // Idling lets the add-product screen finish the work it posted at setup before it is
        // saved.
        shadowOf(Looper.getMainLooper()).idle();
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_save_product));
        // Runs the services the save queued.
        AppTestSupport.runServices();
        List<String> created = WorkDataSupport.appRows("SELECT id, PVT, TSop, TKoodi, Varasto, HTapa, Rivi FROM storage_amounts"
                + " WHERE local_change = 'created'");
        assertEquals(1, created.size());
        // The new row has a generated id, so only its tail is compared. Rivi is -1 because no row
        // number has been given yet.
        assertTrue(created.get(0), created.get(0).endsWith("|1001/1|K1|T1|1|0|-1"));

        // Polling: the journal holds the row back without a valid subscription, so no row number comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second of polling, the screen still shows its fetching text and stays open.
        assertEquals("Haetaan palvelimelta...", ((TextView) add.findViewById(R.id.add_product_progress_info_text)).getText().toString());
        assertFalse(add.isFinishing());

        // Past that lock: the row reaches the stand-in, which numbers it; the next sync brings the number.
        String id = created.get(0).split("\\|")[0];
        // The row is uploaded with the id the app generated (split on "\\|" because | is a regex
        // character) and local_change 'created'.
        ForestSync.officeUpload("{\"storage_amounts\":[{\"id\":\"" + id + "\",\"PVT\":\"1001/1\","
                + "\"TSop\":\"K1\",\"TKoodi\":\"T1\",\"Varasto\":\"1\",\"HTapa\":\"0\",\"local_change\":\"created\"}]}");
        ForestSync.sync();
        // The server gives the row the number 3.
        assertEquals(Arrays.asList("3"), ForestSync.server("SELECT Rivi FROM storage_amounts WHERE id = ?", id));
        // Another second of polling lets the screen pick up the number from the sync.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A transportation is created for row 3, for resource 77 and published. E1 is excluded
        // from the query.
        assertEquals(Arrays.asList("1001/1|3|77|1|created"), WorkDataSupport.appRows(
                "SELECT PVT, Rivi, ResourceId, Published, local_change FROM transportations WHERE id != 'E1'"));
        // With the number received, the add-product screen closes.
        assertTrue(add.isFinishing());
    }
}
