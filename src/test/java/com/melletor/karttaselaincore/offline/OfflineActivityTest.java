/*
 * Tests OfflineActivity when no subscription is granted. The login button shows, a row tap adds
 * the lock dialog (tag "l") and records no preview, and add does not enter area creation. The
 * second test calls the activity's dialog callbacks directly to reach pause, continue, cancel and
 * delete, and then renames and deletes a ready map through edit mode, which has no lock. Before
 * each test layerList stores the seed's settings so the activity has a layer list to work with.
 * The dialog and view lookups at the end are shared helpers.
 */
package com.melletor.karttaselaincore.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.offlinemaps.MapStore;
import com.melletor.karttaselaincore.database.offlinemaps.OfflineMapEntry;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Manage offline maps. No subscription is granted: the lock shows, and what lies behind it is
 * begun past the check.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineActivityTest {

    /**
     * Application context, set in layerList before each test.
     */
    private Context context;

    /** The layer list the settings sync would have stored (the seed's settings, as the app applies them). */
    @Before
    public void layerList() {
        // Parses the MapScreenStart seed, takes its "settings" object and hands it to
        // applyServerSettings as a JSON string.
        context = org.robolectric.RuntimeEnvironment.getApplication();
        String seed = MapScreenStart.seed("", "");
        CorePreferences.applyServerSettings(context,
                com.google.gson.JsonParser.parseString(seed).getAsJsonObject().get("settings").toString());
    }

    /**
     * Resets the app's stored state and the MapScreenStart statics after each test.
     */
    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
        MapScreenStart.reset();
    }

    /**
     * Builds an entry on "maastokartta" with no overlays, the given status, version 1 and a small
     * box from 61.49 to 61.51 N and 23.74 to 23.78 E. A random UUID keeps ids apart within a test.
     * The entry is not stored; callers insert it.
     */
    private static OfflineMapEntry area(String name, String status) {
        OfflineMapEntry e = new OfflineMapEntry();
        e.id = java.util.UUID.randomUUID().toString();
        e.name = name;
        e.mapId = "maastokartta";
        e.mapOverlayIds = new ArrayList<>();
        e.status = status;
        e.version = 1;
        e.createdTimestamp = System.currentTimeMillis();
        e.latSouthWest = 61.49;
        e.lonSouthWest = 23.74;
        e.latNorthWest = 61.51;
        e.lonNorthWest = 23.74;
        e.latNorthEast = 61.51;
        e.lonNorthEast = 23.78;
        e.latSouthEast = 61.49;
        e.lonSouthEast = 23.78;
        return e;
    }

    private static void clickButton(Dialog dialog, int which) {
        // A dialog may be either the support or the framework AlertDialog, and each class has its
        // own getButton, so the cast has to match the real type.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idles the main looper so whatever the click posted has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing fragment fails with the tag in the message instead of a NullPointerException from
     * getDialog.
     */
    private static Dialog dialogOf(FragmentManager fm, String tag) {
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        assertNotNull("dialog " + tag, fragment);
        return fragment.getDialog();
    }

    @Test
    public void offlineMapsAreLockedWithoutASubscription() {
        MapStore.getInstance(context).insertOfflineMap(area("Kotimetsä", "ready"));
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // The login button shows because no subscription is granted.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());

        ListView list = activity.findViewById(R.id.offline_list);
        // A tap on position 0 with no view is enough for the list's click listener.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The lock dialog was added, and no preview area was recorded in CorePreferences.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("l"));
        assertNull(CorePreferences.getOfflineMapPreview(activity));

        shadowOf(activity).clickMenuItem(R.id.add_offline_map);
        shadowOf(Looper.getMainLooper()).idle();
        // Add is stopped by the lock as well: creation mode stays off and the activity stays open.
        assertFalse(CorePreferences.isCreatingOfflineMap(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseContinueCancelRenameAndDeleteBehindTheLock() throws Exception {
        OfflineMapEntry first = area("Ensimmäinen", "downloading");
        OfflineMapEntry second = area("Toinen", "paused");
        OfflineMapEntry third = area("Kolmas", "ready");
        MapStore store = MapStore.getInstance(context);
        // The entries are inserted in reverse order, so the list position of "third" is looked up
        // by id further down.
        store.insertOfflineMap(third);
        store.insertOfflineMap(second);
        store.insertOfflineMap(first);
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // Runs the services the activity may have started on open, before the dialog callbacks are
        // driven.
        AppTestSupport.runServices();

        // the dialog answers a row tap leads to when the lock lets it through
        activity.onPositiveClick("dialog_cancel_pause_download", first.id, null);
        assertEquals("paused", store.getOfflineMap(first.id).status);
        activity.onPositiveClick("dialog_continue_download", first.id, null);
        assertEquals("downloading", store.getOfflineMap(first.id).status);
        AppTestSupport.runServices();
        // Continuing sets "downloading", and the download service then stops at the quota check
        // with "no_valid_quota".
        assertEquals("no_valid_quota", store.getOfflineMap(first.id).status);

        // The neutral answer of the continue dialog marks the entry "pending_delete"; the service
        // run after it removes the row.
        activity.onNeutralClick("dialog_continue_download", second.id, null);
        assertEquals("pending_delete", store.getOfflineMap(second.id).status);
        AppTestSupport.runServices();
        assertNull(store.getOfflineMap(second.id));

        // edit mode: rename the ready map, then delete it (no lock on these)
        ListView list = activity.findViewById(R.id.offline_list);
        // Stays -1 if the ready map is not in the adapter.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (third.id.equals(((OfflineMapEntry) list.getAdapter().getItem(i)).id)) {
                row = i;
            }
        }
        // A long click enters edit mode with this row selected, and the menu items act on that
        // selection.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(activity).clickMenuItem(R.id.rename_offline_map);
        // The rename dialog is the latest one shown; its input is found by walking the window's
        // view tree.
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText input = findEditText(rename.getWindow().getDecorView());
        input.setText("Kotimetsä 2026");
        clickButton(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Kotimetsä 2026", store.getOfflineMap(third.id).name);

        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(activity).clickMenuItem(R.id.delete_items);
        // Delete asks for confirmation in a KarttaselainCoreDialogActivity that is started by
        // Intent. The host is built from that Intent, and the positive button of its
        // "delete_confirm_dialog" is pressed.
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity host = Robolectric.buildActivity(
                com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity.class, confirm).setup().get();
        clickButton(dialogOf(host.getSupportFragmentManager(), "delete_confirm_dialog"), DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.runServices();
        assertNull(store.getOfflineMap(third.id));
        // Only the first entry remains, since the second and third were deleted.
        assertEquals(1, store.getOfflineMaps(null, null).size());
    }

    /**
     * Depth-first search returning the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
