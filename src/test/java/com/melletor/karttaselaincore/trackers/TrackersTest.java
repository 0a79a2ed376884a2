/*
 * Drives the trackers screens through their UI against a seeded backend. openTrackers reaches
 * TrackersActivity the way the app does: it lets MapManager.openTrackers start it from a throwaway
 * activity and builds the activity from the queued intent. addTracker fills in and submits
 * TrackerCreateActivity directly and waits for it to finish. It then finds the new tracker by
 * device id on the backend and loads it from the local database. The first test walks the licence
 * lock, then add, rename and delete in that order; the second adds a tracker while the map shows a
 * worksite. tearDown resets the map screen helper and stops ForestSync.
 */
package com.melletor.karttaselaincore.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.RouteRecordingManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.stands.StandInfoActivity;
import fi.dorvolix.silvalogis.stands.StandInfoActivityTest;
import fi.dorvolix.silvalogis.storages.ForestSync;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The trackers list (lock, rename, delete); add a tracker. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    /**
     * Backend seed holding one tracker, t-1, owned by the signed-in user u-7, and one tracking
     * location row for it; TrackerRouteTest seeds the same tables.
     */
    static final String TABLES = "{\"trackers\":[{\"id\":\"t-1\",\"name\":\"Traktori\",\"user_id\":\"u-7\","
            + "\"created_timestamp\":\"1765000000000\",\"type\":\"tracker\",\"device_id\":\"356938035643809\"}],"
            + "\"tracking_locations\":[{\"id\":\"t-1\",\"location\":{\"type\":\"Point\",\"coordinates\":[24.94,60.17]},"
            + "\"speed\":3.5,\"tracking_timestamp\":1765000000000}]}";

    @After
    public void tearDown() throws Exception {
        MapScreenStart.reset();
        ForestSync.stop();
    }

    private static TrackersActivity openTrackers(Context context) {
        // The plain activity exists only to call MapManager.openTrackers. TrackersActivity is then
        // built from the intent that call queued, so whatever extras MapManager puts on it are
        // present.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        MapManager.openTrackers(from);
        Intent opened = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(TrackersActivity.class, opened).setup().get();
    }

    @Test
    public void theLockShowsThenATrackerIsAddedRenamedAndDeleted() throws Exception {
        AppTestSupport.startBackend(SignedIn.seed(1, TABLES));
        Context context = SignedIn.signIn();
        TrackersActivity activity = openTrackers(context);
        // The seeded t-1 is the list's only row at first.
        assertEquals(1, ((ListView) activity.findViewById(R.id.trackers_list)).getAdapter().getCount());

        Switch enabled = (Switch) activity.findViewById(R.id.trackersEnabledSwitch);
        // Without a licence, turning the switch on is undone once the main looper runs: the switch
        // is back off, the preference stays off, and the lock dialog is shown under tag "l".
        enabled.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(enabled.isChecked());
        assertFalse(CorePreferences.isTrackersEnabled(context));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("l"));

        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens
        }
        // The queue was drained just before, so the null below shows the add menu itself opened
        // nothing while the lock applies.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add_tracker));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Add a tracker, past the licence check: the create screen the "add" menu opens
        TrackerInfo tracker = addTracker(context, "Kuormatraktori", "356938035643811");
        assertEquals("Kuormatraktori", tracker.title);

        // Rename: long press selects the row, the rename dialog sends the new name
        activity = openTrackers(context);
        ListView list = (ListView) activity.findViewById(R.id.trackers_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.rename_tracker));
        // The rename dialog's text field is found by walking its view tree for the first EditText.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEdit(dialog);
        input.setText("Ponsse");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // runServices sends the rename to the backend before both the local and backend names are
        // checked.
        AppTestSupport.runServices();
        assertEquals("Ponsse", SyncDatabase2.getInstance(context).getTracker(tracker.tag).title);
        assertEquals("Ponsse", SignedIn.backendQuery("store", "SELECT name FROM trackers WHERE id = ?", tracker.tag));

        // delete (confirmed) removes it from the list
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.delete_items));
        // The delete is confirmed through the activity it started. Afterwards the tracker is gone
        // locally and the list is back to the one seeded row.
        SignedIn.confirm(shadowOf(activity).getNextStartedActivity());
        assertNull(SyncDatabase2.getInstance(context).getTracker(tracker.tag));
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Add a tracker while the map screen shows a worksite whose stand was read from the sync database (the
     * stand's details, as its row in the map's tap dialog opens them): the tracker is still stored there.
     */
    @Test
    public void aTrackerAddedWhileTheMapShowsAWorksiteIsStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stand's details screen is opened and finished first, so the stand has been read from
        // the sync database before the tracker is added.
        MainActivity map = StandInfoActivityTest.openMapOnWorksite();
        StandInfoActivity.start(map, "1001", 12, 0);
        Robolectric.buildActivity(StandInfoActivity.class, ForestSync.started(StandInfoActivity.class)).setup().get().finish();

        assertEquals("Kuormatraktori", addTracker(context, "Kuormatraktori", "356938035643811").title);
    }

    /** The create screen the "add" menu opens, filled in and sent; the stored tracker the stand-in added. */
    private static TrackerInfo addTracker(Context context, String name, String imei) throws Exception {
        // Building the create screen directly skips TrackersActivity's add menu and the licence
        // check behind it.
        TrackerCreateActivity create = Robolectric.buildActivity(TrackerCreateActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.add_tracker_name_edit_text)).setText(name);
        ((EditText) create.findViewById(R.id.add_tracker_imei_edit_text)).setText(imei);
        create.findViewById(R.id.create_tracker_button).performClick();
        // Polls at most 400 times at 100 ms, about 40 s in all, idling the main looper each round
        // so results posted from background work reach the screen. The assertTrue below fails if
        // it never finished.
        for (int i = 0; i < 400 && !create.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(create.isFinishing());
        // The backend id for this IMEI is looked up locally; a null from either side fails the
        // assertNotNull.
        TrackerInfo tracker = SyncDatabase2.getInstance(context).getTracker(
                SignedIn.backendQuery("store", "SELECT id FROM trackers WHERE device_id = ?", imei));
        assertNotNull(tracker);
        return tracker;
    }

    private static EditText findEdit(android.app.Dialog dialog) {
        // The search starts at the dialog window's decor view so that it covers the whole dialog
        // layout.
        return findEdit(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first over children in order: returns the first EditText met, or null when the subtree
     * holds none.
     */
    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
