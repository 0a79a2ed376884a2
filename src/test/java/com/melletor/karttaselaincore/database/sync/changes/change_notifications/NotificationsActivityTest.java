/*
 * Stores two error notifications and marks one of them seen, then opens NotificationsActivity
 * through its start helper. The test checks that the list shows both rows, and that confirming the
 * clear dialog empties both the database and the list adapter.
 */
package com.melletor.karttaselaincore.database.sync.changes.change_notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import com.melletor.karttaselaincore.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The change notifications list: all rows, cleared after confirming. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void listsAllNotificationsAndClearsThemWhenConfirmed() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationDatabase.getInstance(context).insertErrorNotification("Ensimmäinen");
        NotificationDatabase.getInstance(context).insertErrorNotification("Toinen");
        // Marking the first notification seen checks that seen rows are still listed, since the
        // count stays at 2.
        NotificationDatabase.getInstance(context).markSeen(NotificationDatabase.getAllNotifications(context).get(0), true);

        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // start() is called from a plain host activity, and the intent it fires is used to build
        // the screen, so any extras that start() puts on the intent reach the activity.
        NotificationsActivity.start(from);
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview_notifications);
        assertEquals(2, list.getAdapter().getCount());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clear_notifications));
        // Idling the main looper lets the dialog fragment commit, so Dialogs.shown can find it by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialogs.shown(activity, "dialog_clear_notifications").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, NotificationDatabase.getAllNotifications(context).size());
        // The adapter is checked as well as the database, to show that the screen refreshes its
        // list after clearing.
        assertEquals(0, list.getAdapter().getCount());
    }
}
