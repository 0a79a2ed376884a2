package fi.dorvolix.silvalogis.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static final String SEED = "{\"users\":[{\"username\":\"kuski@example.fi\",\"password\":\"salasana1\","
            + "\"org_user_id\":\"u-7\",\"organization_id\":\"o-1\",\"organization_name\":\"Testimetsä\","
            + "\"email\":\"kuski@example.fi\",\"resource_id\":77,\"machine_type\":2,"
            + "\"certification_number\":\"CERT-7\",\"registration_number\":\"XYZ-7\"}],\"settings\":[]}";

    @Before
    public void startBackend() throws Exception {
        AppTestSupport.startBackend(SEED);
    }

    @After
    public void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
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
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
