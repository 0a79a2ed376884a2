package fi.dorvolix.silvalogis.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.trackers.TrackersActivity;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.SignedIn;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer rows whose handlers exist: trackers (main list), offline mode (account list). */
@RunWith(RobolectricTestRunner.class)
public class DrawerFragmentTest {

    static final String LAYERS = "{\\\"default_map_id\\\":\\\"maastokartta\\\",\\\"categories\\\":[{\\\"id\\\":\\\"base\\\",\\\"name\\\":\\\"Taustakartat\\\","
            + "\\\"maps\\\":[{\\\"id\\\":\\\"maastokartta\\\",\\\"z-order\\\":0,\\\"category\\\":\\\"base\\\",\\\"type\\\":\\\"base\\\",\\\"kind\\\":\\\"maasto\\\","
            + "\\\"background_color\\\":\\\"#ffffff\\\",\\\"name\\\":\\\"Maastokartta\\\",\\\"version\\\":1,\\\"provider\\\":\\\"mml\\\",\\\"provider_text\\\":\\\"MML\\\","
            + "\\\"projection\\\":\\\"EPSG:3067\\\",\\\"min_zoom_level\\\":4,\\\"max_zoom_level\\\":16,\\\"free_use_allowed\\\":true}]}]}";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    private static int row(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((DrawerItem) adapter.getItem(i)).getId() == id) {
                return i;
            }
        }
        throw new AssertionError("no drawer row " + id);
    }

    @Test
    public void trackersAndOfflineRowsAreThereAndAct() throws Exception {
        AppTestSupport.startBackend(SignedIn.seed(1, "{}").replace("\"settings\":[",
                "\"settings\":[{\"key\":\"map_layer_list\",\"stringValue\":\"" + LAYERS + "\"},"));
        Context context = SignedIn.signIn();
        AppPreferences.setFirstUse(context, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start-up's own hand-ons
        }

        ListView menu = (ListView) main.findViewById(R.id.drawer_list);
        int trackers = row(menu, R.string.title_activity_trackers);
        row(menu, R.string.title_activity_annotations_menu);
        row(menu, R.string.title_activity_map_feedback);
        menu.performItemClick(menu.getAdapter().getView(trackers, null, menu), trackers, trackers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackersActivity.class.getName(), opened.getComponent().getClassName());

        ListView account = (ListView) main.findViewById(R.id.drawer_list_user_info);
        row(account, R.string.menu_license);
        row(account, R.string.menu_wifi_only);
        int offline = row(account, R.string.menu_offline);
        account.performItemClick(account.getAdapter().getView(offline, null, account), offline, offline);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(CorePreferences.isOfflineMode(context));
    }
}
