/*
 * Robolectric tests that drive the launcher screen through its start-up checks and the drawer's
 * account actions, against a local backend seeded with one user, one work site and one map
 * marking. startBackend seeds the backend and clears the stored layer list before each test.
 * stopBackend stops the backend, resets the app and nulls static state by reflection, so the next
 * test in the same JVM starts from scratch. The static helpers logIn, readyToStart and startMain
 * build the usual preconditions step by step. tapRow, dialog and click then drive the drawer and
 * its confirmation dialogs, settling the main looper so posted work has run before each assertion.
 */
package fi.dorvolix.silvalogis.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.melletor.karttaselaincore.annotations.AnnotationsListActivity;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.map_feedback.MapFeedbackActivity;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.trackers.TrackersActivity;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.storages.StorageForwardingActivity;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.drawer.DrawerItem;
import fi.dorvolix.silvalogis.ui.license.LicenseActivity;
import fi.dorvolix.silvalogis.ui.welcome.InitialDownloadPendingActivity;
import fi.dorvolix.silvalogis.ui.welcome.NoNetworkActivity;
import fi.dorvolix.silvalogis.ui.welcome.WelcomeActivity;
import fi.dorvolix.silvalogis.ui.welcome.WhatsNewActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The start-up gates of the launcher and the account jobs of its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A settings entry holding the map layer list: one base category with a single layer,
     * maastokartta, which is also the default map id. SEED embeds it among the settings, and
     * readyToStart checks that the list is stored after a settings sync.
     */
    static final String LAYERS = "{\"key\":\"map_layer_list\",\"stringValue\":{\"default_map_id\":\"maastokartta\","
            + "\"categories\":[{\"id\":\"base\",\"name\":\"Taustakartat\",\"maps\":[{\"id\":\"maastokartta\","
            + "\"z-order\":0,\"category\":\"base\",\"type\":\"base\",\"kind\":\"maasto\",\"background_color\":\"#ffffff\","
            + "\"name\":\"Maastokartta\",\"version\":1,\"provider\":\"mml\",\"provider_text\":\"MML\","
            + "\"projection\":\"EPSG:3067\",\"min_zoom_level\":4,\"max_zoom_level\":16,\"free_use_allowed\":true}]}]}}";
    /** A harvester (type 1, resource 77) with one work site assigned to it. */
    public static final String SEED = "{\"users\":[{\"username\":\"kuski@example.fi\",\"password\":\"salasana1\","
            + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
            + "\"email\":\"kuski@example.fi\",\"resource_id\":77,\"machine_type\":1,"
            + "\"certification_number\":\"7\",\"registration_number\":\"XYZ-7\"}],"
            + "\"settings\":[{\"key\":\"free_use_token\",\"stringValue\":\"free-use-1\"},"
            + "{\"key\":\"full_sync_enabled\",\"boolValue\":true}," + LAYERS + "],"
            + "\"tables\":{\"db_info\":[{\"property_name\":\"schema_version\",\"property_value\":\"2\"}],"
            + "\"worksites\":[{\"id\":\"1001\",\"Hankenum\":\"1001\",\"Nimi1A\":\"Omistaja\"}],"
            + "\"lohkos\":[{\"id\":\"1001/1\",\"PVT\":\"1001/1\",\"HankeTun\":\"1001\",\"KorjLohko\":\"1\",\"PValmis\":false}],"
            + "\"lohko_resources\":[{\"id\":\"5001\",\"LohkoResourceId\":5001,\"PVT\":\"1001/1\","
            + "\"ResourceId\":\"77\",\"WorkDone\":false,\"WorkState\":\"10\",\"Published\":true,\"Locked\":false}],"
            + "\"annotations\":[{\"id\":\"a-1\",\"timestamp\":\"1765000000000\",\"name\":\"Kivi\",\"user_id\":\"u-7\","
            + "\"type\":\"point\",\"location\":{\"type\":\"Point\",\"coordinates\":[24.94,60.17]}}]}}";

    /**
     * Read when the test instance is created, and JUnit builds a new instance per test, so each
     * test holds its own test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // The backend is seeded before any screen or sync runs, because logIn and the syncs call
        // it.
        AppTestSupport.startBackend(SEED);
        // Clears the stored layer list, so a test has one only after it runs a settings sync
        // itself; withoutLayerListItWaitsForTheDownloadOrTheNetwork depends on it being absent.
        CorePreferences.clearMapLayerList(app);
    }

    @After
    public void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        // Runs after the app reset, so cached preferences, sync flags and broadcast receivers held
        // in static fields don't reach the next test.
        forgetStatics();
    }

    /**
     * The tests of a class share one JVM: the preference classes keep the previous application's
     * SharedPreferences (and the layer list) in static fields, the sync service its run flags, and the
     * local broadcast manager the receivers of screens that were never destroyed.
     */
    public static void forgetStatics() throws Exception {
        // The classes are loaded by name so that each one's static fields can be reset; a name
        // that no longer resolves makes Class.forName throw ClassNotFoundException and fails the
        // teardown.
        for (String name : new String[] {"com.melletor.karttaselaincore.settings.CorePreferences",
                "com.melletor.karttaselaincore.settings.AppSettings", "fi.dorvolix.silvalogis.preferences.AppPreferences",
                "fi.dorvolix.silvalogis.migration.legacy.LegacyPreferences",
                "com.melletor.karttaselaincore.settings.GlobalPreferences",
                "com.melletor.karttaselaincore.sync.SyncIntentService"}) {
            for (java.lang.reflect.Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only non-final static fields that are boolean or of reference type are reset:
                // final statics can't be written this way, and other primitive fields would reject
                // a null.
                if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)
                        && (field.getType() == boolean.class || !field.getType().isPrimitive())) {
                    field.setAccessible(true);
                    // Booleans go back to false and references to null, so a cached
                    // SharedPreferences or layer list is loaded again from the next test's
                    // application.
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        // LocalBroadcastManager keeps its singleton in mInstance; nulling it drops every receiver
        // that earlier screens registered, and the next getInstance call builds a fresh manager.
        java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Logs in through the login screen and the stand-in, as the user does. */
    public static void logIn() throws Exception {
        // setup runs create, start, postCreate, resume and visible, so the login views exist and
        // are laid out before they are filled in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.usernameEditText)).setText("kuski@example.fi");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("salasana1");
        // runServices runs right after the click, and the token check below shows the login has
        // completed by then.
        login.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();
        assertTrue(CorePreferences.hasAuthToken(login));
        // The login screen's hand-over to the map screen is taken here; each test starts that itself.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** Logged in, past the welcome page, with the layer list from the settings sync. */
    public static void readyToStart() throws Exception {
        // A local lookup, because this method is static and can't use the instance field.
        Application app = RuntimeEnvironment.getApplication();
        logIn();
        // The map screen needs a completed migration to get past its welcome gate;
        // firstUseBeforeTheWelcomePagesOpensTheWelcome skips this step and lands on the welcome
        // screen.
        AppPreferences.setMigrationStatus(app, "completed");
        // The settings sync stores the seeded layer list; without it the map screen goes to the
        // download-pending screen, as withoutLayerListItWaitsForTheDownloadOrTheNetwork shows.
        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();
        assertNotNull(CorePreferences.getMapLayerList(app));
    }

    /**
     * The map screen up. It asks for a new layout on every layout pass (addLayoutListener): a device
     * draws one frame per vsync, so here frames run only as the test moves the clock ({@link #settle}).
     */
    static MainActivity startMain() {
        // The pause stays set for the rest of the test, so every test that calls startMain has to
        // move the main looper's clock, as settle does, before frames and posted work run.
        ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A finishing screen here means one of the start-up gates sent it elsewhere, so the test's
        // preconditions did not hold.
        assertFalse(main.isFinishing());
        return main;
    }

    /** Runs what is posted, frame by frame (a pending layout holds back the posted work until its frame). */
    static void settle() {
        // 300 ms of main-looper time covers the 250 ms delayed write of the drawer's switch rows
        // and the frames pending in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static Intent nextStarted(Activity activity) {
        // Takes one started intent off the activity's record, so repeated calls step through the
        // screens it started; null means none is left.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    static void assertStarts(Class<?> expected, Intent intent) {
        // Compares the component's class name, so the intent must be explicit: an implicit one has
        // no component, and the call fails with a NullPointerException.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Taps the drawer row with the given title id, in whichever of the two drawer lists holds it. */
    static void tapRow(Activity main, int listId, int rowId) {
        // Rows are found by their title string id rather than by position, because the rows shown
        // depend on machine type and settings, for example work lines in place of storages.
        ListView list = main.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DrawerItem) list.getAdapter().getItem(i)).getId() == rowId) {
                // performItemClick, given the adapter's own row view, its position and the
                // position again as id, fires the list's item-click listener the way a tap would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Settling lets the drawer's posted work, such as a started screen or a dialog,
                // happen before the caller checks.
                settle();
                return;
            }
        }
        // getString turns the id into the row's title, so the failure names the row that was
        // looked for.
        throw new AssertionError("no drawer row " + main.getString(rowId));
    }

    static boolean hasRow(Activity main, int listId, int rowId) {
        // Same scan as tapRow, but without a click; every adapter item is cast to DrawerItem.
        ListView list = main.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DrawerItem) list.getAdapter().getItem(i)).getId() == rowId) {
                return true;
            }
        }
        return false;
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Dialog fragments are added through a fragment transaction that commits on the main
        // looper, so the looper is settled before the lookup by tag.
        settle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // On failure the message lists the fragments that are present, which shows which dialog
        // came up instead.
        assertNotNull("no dialog " + tag + " in " + activity.getSupportFragmentManager().getFragments(), fragment);
        // The cast to the support AlertDialog gives access to its buttons through getButton.
        return (AlertDialog) fragment.getDialog();
    }

    static void click(FragmentActivity activity, String tag, int button) {
        // button takes one of DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL
        // values; the settle afterwards lets the handler's follow-up run, such as a second
        // question, a wipe or a restart.
        dialog(activity, tag).getButton(button).performClick();
        settle();
    }

    static String latestDialogText() {
        // Idling runs the pending main-looper tasks so a dialog shown from a posted step exists;
        // ShadowDialog then returns the most recently shown dialog, and its message view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The full sync brings the sync database; then, on this device and not sent, the work on the work
     * site is started and a synced map marking is deleted.
     */
    private void unsentWork() throws Exception {
        // The full sync creates the local sync database file from the seeded tables, as the
        // assertion right after checks.
        SyncManager.runSync(app);
        AppTestSupport.runServices();
        assertTrue(SyncDatabase.getInstance(app).isDatabaseFile());
        SyncDatabase db = SyncDatabase.getInstance(app);
        // Updates the work state of resource 77's row for 1001/1 through the database's own
        // record, a change that stays local.
        db.getLohkoResource(77, "1001/1").updateWorkState(app, true, false, db);
        // Deletes the synced marking a-1 locally; the export test later expects its id in the
        // written journal.
        SyncDatabase2.getInstance(app).deleteAnnotation("a-1");
        // With both local changes pending, the logout, exit and export tests reach their "not
        // synced" questions.
        assertFalse(SyncManager.hasNoPendingChanges(app));
    }

    // ---- start-up gates, in the order onCreate runs them ----

    @Test
    public void startScreenComesUpWithTheViewsItsCodeWires() throws Exception {
        readyToStart();
        MainActivity main = startMain();

        // Reaching the map with first use off; compare firstUseOnTrialShowsWhatsNewOnce, where the
        // flag stays set.
        assertFalse(AppPreferences.isFirstUse(main));
        // The map fragment is added under the tag "map", the same tag the fragment lookup relies
        // on.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("map"));
        for (int id : new int[] {R.id.drawerButton, R.id.worksiteInfoButton, R.id.worklinesButton,
                R.id.myLocationButton, R.id.drawAndMeasureButton, R.id.legendButton}) {
            // getResourceEntryName puts the view's resource name into each failure message.
            assertEquals(main.getResources().getResourceEntryName(id), View.VISIBLE, main.findViewById(id).getVisibility());
        }
        // The storage search button stays hidden for the seeded machine type 1;
        // sevenTapsOnTheVersionLineTurnDemoOnAndTheRoleRowCyclesMachineTypes shows it appears for
        // a special machine type.
        assertEquals(View.GONE, main.findViewById(R.id.storageSearchButton).getVisibility());
        assertTrue(hasRow(main, R.id.drawer_list, R.string.menu_layers));
        assertTrue(hasRow(main, R.id.drawer_list_user_info, R.string.menu_logout));
    }

    @Test
    public void withoutTokenTheLoginScreenOpens() {
        // Only create runs: with no token the screen is already finishing and has started the
        // login screen by the end of onCreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(controller.get().isFinishing());
        assertStarts(LoginActivity.class, nextStarted(controller.get()));
    }

    @Test
    public void upgradeFromAnOldVersionLogsOutWithTheReloginMessage() throws Exception {
        readyToStart();
        // The stored version is set to 120 through offsetIdByArch, the same mapping the expected
        // value 133 below goes through, so both are compared in one form.
        CorePreferences.setAppVersion(app, CorePreferences.offsetIdByArch(120));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        // Started last, taken first: the login gate of this screen, after the restart of the logout.
        assertStarts(LoginActivity.class, nextStarted(main));
        assertTrue(main.isFinishing());
        Intent restart = nextStarted(main);
        assertStarts(MainActivity.class, restart);
        // The relogin message travels on the restart as the extra extra_login_message.
        assertEquals(main.getString(R.string.app_updated_relogin_needed), restart.getStringExtra("extra_login_message"));
        assertFalse(CorePreferences.hasAuthToken(app));
        assertNull(CorePreferences.getUserId(app));
        // The upgrade run rewrites the stored version, so the upgrade logout doesn't run again on
        // the next start.
        assertEquals(CorePreferences.offsetIdByArch(133), CorePreferences.getAppVersion(app));

        // The restarted screen hands the message on to the login screen, which shows it.
        Intent login = nextStarted(Robolectric.buildActivity(MainActivity.class, restart).create().get());
        assertStarts(LoginActivity.class, login);
        // setup brings up the login screen, which shows the message in a dialog that
        // latestDialogText reads back.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals(app.getString(R.string.app_updated_relogin_needed), latestDialogText());
    }

    @Test
    public void tokenWithoutRefreshTokenLogsOutKeepingTheData() throws Exception {
        readyToStart();
        // A stored access token with no refresh token is treated as an expired login.
        CorePreferences.setRefreshToken(app, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();

        Intent restart = nextStarted(main);
        assertStarts(MainActivity.class, restart);
        assertEquals("Sis\u00e4\u00e4nkirjautumisesi on vanhentunut. Uudelleenkirjautuminen vaaditaan.",
                restart.getStringExtra("extra_login_message"));
        assertFalse(CorePreferences.hasAuthToken(app));
        assertNull(CorePreferences.getUserId(app));
        // Unlike the upgrade case and the drawer logout, this logout keeps the migration status
        // and the machine settings such as the registration number.
        assertEquals("completed", AppPreferences.getMigrationStatus(app));
        assertEquals("XYZ-7", AppSettings.getMachineRegistrationNumber(app));
    }

    @Test
    public void firstUseBeforeTheWelcomePagesOpensTheWelcome() throws Exception {
        // Logged in but with no migration status, which is the state that sends the screen to the
        // welcome pages.
        logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertStarts(WelcomeActivity.class, nextStarted(main));
    }

    @Test
    public void withoutLayerListItWaitsForTheDownloadOrTheNetwork() throws Exception {
        logIn();
        // Migration is done but no settings sync has run, so the layer list cleared in
        // startBackend is still absent.
        AppPreferences.setMigrationStatus(app, "completed");
        MainActivity online = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(online.isFinishing());
        assertStarts(InitialDownloadPendingActivity.class, nextStarted(online));

        // With no active network, the same gate goes to the no-network screen instead, with
        // is_first_start set.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent waiting = nextStarted(offline);
        assertStarts(NoNetworkActivity.class, waiting);
        assertTrue(waiting.getBooleanExtra("is_first_start", false));
    }

    @Test
    public void firstUseOnTrialShowsWhatsNewOnce() throws Exception {
        readyToStart();
        // The subscription type is written straight into the core preferences under the key
        // subscription_type; commit writes it synchronously before the screen reads it.
        CorePreferences.getCorePrefs(app).edit().putString("subscription_type", "trial").commit();
        assertEquals("trial", CorePreferences.getSubscriptionType(app));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertStarts(WhatsNewActivity.class, nextStarted(main));
        // The first-use flag is still set after the redirect, unlike
        // startScreenComesUpWithTheViewsItsCodeWires, where the map comes up with it off.
        assertTrue(AppPreferences.isFirstUse(app));
    }

    // ---- drawer rows: annotations, trackers, map feedback, licence, a forwarder's work lines, offline mode, wifi-only ----

    @Test
    public void drawerRowsOpenTheirScreensAndFlipTheirSettings() throws Exception {
        readyToStart();
        // a forwarder past the initial sync (the store's download, then nothing new)
        SyncManager.runSync(app);
        AppTestSupport.runServices();
        // Machine type 2 makes the drawer offer work lines in place of storages, as the comment
        // further down describes.
        AppSettings.setMachineType(app, 2);
        // The active work site becomes the extra_pvt of the work-lines intent checked below.
        AppSettings.setActiveWorksiteId(app, "1001/1");
        MainActivity main = startMain();
        tapRow(main, R.id.drawer_list, R.string.title_activity_annotations_menu);
        assertStarts(AnnotationsListActivity.class, nextStarted(main));
        tapRow(main, R.id.drawer_list, R.string.title_activity_trackers);
        assertStarts(TrackersActivity.class, nextStarted(main));
        tapRow(main, R.id.drawer_list, R.string.title_activity_map_feedback);
        Intent feedback = nextStarted(main);
        assertStarts(MapFeedbackActivity.class, feedback);
        // The feedback screen receives the id of the current map layer, here the seeded default.
        assertEquals("maastokartta", feedback.getStringExtra("extra_map_id"));
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_license);
        assertStarts(LicenseActivity.class, nextStarted(main));
        // "Work lines" in place of "Storages": the forwarder's work of the selected worksite, as the work button opens it
        tapRow(main, R.id.drawer_list, R.string.menu_work_lines);
        Intent work = nextStarted(main);
        assertStarts(StorageForwardingActivity.class, work);
        assertEquals("1001/1", work.getStringExtra("extra_pvt"));

        assertFalse(CorePreferences.isOfflineMode(app));
        // a switch row writes its setting 250 ms after the tap
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_offline);
        // An extra settle after tapRow's own gives the delayed write more main-looper time before
        // the setting is read.
        settle();
        assertTrue(CorePreferences.isOfflineMode(app));
        // The Wi-Fi-only value is read first, so the check holds whatever the default is.
        boolean wifiOnly = CorePreferences.isWifiOnlySync(app);
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_wifi_only);
        settle();
        assertEquals(!wifiOnly, CorePreferences.isWifiOnlySync(app));
    }

    // ---- log out ----

    @Test
    public void logOutFromTheDrawerWipesTheAccountAndReturnsToLogin() throws Exception {
        readyToStart();
        MainActivity main = startMain();
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_logout);
        // Positive on the first question runs the logout; with no pending changes there is no
        // second question.
        click(main, "dialog_confirm_logout", DialogInterface.BUTTON_POSITIVE);

        assertFalse(CorePreferences.hasAuthToken(app));
        // Logout clears the migration status too, so after a new login the welcome gate applies
        // again, as in firstUseBeforeTheWelcomePagesOpensTheWelcome.
        assertNull(AppPreferences.getMigrationStatus(app));
        Intent restart = nextStarted(main);
        assertStarts(MainActivity.class, restart);
        // The restarted screen has no token and sends the user on to login.
        assertStarts(LoginActivity.class, nextStarted(Robolectric.buildActivity(MainActivity.class, restart).create().get()));
    }

    @Test
    public void logOutWithUnsentWorkAsksAgainAndCancelKeepsEverything() throws Exception {
        readyToStart();
        unsentWork();
        MainActivity main = startMain();
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_logout);
        click(main, "dialog_confirm_logout", DialogInterface.BUTTON_POSITIVE);
        // Negative on the not-synced question cancels the logout, and the token is still there.
        click(main, "dialog_confirm_logout_not_synched", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(CorePreferences.hasAuthToken(app));

        tapRow(main, R.id.drawer_list_user_info, R.string.menu_logout);
        click(main, "dialog_confirm_logout", DialogInterface.BUTTON_POSITIVE);
        // Positive goes ahead despite the unsent changes: the login is removed and the sync
        // database file is deleted with it.
        click(main, "dialog_confirm_logout_not_synched", DialogInterface.BUTTON_POSITIVE);
        assertFalse(CorePreferences.hasAuthToken(app));
        assertFalse(SyncDatabase.getInstance(app).isDatabaseFile());
    }

    // ---- forced re-login: the backend refuses the refresh token ----

    @Test
    public void refusedRefreshTokenRelaunchesTheAppIntoTheLogin() throws Exception {
        readyToStart();
        // With these two tokens the settings sync has to refresh the login, and the refresh is
        // refused: the refresh token ends up cleared.
        CorePreferences.setAuthToken(app, "expired-token");
        CorePreferences.setRefreshToken(app, "refused-token");
        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();

        assertNull(CorePreferences.getRefreshToken(app));
        // The relaunch is started from the application rather than from an activity, so it is read
        // from the application's shadow.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertNotNull(relaunch);
        assertStarts(MainActivity.class, relaunch);
        // The relaunched screen restarts itself with the expired-login message, the same one the
        // missing-refresh-token case uses.
        Intent restart = nextStarted(Robolectric.buildActivity(MainActivity.class, relaunch).create().get());
        assertEquals("Sis\u00e4\u00e4nkirjautumisesi on vanhentunut. Uudelleenkirjautuminen vaaditaan.",
                restart.getStringExtra("extra_login_message"));
        assertFalse(CorePreferences.hasAuthToken(app));
        // The layer list survives the forced logout, unlike the access token.
        assertNotNull(CorePreferences.getMapLayerList(app));
    }

    // ---- exit ----

    @Test
    public void backOnTheMapConfirmsExitThenWipesAndCloses() throws Exception {
        readyToStart();
        MainActivity main = startMain();
        // Back on the map asks for confirmation under the tag confirm_exit instead of closing at
        // once.
        main.onBackPressed();
        click(main, "confirm_exit", DialogInterface.BUTTON_POSITIVE);

        // On exit the screen finishes, and the login and migration status are wiped as a logout
        // wipes them.
        assertTrue(main.isFinishing());
        assertFalse(CorePreferences.hasAuthToken(app));
        assertNull(AppPreferences.getMigrationStatus(app));
    }

    @Test
    public void backWithUnsentWorkAsksBeforeTheExitWipesAndOnlyYesExits() throws Exception {
        readyToStart();
        unsentWork();
        MainActivity main = startMain();
        main.onBackPressed();
        click(main, "confirm_exit", DialogInterface.BUTTON_POSITIVE);
        // No on the unsent-data question cancels the whole exit: the screen stays open and the
        // database and token stay.
        click(main, "confirm_exit_not_synched", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        assertTrue(CorePreferences.hasAuthToken(app));
        assertTrue(SyncDatabase.getInstance(app).isDatabaseFile());
        // yes: the exit goes on
        main.onBackPressed();
        click(main, "confirm_exit", DialogInterface.BUTTON_POSITIVE);
        click(main, "confirm_exit_not_synched", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertFalse(CorePreferences.hasAuthToken(app));
    }

    // ---- demo mode and role ----

    @Test
    public void sevenTapsOnTheVersionLineTurnDemoOnAndTheRoleRowCyclesMachineTypes() throws Exception {
        readyToStart();
        MainActivity main = startMain();
        // The header is tapped first; the taps counted below go to the role view.
        main.findViewById(R.id.drawer_header_layout).performClick();
        settle();
        View role = main.findViewById(R.id.drawer_header_role);
        // Six taps leave demo mode off and the seventh turns it on, so the threshold is exact.
        for (int i = 0; i < 6; i++) {
            role.performClick();
        }
        assertFalse(AppSettings.isDemoMode(app));
        role.performClick();
        assertTrue(AppSettings.isDemoMode(app));

        assertTrue(hasRow(main, R.id.drawer_list_user_info, R.string.menu_role));
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_role);
        // From the seeded type 1, the first role tap moves to type 2.
        assertEquals(2, (int) AppSettings.getMachineType(app));
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_role);
        // A second tap moves on to a special machine type, for which the storage search button,
        // hidden for type 1 at start-up, becomes visible.
        assertTrue(AppSettings.isSpecialMachineType(app));
        assertEquals(View.VISIBLE, main.findViewById(R.id.storageSearchButton).getVisibility());
    }

    // ---- export unsent work ----

    @Test
    public void unsentWorkIsExportedToTheStorageRootAndShared() throws Exception {
        readyToStart();
        unsentWork();
        MainActivity main = startMain();
        tapRow(main, R.id.drawer_list_user_info, R.string.menu_export_unsynced_data);
        click(main, "dialog_confirm_unsynced_data_export", DialogInterface.BUTTON_POSITIVE);
        // The export doesn't finish on the main looper alone: the loop sleeps 50 ms and settles,
        // up to 400 times (about 20 s), until the follow-up question appears.
        for (int i = 0; i < 400 && main.getSupportFragmentManager().findFragmentByTag("dialog_confirm_send_unsynced_data_export") == null; i++) {
            Thread.sleep(50);
            settle();
        }

        // The file lands in a folder under the public Documents directory, and its name carries
        // the seeded registration number XYZ-7.
        File export = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "SilvaLOGIS/sync_export_XYZ-7.json");
        String journal = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        // The locally deleted marking a-1 appears in the journal.
        assertTrue(journal.contains("\"a-1\""));
        // Without a valid subscription (the stand-in grants none) only deletions are written out.
        assertFalse(journal.contains("LohkoResourceId"));
        click(main, "dialog_confirm_send_unsynced_data_export", DialogInterface.BUTTON_POSITIVE);
        Intent chooser = nextStarted(main);
        // Sharing goes through a chooser that wraps a send intent, which is taken from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered as a content URI of the app's provider authority, not as a file
        // path.
        assertEquals("fi.dorvolix.silvalogis.provider", stream.getAuthority());
        assertEquals("support@company.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(stream.getPath().endsWith("sync_export_XYZ-7.json"));
    }

    // ---- re-send restored sync data (no code shows its dialog: begin behind it) ----

    @Test
    public void confirmedRestoreSendsTheRestoreFileOnce() throws Exception {
        readyToStart();
        MainActivity main = startMain();
        // The same folder the export writes to.
        File root = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOCUMENTS), "SilvaLOGIS");
        root.mkdirs();
        File restore = new File(root, "restore.json");
        // A restore file holding one marking, a-2, flagged as created locally.
        Files.write(restore.toPath(), ("{\"annotations\":[{\"id\":\"a-2\",\"local_change\":\"created\",\"name\":\"Palautus\","
                + "\"user_id\":\"u-7\",\"type\":\"point\"}]}").getBytes(StandardCharsets.UTF_8));

        // onPositiveClick is called directly with the dialog's tag, as a confirmed dialog would
        // call it, with the other two arguments null.
        main.onPositiveClick("dialog_confirm_restore_sync", null, null);
        AppTestSupport.runServices();

        // restore.json no longer exists and restored.json does, so the file is moved aside once
        // sent.
        assertFalse(restore.exists());
        assertTrue(new File(root, "restored.json").exists());
        // Unlike logout and exit, the restore keeps the login.
        assertTrue(CorePreferences.hasAuthToken(app));
    }
}
