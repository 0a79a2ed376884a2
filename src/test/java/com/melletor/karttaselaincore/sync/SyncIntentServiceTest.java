/*
 * Runs the sync service end to end against the backend started by AppTestSupport. The seed has one
 * user, server settings and sync tables. logIn performs the login request and stores the result
 * through MapManager.saveSettings, and SyncManager calls only queue work, which
 * AppTestSupport.runServices then executes so results can be asserted straight after. A local
 * receiver registered in setUp records every sync broadcast for broadcast() to search. The tests
 * cover the settings sync, a full download followed by a journal upload and a change notification,
 * a 401 with token refresh and retry job, a refused refresh, a too-old app version with its update
 * dialog, and a restore file being resent.
 */
package com.melletor.karttaselaincore.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import com.melletor.karttaselaincore.backend.LoginRequest;
import com.melletor.karttaselaincore.backend.RequestResult;
import com.melletor.karttaselaincore.backend.json.LoginResponse;
import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.DialogUtils;
import com.melletor.karttaselaincore.utils.KarttaselainCoreDialogActivity;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.Dialogs;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sync service against the backend stand-in, and its failure paths (retry job, refresh, too old app). */
@RunWith(RobolectricTestRunner.class)
public class SyncIntentServiceTest {

    static final String USER = "kuski@example.fi";
    static final String PASSWORD = "salasana1";
    /**
     * LOHKO's %s is the harvester info. The seed fills it with "Ei huomioita" and the upload from
     * another device uses "Tarkista rajat", and that difference is the change the sync brings
     * back.
     */
    static final String LOHKO = "{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\","
            + "\"UusiTMaa\":false,\"PValmis\":false,\"HakkuukoneInfo\":\"%s\"}";
    /**
     * SEED is itself a format string. LOHKO is filled while SEED is built, so the one %s left sits
     * just before "tables" and takes extra top-level entries ending in a comma, e.g.
     * "\"min_app_version\":100000,", or "" for none.
     */
    static final String SEED = "{\"users\":[{\"username\":\"" + USER + "\",\"password\":\"" + PASSWORD + "\","
            + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
            + "\"email\":\"" + USER + "\",\"resource_id\":501,\"machine_type\":1,\"certification_number\":\"7\"}],"
            + "\"settings\":[{\"key\":\"full_sync_enabled\",\"boolValue\":true},"
            + "{\"key\":\"map_layer_list\",\"stringValue\":{\"default_map_id\":\"m\",\"categories\":[]}}],%s"
            + "\"tables\":{\"worksites\":[{\"id\":\"1001\",\"Hankenum\":\"1001\",\"Nimi1A\":\"Metsänomistaja\"}],"
            + "\"lohkos\":[" + String.format(LOHKO, "Ei huomioita") + "],"
            + "\"lohko_resources\":[{\"id\":\"7001\",\"LohkoResourceId\":7001,\"PVT\":\"1001/1\",\"ResourceId\":\"501\","
            + "\"WorkDone\":false,\"WorkState\":\"10\",\"Published\":true,\"Locked\":false}],"
            + "\"worksite_geometries\":[{\"id\":\"g-1\",\"pvt\":\"1001/1\",\"tunnus\":\"1001/1\",\"luokka\":\"1\","
            + "\"resource_id\":\"501\",\"wkb_geometry\":{\"type\":\"MultiLineString\",\"coordinates\":"
            + "[[[385000,6672000],[385200,6672000],[385200,6672200]]]}}],"
            + "\"annotations\":[{\"id\":\"a-1\",\"name\":\"Kota\",\"user_id\":\"u-7\",\"type\":\"marker\","
            + "\"location\":{\"type\":\"Point\",\"coordinates\":[24.94,60.17],\"crs\":{\"type\":\"name\","
            + "\"properties\":{\"name\":\"EPSG:4326\"}}}}]}}";

    Context app;
    /**
     * JUnit creates a new test instance for each test, so each test starts with an empty list.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        // Left by the map screen (MapManager.setConfig): the notifications open the launcher.
        CorePreferences.setMainActivityPackageName(app, app.getPackageName());
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_sync_succeeded");
        filter.addAction("broadcast_settings_sync_succeeded");
        filter.addAction("broadcast_sync_failed");
        filter.addAction("broadcast_journal_updated_succeeded");
        // Registered with LocalBroadcastManager, so only local broadcasts for these four actions
        // are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // The next test's application starts from clean preferences (CorePreferences keeps its instance).
        CorePreferences.getCorePrefs(app).edit().clear().commit();
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
    }

    /**
     * Asserts that the login succeeded and returns the response without storing anything in
     * preferences.
     */
    static LoginResponse login(Context app) {
        LoginRequest login = new LoginRequest(USER, PASSWORD, app.getString(R.string.flavor_login_url),
                app.getString(R.string.flavor_user_info_url));
        assertEquals(RequestResult.Success, login.execute(app));
        return login.getLoginResponse();
    }

    /** Logs in as LoginActivity does on success. */
    static void logIn(Context app) {
        LoginResponse r = login(app);
        MapManager.saveSettings(app, r.organization_user_id, r.resource_id, r.machine_type, r.oid, r.organisaatio_nimi,
                r.certification_number, r.access_token, r.refresh_token, r.machine_registration_number, r.pid);
    }

    /**
     * True if any recorded broadcast carries the action, regardless of its extras or order.
     */
    boolean broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a raw HTTP request and adds a Bearer header only when auth is non-null. A body is
     * written as UTF-8, a 200 response is required, and the whole response is read with the \A
     * delimiter, giving "" for an empty body.
     */
    static String call(String method, String url, String auth, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (auth != null) {
            c.setRequestProperty("Authorization", "Bearer " + auth);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Another device of the same user (e.g. the office) uploads a journal to the stand-in. */
    void uploadFromAnotherDevice(String journal) throws Exception {
        // A fresh login returns a token for the same user without touching the stored preferences
        // of the device under test.
        String token = login(app).access_token;
        String base = app.getString(R.string.flavor_sync_upload_url);
        // The GET returns the upload target: the journal is PUT to sync_upload_url without auth,
        // then the done call with sync_upload_id completes it. The done call has to come after the
        // PUT.
        JSONObject target = new JSONObject(call("GET", base, token, null));
        call("PUT", target.getString("sync_upload_url"), null, journal);
        call("GET", base + "/done/" + target.getString("sync_upload_id"), token, null);
    }

    @Test
    public void settingsSyncBringsTheServerSettings() throws Exception {
        AppTestSupport.startBackend(String.format(SEED, ""));
        logIn(app);
        // The seed enables full sync, but the flag is still false until a settings sync brings it
        // down.
        assertFalse(CorePreferences.isFullSyncEnabled(app));

        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();

        assertTrue(CorePreferences.isFullSyncEnabled(app));
        assertNotNull(CorePreferences.getMapLayerList(app));
        // A successful settings sync records a last-sync time greater than zero.
        assertTrue(CorePreferences.getLastSuccessfulSyncTime(app) > 0);
        assertTrue(broadcast("broadcast_settings_sync_succeeded"));
    }

    @Test
    public void fullSyncDownloadsTheDbUploadsTheJournalAndNotifiesChanges() throws Exception {
        AppTestSupport.startBackend(String.format(SEED, ""));
        logIn(app);
        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();

        // First full sync: the stand-in offers its store as a "db" download (polled after 15 s).
        SyncManager.runSync(app);
        AppTestSupport.runServices();
        SyncDatabase db = SyncDatabase.getInstance(app);
        assertTrue(db.isDatabaseFile());
        LohkoResource resource = db.getLohkoResource(501, "1001/1");
        // "10" is the WorkState the seed gives this lohko resource for resource 501.
        assertEquals("10", resource.status);
        assertNotNull(db.getWorksiteGeometryById("g-1").getGeometryBytes());
        assertTrue(broadcast("broadcast_sync_succeeded"));
        // The journal id kept after the first full sync is compared later to prove a new journal
        // was processed.
        String journalId = CorePreferences.getLastJournalId(app);
        assertNotNull(journalId);
        // nothing new after the download: the full sync is answered with the settings, which completes the initial sync
        assertTrue(CorePreferences.isInitialSyncDone(app));

        // A synced place is deleted (without a valid subscription the journal carries deletions only),
        // while the office changes the lohko's harvester info: the journal goes up, is processed, and the
        // server's changes come back as protobuf, which writes a change notification.
        uploadFromAnotherDevice("{\"lohkos\":[" + String.format(LOHKO, "Tarkista rajat") + "]}");
        // Deleting a synced annotation creates a pending change, which hasNoPendingChanges reports
        // until runServices uploads it.
        SyncDatabase2.getInstance(app).deleteAnnotation("a-1");
        assertFalse(SyncManager.hasNoPendingChanges(app));
        AppTestSupport.runServices();
        assertTrue(SyncManager.hasNoPendingChanges(app));
        assertNotEquals(journalId, CorePreferences.getLastJournalId(app));
        assertTrue(broadcast("broadcast_journal_updated_succeeded"));
        // Exactly one change notification is expected, written from the harvester info that the
        // other device changed.
        assertEquals(1, NotificationDatabase.getAllNotifications(app).size());
    }

    @Test
    public void unauthorizedSyncRefreshesTheTokenAndTheRetryJobSyncsAgain() throws Exception {
        AppTestSupport.startBackend(String.format(SEED, ""));
        logIn(app);
        // The refresh token is kept so the test can show it was replaced by the refresh.
        String refresh = CorePreferences.getRefreshToken(app);
        // The backend answers this auth token with a 401, which starts the refresh path.
        CorePreferences.setAuthToken(app, "expired-token");

        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();

        // 401 → token refresh: new tokens stored; this run still counts as failed and a retry is scheduled.
        assertNotEquals("expired-token", CorePreferences.getAuthToken(app));
        assertNotEquals(refresh, CorePreferences.getRefreshToken(app));
        assertTrue(broadcast("broadcast_sync_failed"));
        // Full sync is still disabled, which shows the server settings were not applied in the
        // failed run.
        assertFalse(CorePreferences.isFullSyncEnabled(app));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 61 is posted when the run fails; the successful retry later
        // removes it.
        assertNotNull(shadowOf(notifications).getNotification(61));

        // 60 s later the job dispatcher starts SyncRetryJobService, which runs the settings sync again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppTestSupport.runServices();
        assertTrue(CorePreferences.isFullSyncEnabled(app));
        assertNull(shadowOf(notifications).getNotification(61));
    }

    @Test
    public void refusedTokenRefreshRelaunchesTheAppForALogin() throws Exception {
        AppTestSupport.startBackend(String.format(SEED, ""));
        logIn(app);
        CorePreferences.setAuthToken(app, "expired-token");
        // The backend refuses this refresh token, so the refresh itself fails.
        CorePreferences.setRefreshToken(app, "revoked-token");

        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();

        // No failure notice or retry: the refresh token is dropped and the launcher logs the user out.
        assertNull(CorePreferences.getRefreshToken(app));
        assertEquals("fi.dorvolix.silvalogis.ui.main.MainActivity",
                shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(broadcast("broadcast_sync_failed"));
    }

    @Test
    public void tooOldAppVersionFailsTheSyncAndAsksForAnUpdate() throws Exception {
        // The seed's %s injects min_app_version 100000, which the app's version does not reach.
        AppTestSupport.startBackend(String.format(SEED, "\"min_app_version\":100000,"));
        logIn(app);

        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();

        assertTrue(CorePreferences.isApplicationUpdateRequired(app));
        // The last broadcast must be the failure, with the too-old-version extra set.
        Intent failed = broadcasts.get(broadcasts.size() - 1);
        assertEquals("broadcast_sync_failed", failed.getAction());
        assertTrue(failed.getBooleanExtra("broadcast_sync_failed_extra_too_old_app_version", false));
        assertFalse(CorePreferences.isFullSyncEnabled(app));

        // The map screen then asks for the update; "Update" opens the store listing.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DialogUtils.showUpdateRequiredDialog(host);
        KarttaselainCoreDialogActivity dialogHost = Robolectric.buildActivity(KarttaselainCoreDialogActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        DialogFragment dialog = (DialogFragment) dialogHost.getSupportFragmentManager().findFragmentByTag("dialog_update_required");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens a market: details URI for the app's own package, started from
        // the host activity.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void restoreFileFoundAtTheMapScreenIsResentThenTheAppLogsOut() throws Exception {
        // This test uses MapScreenStart's seed and sign-in instead of SEED and logIn.
        AppTestSupport.startBackend(MapScreenStart.seed("", ""));
        MapScreenStart.signIn();
        // The restore file is written before the map screen opens, so opening the screen finds it
        // and shows the restore confirmation.
        Files.write(StorageFolders.getRestoreFile(app).toPath(), ("{\"annotations\":[{\"id\":\"r-1\",\"name\":\"Palautettu\","
                + "\"user_id\":\"u-7\",\"type\":\"place\",\"location\":{\"type\":\"Point\",\"coordinates\":[24.94,60.17]}}]}")
                .getBytes(StandardCharsets.UTF_8));
        MainActivity main = MapScreenStart.open(new Intent(app, MainActivity.class));

        // Confirming queues the resend; runServices sends it, and idling the looper runs the
        // logout that follows.
        Dialogs.shown(main, "dialog_confirm_restore_sync").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.runServices();
        shadowOf(Looper.getMainLooper()).idle();

        // The resent annotation must now be in the backend's annotations table under its name.
        assertEquals("Palautettu", SignedIn.backendQuery("store", "SELECT name FROM annotations WHERE id = ?", "r-1"));
        // The auth token is gone, and the login screen receives the message in its
        // "extra_login_message" extra.
        assertFalse(CorePreferences.hasAuthToken(app));
        assertEquals("Suoritteiden uudelleenl\u00e4hetys onnistui. Kirjauduttiin ulos.",
                shadowOf(main).getNextStartedActivity().getStringExtra("extra_login_message"));
    }
}
