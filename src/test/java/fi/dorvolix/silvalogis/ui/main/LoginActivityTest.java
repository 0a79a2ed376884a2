/*
 * Exercises the login screen against a backend holding one user. A correct username and password
 * store user id u-7 and an auth token, start the map screen and finish the login screen. A wrong
 * password leaves no token and shows the failure dialog, and a blank password is marked as
 * required without any request. Another test checks that a refused token refresh leads the map
 * screen to log out while keeping app data, so the same user logging in again still finds the
 * stored migration status. The backend starts before each test; after it, the backend stops and
 * the app and map screen statics are reset.
 */
package fi.dorvolix.silvalogis.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;
import android.widget.EditText;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncManager;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * org_user_id u-7 is what getUserId returns after login; settings is empty, so only the user
     * reaches the app.
     */
    static final String SEED = "{\"users\":[{\"username\":\"kuski@example.fi\",\"password\":\"salasana1\","
            + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
            + "\"email\":\"kuski@example.fi\",\"resource_id\":77,\"machine_type\":2,"
            + "\"certification_number\":\"7\",\"registration_number\":\"XYZ-7\"}],\"settings\":[]}";

    @Before
    public void startBackend() throws Exception {
        AppTestSupport.startBackend(SEED);
    }

    @After
    public void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        // Needed here because a successful login starts MainActivity.
        MainActivityTest.forgetStatics();
    }

    @Test
    public void logInSavesTheAccountAndOpensTheMap() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("kuski@example.fi");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("salasana1");
        activity.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();

        assertEquals("u-7", CorePreferences.getUserId(activity));
        assertTrue(CorePreferences.hasAuthToken(activity));
        // The next started activity must be the map screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameUserAfterARefusedRefreshKeepsTheData() throws Exception {
        MainActivityTest.logIn();
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setMigrationStatus(app, "completed");
        // The migration status is data that must survive the logout. The two tokens then make the
        // settings sync's refresh be refused.
        CorePreferences.setAuthToken(app, "expired-token");
        CorePreferences.setRefreshToken(app, "refused-token");
        SyncManager.runSettingsSync(app);
        AppTestSupport.runServices();
        // the refused refresh relaunches the map screen, which logs out keeping the data
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create();
        assertNull(CorePreferences.getUserId(app));

        MainActivityTest.logIn();
        assertEquals("u-7", CorePreferences.getUserId(app));
        // The migration status outlives the logout and the second login, so the data was kept.
        assertEquals("completed", AppPreferences.getMigrationStatus(app));
    }

    @Test
    public void wrongPasswordShowsTheInvalidLoginMessageAndLogsNoOneIn() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("kuski@example.fi");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("salasana2");
        activity.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();

        assertFalse(CorePreferences.hasAuthToken(activity));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The progress dialog is gone, and the failure dialog carries the invalid_login text in
        // its standard message view.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_logging_in"));
        DialogFragment failed = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_login_failed");
        TextView message = failed.getDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.invalid_login), message.getText().toString());
    }

    @Test
    public void emptyFieldIsMarkedRequiredAndNothingIsSent() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.usernameEditText);
        EditText password = activity.findViewById(R.id.passwordEditText);
        username.setText("kuski@example.fi");
        // Three spaces count as empty: the password gets the required_field error, the filled
        // username gets none, no progress dialog appears and no username is remembered.
        password.setText("   ");
        activity.findViewById(R.id.loginButton).performClick();
        AppTestSupport.runServices();

        assertEquals(activity.getString(R.string.required_field), String.valueOf(password.getError()));
        assertNull(username.getError());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog_logging_in"));
        assertFalse(CorePreferences.hasAuthToken(activity));
        assertEquals("", CorePreferences.getRememberMeUsername(activity));
    }
}
