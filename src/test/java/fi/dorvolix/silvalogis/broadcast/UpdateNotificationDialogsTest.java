/*
 * Tests two dialogs shown over an already running activity. One is the notifications dialog that
 * follows the journal-updated local broadcast; the other is the update notes from
 * UpdateNotificationReceiver.showUpdateDialog. Each test seeds preferences or the notification
 * database, starts AboutActivity so a current screen exists, triggers the dialog and checks what
 * acknowledging or showing it records. resetApp after each test clears the app state the test
 * leaves behind.
 */
package fi.dorvolix.silvalogis.broadcast;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationsActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import fi.dorvolix.silvalogis.ui.about.AboutActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The unseen-notifications pop-up after a journal update, the "app updated" notes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationDialogsTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void aJournalUpdateShowsUnseenNotificationsUntilAcknowledged() {
        Context context = RuntimeEnvironment.getApplication();
        // The broadcast is sent with a token and a finished initial sync in place, which is the
        // state the dialog is checked under.
        CorePreferences.setAuthToken(context, "tok-1");
        CorePreferences.setInitialSyncDone(context, true);
        NotificationDatabase.getInstance(context).insertErrorNotification("Kuvio 12 muuttui");
        AboutActivity current = Robolectric.buildActivity(AboutActivity.class).setup().get();

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("broadcast_journal_updated_succeeded"));
        // Local broadcasts are delivered through the main looper, so idling runs the receiver and
        // shows the dialog before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = Dialogs.shown(current, "dialog_notifications");
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After acknowledging, queryNotifications(true) is empty while getAllNotifications still
        // returns the one row. So the positive button marks the notification rather than deleting
        // it.
        assertTrue(NotificationDatabase.getInstance(context).queryNotifications(true).isEmpty());
        assertEquals(1, NotificationDatabase.getAllNotifications(context).size());
    }

    @Test
    public void theUpdateNotesShowOnceAfterAnUpdate() {
        Context context = RuntimeEnvironment.getApplication();
        // The last-shown version starts at offsetIdByArch(118). After the notes show it must read
        // offsetIdByArch(133), and with that value a second call shows no dialog.
        AppSettings.setLastShownWhatsNewVersion(context, CorePreferences.offsetIdByArch(118));
        Robolectric.buildActivity(AboutActivity.class).setup();

        UpdateNotificationReceiver.showUpdateDialog();
        android.app.Dialog notes = ShadowDialog.getLatestDialog();
        assertNotNull(notes);
        String text = ((TextView) notes.findViewById(android.R.id.message)).getText().toString();
        // The message must include two passages and leave out a third. The assertion message
        // prints the whole text on failure.
        assertTrue(text, text.contains("nauhoittaa omaa ty\u00f6j\u00e4lke\u00e4\u00e4n") && text.contains("mitata matkoja"));
        assertFalse(text, text.contains("yhteenveton\u00e4kym\u00e4"));
        assertEquals(CorePreferences.offsetIdByArch(133), AppSettings.getLastShownWhatsNewVersion(context));

        notes.dismiss();
        // ShadowDialog.reset clears the latest dialog, so a null afterwards proves that the second
        // call created none.
        ShadowDialog.reset();
        UpdateNotificationReceiver.showUpdateDialog();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
