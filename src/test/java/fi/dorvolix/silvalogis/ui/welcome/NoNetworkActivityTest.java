/*
 * Checks the no-network branch of the first start. With the shadow connectivity manager reporting
 * no active network, MainActivity starts NoNetworkActivity, which shows the first-use text and
 * keeps waiting while services run offline. Once a connected Wi-Fi network is reported and a
 * connectivity broadcast is sent, running the services makes it finish and start
 * InitialDownloadPendingActivity. Setup and teardown match the download test: seeded backend and
 * cleared layer list, then backend stop, app reset and static reset.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import com.melletor.karttaselaincore.settings.CorePreferences;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.ui.main.MainActivityTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Without a network the first start waits; the network job hands on to the initial download. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        AppTestSupport.startBackend(MainActivityTest.SEED);
        CorePreferences.clearMapLayerList(app);
    }

    @After
    public void stopBackend() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MainActivityTest.forgetStatics();
    }

    @Test
    public void networkComingBackHandsOnToTheInitialDownload() throws Exception {
        MainActivityTest.logIn();
        AppPreferences.setMigrationStatus(app, "completed");
        // The shadow is kept so the test can later switch the reported network back on.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A null active network is how the shadow reports being offline; it is set before
        // MainActivity is created so its start-up routing sees it.
        network.setActiveNetworkInfo(null);
        Intent waiting = shadowOf(Robolectric.buildActivity(MainActivity.class).create().get()).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), waiting.getComponent().getClassName());

        NoNetworkActivity activity = Robolectric.buildActivity(NoNetworkActivity.class, waiting).setup().get();
        assertEquals(app.getString(R.string.network_connection_required_text_first_use),
                ((TextView) activity.findViewById(R.id.welcomePageText)).getText().toString());
        // Running services while still offline must neither finish the screen nor start anything,
        // so the hand-off can only follow the network's return.
        AppTestSupport.runServices();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The network info is replaced before the broadcast is sent, so whatever reacts to the
        // broadcast reads a connected network.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast alone is not enough; the work it queues only runs here.
        AppTestSupport.runServices();

        assertTrue(activity.isFinishing());
        assertEquals(InitialDownloadPendingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
