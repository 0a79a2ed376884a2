/*
 * Runs a tracker's route recording end to end against a backend seeded with TrackersTest.TABLES.
 * Starting a recording puts the new route's id in the tracker's local extraInfo and in its backend
 * row's recording_route_id once queued services have run; stopping clears both. tearDown stops the
 * backend and resets the app, so the next test starts from neither.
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
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Record and stop a tracker's route. */
@RunWith(RobolectricTestRunner.class)
public class TrackerRouteTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    @Test
    public void aTrackersRouteIsRecordedAndStopped() throws Exception {
        AppTestSupport.startBackend(SignedIn.seed(1, TrackersTest.TABLES));
        Context context = SignedIn.signIn();
        TrackerInfo tracker = SyncDatabase2.getInstance(context).getTracker("t-1");

        // Both start and stop work through queued services, so runServices must follow each call
        // before the local database or the backend is read.
        RouteRecordingManager.getInstance(context).startRecording(context, tracker);
        AppTestSupport.runServices();
        // The route id is read back from the tracker rather than taken from startRecording. It
        // must match both a route annotation in the local database and the backend row for t-1.
        String routeId = SyncDatabase2.getInstance(context).getTracker("t-1").extraInfo;
        assertNotNull(routeId);
        assertNotNull(SyncDatabase2.getInstance(context).getAnnotation(routeId, true));
        assertEquals(routeId, SignedIn.backendQuery("store", "SELECT recording_route_id FROM trackers WHERE id = 't-1'"));

        // stopRecording is given the tracker's id, not the TrackerInfo passed to startRecording.
        RouteRecordingManager.getInstance(context).stopRecording(context, "t-1");
        AppTestSupport.runServices();
        assertNull(SyncDatabase2.getInstance(context).getTracker("t-1").extraInfo);
        assertNull(SignedIn.backendQuery("store", "SELECT recording_route_id FROM trackers WHERE id = 't-1'"));
    }

}
