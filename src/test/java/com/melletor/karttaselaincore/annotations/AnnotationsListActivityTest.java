/*
 * Drives AnnotationsListActivity under Robolectric, covering several flows. These are browsing by
 * keyword; selecting, hiding and deleting places on the "all" page; the locked account sync; the
 * upload-limit notice above 5000 unsent places; isolation between users after a logout that kept
 * the data; and the legacy restore offered before the first sync. Places come from the
 * ImportExportActivityTest helpers and the map screen from MapScreen, and marker checks confirm
 * that list actions reach the map. Because the pager keeps several list fragments, shownList picks
 * the one whose user-visible hint is set. Tear-down also forgets MainActivity's statics.
 */
package com.melletor.karttaselaincore.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.LoginActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import jsqlite.Database;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The annotations list the map screen opens (MapManager.openAnnotations). */
@RunWith(RobolectricTestRunner.class)
public class AnnotationsListActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        // Without this, static state from MainActivity would leak into the next test.
        MainActivityTest.forgetStatics();
    }

    /**
     * Several AnnotationListFragment pages may exist at once; only the one with a created view and
     * its user-visible hint set counts as shown. If none qualifies, the error names the pager's
     * current page index.
     */
    private static ListView shownList(AnnotationsListActivity list) {
        ViewPager pager = list.findViewById(R.id.pager);
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof AnnotationListFragment && f.getView() != null && f.getUserVisibleHint()) {
                return f.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no list on page " + pager.getCurrentItem());
    }

    /**
     * Matches rows by the annotation's notes field and returns the first match, so two places with
     * the same notes resolve to the lower position.
     */
    private static int row(ListView listView, String name) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (name.equals(((AnnotationAdapter) listView.getAdapter()).getAnnotation(i).notes)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void browseFilterHideDeleteAndTheSyncLock() throws Exception {
        Context context = MapScreen.signIn();
        // Kota has the keyword marja and Laavu has none, which gives the keywords page its two
        // rows.
        SyncItem kota = ImportExportActivityTest.place(context, "Kota", "[\"marja\"]", 64.5, 25.5);
        SyncItem laavu = ImportExportActivityTest.place(context, "Laavu", null, 64.6, 25.6);
        // Laavu is marked as shown before the map screen starts, so its marker is present from the
        // start.
        CorePreferences.setAnnotationShown(context, laavu.id, true);
        MainActivity main = MapScreen.start();

        MapManager.openAnnotations(main, false);
        // Robolectric records the started intent instead of launching it, so the list activity is
        // built from that intent.
        Intent open = shadowOf(main).getNextStartedActivity();
        AnnotationsListActivity list = Robolectric.buildActivity(AnnotationsListActivity.class, open).setup().get();
        MapScreen.settle();

        // the keywords page first ("" = without keywords, then "marja"); a row opens the list filtered by it
        ListView keywords = null;
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (f instanceof KeywordListFragment) {
                keywords = f.getView().findViewById(android.R.id.list);
            }
        }
        // Position 1 is marja, after the row at position 0 for places without keywords.
        keywords.performItemClick(null, 1, 1);
        Intent filtered = shadowOf(list).getNextStartedActivity();
        assertEquals("marja", filtered.getStringExtra("keyword_filter"));

        // the "all" page: tapping a row selects its marker, which the map then draws
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        MapScreen.settle();
        ListView all = shownList(list);
        // Both places are listed on the "all" page.
        assertEquals(2, all.getAdapter().getCount());
        // A plain tap both selects the marker and adds the place to the shown ids.
        all.performItemClick(null, row(all, "Kota"), 0);
        assertEquals(kota.id, CorePreferences.getSelectedMarkerId(list));
        assertTrue(CorePreferences.getShownAnnotationIds(list).contains(kota.id));
        MapScreen.settle();
        assertNotNull(MapScreen.marker(main, "Kota"));

        // edit mode: hide the selected one from the map
        assertNotNull(MapScreen.marker(main, "Laavu"));
        // A long click enters edit mode with Laavu selected; the menu item then hides that
        // selection.
        all.getOnItemLongClickListener().onItemLongClick(all, null, row(all, "Laavu"), 0);
        shadowOf(list).clickMenuItem(R.id.hide_all_items);
        assertFalse(CorePreferences.getShownAnnotationIds(list).contains(laavu.id));
        MapScreen.settle();
        assertNull(MapScreen.marker(main, "Laavu"));
        // Hiding one place leaves the other's marker in place.
        assertNotNull(MapScreen.marker(main, "Kota"));

        // edit mode: delete after confirmation
        all = shownList(list);
        // Edit mode again, this time with Kota selected, for deletion.
        all.getOnItemLongClickListener().onItemLongClick(all, null, row(all, "Kota"), 0);
        shadowOf(list).clickMenuItem(R.id.delete_items);
        // Delete asks for confirmation through a dialog activity; the positive click is given the
        // tag carried in the intent.
        Intent confirm = shadowOf(list).getNextStartedActivity();
        KarttaselainCoreDialogActivity dialog = Robolectric.buildActivity(KarttaselainCoreDialogActivity.class, confirm).setup().get();
        dialog.onPositiveClick(confirm.getStringExtra("extra_tag"), null, null);
        MapScreen.settle();
        assertNull(SyncDatabase2.getInstance(list).getAnnotation(kota.id, false));
        // Only the confirmed place is deleted; the hidden one remains.
        assertNotNull(SyncDatabase2.getInstance(list).getAnnotation(laavu.id, false));

        // no subscription: syncing annotations to the account stays locked
        View sync = list.findViewById(R.id.syncAnnotationsToAccountButton);
        assertEquals(View.VISIBLE, sync.getVisibility());
        sync.performClick();
        MapScreen.settle();
        // Without a subscription, clicking the sync button shows the fragment tagged "l".
        assertNotNull(list.getSupportFragmentManager().findFragmentByTag("l"));
    }

    /** Over 5000 unsent places: the list shows the upload limit text, whose tap opens the limit dialog; a few show none. */
    @Test
    public void overFiveThousandUnsentPlacesShowTheUploadLimit() throws Exception {
        Context context = MapScreen.signIn();
        // Three places are far below the limit, so no notice is shown.
        for (int i = 0; i < 3; i++) {
            ImportExportActivityTest.place(context, "Kota", null, 64.5, 25.5);
        }
        TextView info = Robolectric.buildActivity(AnnotationsListActivity.class).setup().get()
                .findViewById(R.id.annotationsInfoText);
        assertEquals(View.GONE, info.getVisibility());

        Database db = SyncDatabase2.getInstance(context).getDatabase();
        // The loop runs for i from 3 to 5000, adding 4998 places to the first 3 for 5001 in all,
        // one above the 5000 limit; a single transaction keeps the inserts together.
        db.exec("BEGIN", null);
        for (int i = 3; i < 5001; i++) {
            ImportExportActivityTest.place(context, "Kota", null, 64.5, 25.5);
        }
        db.exec("COMMIT", null);
        // A new activity is built so the places are counted afresh at setup.
        AnnotationsListActivity list = Robolectric.buildActivity(AnnotationsListActivity.class).setup().get();
        info = list.findViewById(R.id.annotationsInfoText);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(list.getString(R.string.annotation_sync_error_warning_title), info.getText().toString());
        info.performClick();
        // Idling the main looper lets the pending dialog transaction run.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog text is the limit string formatted with 5000.
        assertEquals(String.format(list.getString(R.string.annotation_limit_exceeded_info), 5000), list
                .getSupportFragmentManager().findFragmentByTag("dialog_info").getArguments().getString("dialog_text"));
    }

    /** Another user signing in after a logout that kept the data lists none of the previous user's places. */
    @Test
    public void anotherUserSigningInAfterALogoutKeepingTheDataListsOnlyTheirOwnPlaces() throws Exception {
        // A second user is put at the head of the seed's users array by string replacement.
        AppTestSupport.startBackend(MainActivityTest.SEED.replace("\"users\":[", "\"users\":[{\"username\":\"metsuri\","
                + "\"password\":\"salasana2\",\"org_user_id\":\"u-8\",\"organization_id\":\"o-1\",\"resource_id\":78,"
                + "\"machine_type\":1,\"certification_number\":\"8\"},"));
        MainActivityTest.logIn();
        Context context = RuntimeEnvironment.getApplication();
        // This place belongs to the first user and is stored before the logout.
        ImportExportActivityTest.place(context, "Kota", null, 64.5, 25.5);
        // without a refresh token the map screen logs out keeping the data
        CorePreferences.setRefreshToken(context, null);
        // Only create is run; the test relies on the logout having happened by then.
        Robolectric.buildActivity(MainActivity.class).create();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("metsuri");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("salasana2");
        login.findViewById(R.id.loginButton).performClick();
        // The services are run so the sign-in completes before the list is built.
        AppTestSupport.runServices();
        AnnotationsListActivity list = Robolectric.buildActivity(AnnotationsListActivity.class).setup().get();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        MapScreen.settle();
        // None of the previous user's places are listed for the new user.
        assertEquals(0, shownList(list).getAdapter().getCount());

        // A place created now belongs to the signed-in user, so it is listed.
        ImportExportActivityTest.place(context, "Laavu", null, 64.6, 25.6);
        // A new list activity is built so it reads the data again.
        list = Robolectric.buildActivity(AnnotationsListActivity.class).setup().get();
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(1);
        MapScreen.settle();
        assertEquals(1, shownList(list).getAdapter().getCount());
        row(shownList(list), "Laavu");
    }

    @Test
    public void beforeTheFirstSyncTheListOpensAndOffersTheLegacyRestore() throws Exception {
        AppTestSupport.startBackend(MainActivityTest.SEED);
        MainActivityTest.readyToStart();
        MainActivity main = MapScreen.start();

        // Opened with true here, where the first test passes false.
        MapManager.openAnnotations(main, true);
        AnnotationsListActivity list = Robolectric.buildActivity(AnnotationsListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MapScreen.settle();
        // The restore item finishes the list with result code 1 for the caller to act on.
        shadowOf(list).clickMenuItem(R.id.restore_legacy);
        assertEquals(1, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());
    }
}
