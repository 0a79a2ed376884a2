/*
 * Exercises the welcome screen that moves a user over from the legacy app: the skip button, the
 * permission request and the two-step migrate button. The first migrate click exports legacy
 * places and routes to a backup GPX file, and the second imports that file as annotations. The
 * migration status moves through export_ongoing, export_completed and import_completed, then to
 * restored, or to completed when there was nothing to migrate. Each step's background work happens
 * only when AppTestSupport.runServices is called. Teardown clears backend, app, legacy caches and
 * MainActivityTest statics so legacy files do not leak between tests.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.migration.LegacyData;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import com.melletor.karttaselaincore.annotations.MapScreen;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        LegacyData.forgetCaches();
        MainActivityTest.forgetStatics();
    }

    /**
     * The skip button is clicked at several stages: first it leads to the permission request, and
     * after an import it ends the flow.
     */
    private static Button skipButton(WelcomeActivity activity) {
        return (Button) activity.findViewById(R.id.welcomeSkipButton);
    }

    @Test
    public void withoutLegacyDataTheButtonAsksPermissionsAndOpensTheMap() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        skipButton(activity).performClick();

        // The activity is expected to ask under request code 1, and the result below is fed back
        // under the same code.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Empty permission and result arrays mean nothing was granted, yet the test expects the
        // status to be completed and the map to open anyway.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);

        assertEquals("completed", AppPreferences.getMigrationStatus(activity));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void legacyPlacesAndRoutesAreMigratedIntoTheAnnotations() throws Exception {
        // Writing both the legacy database and the legacy preferences gives the migration three
        // items to carry over.
        Context context = MapScreen.signIn(MapScreen.SEED);
        LegacyData.writeDatabase(context);
        LegacyData.writePreferences(context, LegacyData.MARKER);

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        skipButton(activity).performClick();
        // Idling the main looper lets the work posted by the skip click run before the migrate
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Button migrate = (Button) activity.findViewById(R.id.welcomeMigrateButton);
        migrate.performClick();
        // Checked before the services run: the first click sets export_ongoing at once, and the
        // export itself only finishes at runServices.
        assertEquals("export_ongoing", AppPreferences.getMigrationStatus(activity));
        AppTestSupport.runServices();
        assertEquals("export_completed", AppPreferences.getMigrationStatus(activity));
        File backup = StorageFolders.getBackupGpxFile(activity);
        assertTrue(backup.exists());

        // The same button now imports. Afterwards the backup is moved under the imported folder
        // with its name kept, so its old path no longer exists.
        migrate.performClick();
        AppTestSupport.runServices();
        assertEquals("import_completed", AppPreferences.getMigrationStatus(activity));
        assertFalse(backup.exists());
        assertTrue(new File(StorageFolders.getImportedFolder(activity), backup.getName()).exists());

        List<SyncItem> items = SyncDatabase2.getInstance(activity).queryAnnotations(null, null, null);
        Map<String, SyncItem> byName = new HashMap<>();
        for (SyncItem item : items) {
            // Keyed by notes, so a repeated note would overwrite an entry; the count is therefore
            // checked on the list, not the map.
            byName.put(item.notes, item);
        }
        assertEquals(3, items.size());
        assertEquals(64.867417, byName.get("Kota").location.getLatitude(), 1e-6);
        assertEquals(23.75, byName.get("Laavu").location.getLongitude(), 1e-6);
        assertEquals(64.0, byName.get("Polku").location.getLatitude(), 1e-6);
        assertTrue(byName.get("Polku").isRoute());
        // The migrated place joins the shown annotation ids, while the migrated route does not.
        assertTrue(CorePreferences.getShownAnnotationIds(activity).contains(byName.get("Kota").id));
        assertFalse(CorePreferences.getShownAnnotationIds(activity).contains(byName.get("Polku").id));

        skipButton(activity).performClick();
        // After an import the skip button records restored rather than completed, then opens the
        // map screen.
        assertEquals("restored", AppPreferences.getMigrationStatus(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Signs in and migrates the legacy place from the welcome screen; its import starts the first full sync.
     * A subscriber's journal carries new places (without one, deletions only): the stand-in grants no
     * subscription, so it is set after the welcome screen's settings sync.
     */
    private static WelcomeActivity migrateBeforeTheFirstSync(boolean subscriber) throws Exception {
        AppTestSupport.startBackend(MainActivityTest.SEED);
        MainActivityTest.logIn();
        Context app = RuntimeEnvironment.getApplication();
        // Only the legacy preferences marker is written here, with no legacy database.
        LegacyData.writePreferences(app, LegacyData.MARKER);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        skipButton(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button migrate = (Button) activity.findViewById(R.id.welcomeMigrateButton);
        migrate.performClick();
        // This run completes the export; the subscription is set only afterwards, so just the
        // import's sync sees it.
        AppTestSupport.runServices();
        if (subscriber) {
            CorePreferences.putString(app, "subscription_status", "valid");
            // The expiry is stored in seconds: the current time in milliseconds divided by 1000,
            // plus 3600. For example, 1,700,000,000,000 ms stores 1700003600, one hour ahead.
            CorePreferences.putString(app, "subscription_expiration_date", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        }
        migrate.performClick();
        // This run performs the import and the full sync it starts.
        AppTestSupport.runServices();
        return activity;
    }

    @Test
    public void beforeTheFirstSyncMigratedPlacesAreStored() throws Exception {
        WelcomeActivity activity = migrateBeforeTheFirstSync(false);

        assertEquals("import_completed", AppPreferences.getMigrationStatus(activity));
        // Index 0 is read without a size check; the test expects the migrated place there.
        assertEquals("Laavu", SyncDatabase2.getInstance(activity).queryAnnotations(null, null, null).get(0).notes);
    }

    @Test
    public void theFirstSyncSendsTheMigratedPlaceAndBringsTheWorksites() throws Exception {
        WelcomeActivity activity = migrateBeforeTheFirstSync(true);

        // The backend store must hold an annotation with the migrated name, showing the sync
        // uploaded it.
        assertEquals("Laavu", SignedIn.backendQuery("store", "SELECT name FROM annotations WHERE name = ?", "Laavu"));
        // Worksite 1001 arrives from MainActivityTest.SEED through the same sync.
        assertEquals("Omistaja", SyncDatabase.getInstance(activity).getWorksite("1001").nimi1A);
        List<String> places = new ArrayList<>();
        for (SyncItem item : SyncDatabase2.getInstance(activity).queryAnnotations(null, null, null)) {
            places.add(item.notes);
        }
        // A place that exists only on the backend must arrive through the subscriber's journal;
        // the list text serves as the failure message.
        assertTrue(places.toString(), places.contains("Kivi"));
    }
}
