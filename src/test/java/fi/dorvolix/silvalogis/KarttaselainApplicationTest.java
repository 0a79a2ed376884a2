/*
 * Checks the start-up work of the manifest's application class, which Robolectric creates before
 * the test runs. It covers the two notification channels and the local receiver that stores
 * backend file errors in the notification database. It also covers the record of the current
 * AppCompatActivity, which is set after an activity's setup and null after its pause.
 */
package fi.dorvolix.silvalogis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KarttaselainApplicationTest {

    @Test
    public void manifestApplicationDoesItsStartUpWork() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof KarttaselainApplication);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("karttaselain_notification_channel"));
        assertNotNull(notifications.getNotificationChannel("karttaselain_high_priority_notification_channel"));

        // The update notification receiver listens from the start: a backend file error is stored.
        int before = NotificationDatabase.getAllNotifications(app).size();
        // The stored count is compared with the count taken just before, so notifications saved
        // earlier in start-up do not matter.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("measurement_file_backend_error")
                .putExtra("measurement_file_backend_error_extra", "invalid_file_type")
                .putExtra("measurement_file_backend_error_filename_extra", "k1.prd"));
        // LocalBroadcastManager delivers on the main looper, so it must be idled before the
        // database is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, NotificationDatabase.getAllNotifications(app).size());

        // setup takes the activity through resume; pausing it afterwards must clear the recorded
        // activity.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        assertSame(controller.get(), KarttaselainApplication.getCurrentAppCompatActivity());
        controller.pause();
        assertNull(KarttaselainApplication.getCurrentAppCompatActivity());
    }
}
