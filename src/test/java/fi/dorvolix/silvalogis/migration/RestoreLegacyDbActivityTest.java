/*
 * Walks a later restore of the legacy data. After sign-in a legacy database is written and the map
 * screen starts. The annotations list is opened, and choosing its restore_legacy item finishes the
 * list. Delivering the list's result to the main activity makes it start RestoreLegacyDbActivity.
 * In that activity, one button press runs the export and a second runs the import. Two annotations
 * then exist, and leaving with back marks the migration restored.
 */
package fi.dorvolix.silvalogis.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import com.melletor.karttaselaincore.annotations.AnnotationsListActivity;
import com.melletor.karttaselaincore.annotations.MapScreen;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.map.MapManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Restoring the legacy places and routes later, from the annotations list's menu. */
@RunWith(RobolectricTestRunner.class)
public class RestoreLegacyDbActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        LegacyData.forgetCaches();
    }

    @Test
    public void restoreFromTheAnnotationsMenuImportsTheLegacyData() throws Exception {
        // The legacy database is written into the signed-in context before the map screen starts.
        Context context = MapScreen.signIn();
        LegacyData.writeDatabase(context);
        MainActivity main = MapScreen.start();

        MapManager.openAnnotations(main, true);
        // The intent taken here builds the list, and the same intent is used later to deliver the
        // list's result back to main.
        Intent open = shadowOf(main).getNextStartedActivity();
        AnnotationsListActivity list = Robolectric.buildActivity(AnnotationsListActivity.class, open).setup().get();
        MapScreen.settle();
        shadowOf(list).clickMenuItem(com.melletor.karttaselaincore.R.id.restore_legacy);
        // Choosing restore_legacy finishes the list. Its result code is then delivered to main by
        // hand, with no data.
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(open, shadowOf(list).getResultCode(), null);
        // Nothing has been migrated yet, so the status is still null.
        assertEquals(null, AppPreferences.getMigrationStatus(main));
        Intent restore = shadowOf(main).getNextStartedActivity();
        assertEquals(RestoreLegacyDbActivity.class.getName(), restore.getComponent().getClassName());

        RestoreLegacyDbActivity activity = Robolectric.buildActivity(RestoreLegacyDbActivity.class, restore).setup().get();
        // The same button is pressed twice: the first press runs the export up to
        // export_completed, and the second runs the import.
        activity.findViewById(R.id.welcomeMigrateButton).performClick();
        AppTestSupport.runServices();
        assertEquals("export_completed", AppPreferences.getMigrationStatus(activity));
        activity.findViewById(R.id.welcomeMigrateButton).performClick();
        AppTestSupport.runServices();
        // the map screen below holds a layout pass: its frame lets the import's broadcast through
        MapScreen.settle();
        assertEquals("import_completed", AppPreferences.getMigrationStatus(activity));
        // The legacy database's one place and one route give the two annotations.
        assertEquals(2, SyncDatabase2.getInstance(activity).queryAnnotations(null, null, null).size());

        // Pressing back after the import sets the status to restored and finishes the activity.
        activity.onBackPressed();
        assertEquals("restored", AppPreferences.getMigrationStatus(activity));
        assertTrue(activity.isFinishing());
    }
}
