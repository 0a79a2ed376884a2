/*
 * Tests how a push about a measurement file error becomes a stored notification. push builds the
 * intent Firebase would deliver to CloudMessagingListenerService, runs the service once, waits for
 * its worker thread and drains the main looper. The test seeds and logs in a user, then compares
 * the notification count before and after each push.
 */
package fi.dorvolix.silvalogis.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.ChangeNotification;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;
import fi.dorvolix.silvalogis.ks_core_support.CloudMessagingListenerService;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The backend's push about a measurement file it could not process is kept as a notification. */
@RunWith(RobolectricTestRunner.class)
public class UpdateNotificationReceiverTest {

    final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    /** Delivers one push as Firebase would, and waits for its handler's thread. */
    void push(String userId, String type, String message) throws Exception {
        Intent intent = new Intent(app, CloudMessagingListenerService.class).putExtra("from", "1234567890")
                .putExtra("user_id", userId).putExtra("type", type).putExtra("message", message)
                .putExtra("filename", "k1.prd").putExtra("assortment", "KUITU");
        Robolectric.buildService(CloudMessagingListenerService.class, intent).create().startCommand(0, 1);
        // The handler runs off the main thread. Joining every thread named
        // FirebaseMessagingService, for up to five seconds each, lets its write finish before the
        // counts are read; if no such thread exists the loop does nothing.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("FirebaseMessagingService")) {
                thread.join(5000);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backendFileErrorForTheUserIsStored() throws Exception {
        AppTestSupport.startBackend(WorkDataSupport.seed("kuski@example.fi", 7, 3, "", ""));
        WorkDataSupport.login("kuski@example.fi");
        int before = NotificationDatabase.getAllNotifications(app).size();

        // A push for another user id and a push with an empty message must both be dropped, so the
        // count stays at its starting value.
        push("someone-else", "measurement_file_error", "invalid_assortment_name");
        push("u-7", "measurement_file_error", "");
        assertEquals(before, NotificationDatabase.getAllNotifications(app).size());

        push("u-7", "measurement_file_error", "invalid_assortment_name");
        List<ChangeNotification> after = NotificationDatabase.getAllNotifications(app);
        assertEquals(before + 1, after.size());
        // The first and last messages are joined so the check passes whichever end of the list
        // holds the new row.
        String text = after.get(0).getMessage() + after.get(after.size() - 1).getMessage();
        // The stored text must carry the file name and the assortment taken from the push extras.
        assertTrue(text, text.contains("k1.prd") && text.contains("Virheellinen puutavaralajin nimi: KUITU"));
    }
}
