package com.melletor.karttaselaincore.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.database.sync.SyncDatabase2;
import com.melletor.karttaselaincore.database.sync.SyncItem;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.routes.RouteRecordingService;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.token.KeywordCompletitionView;
import com.melletor.karttaselaincore.token.KeywordToken;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** F2: the same form records a route. */
@RunWith(RobolectricTestRunner.class)
public class CreateAnnotationFragmentRouteTest {

    private MainActivity main;
    private Fragment form;

    @Before
    public void openTheForm() throws Exception {
        Context context = MapScreen.signIn();
        CorePreferences.setMapCenter(context, new LatLng(62.1234567, 25.7654321));
        // as D9 (deep link) and D11 (navigation target) set it
        CorePreferences.setCreatingAnnotation(context, true);
        main = MapScreen.start();
        form = main.getSupportFragmentManager().findFragmentByTag("bottom");
        assertTrue(form instanceof CreateAnnotationFragment);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
    }

    @Test
    public void recordRouteSavesTheRouteAndStartsTheRecording() {
        form.getView().findViewById(R.id.buttonRecordRoute).performClick();

        String id = CorePreferences.getRecordedRouteLocalId(main);
        SyncItem route = SyncDatabase2.getInstance(main).getAnnotation(id, false);
        assertTrue(route.isRoute());
        assertTrue(route.notes.length() > 0);
        assertTrue(CorePreferences.isTrackLocationEnabled(main));
        assertFalse(CorePreferences.isCreatingAnnotation(main));
        boolean started = false;
        for (android.content.Intent service; (service = shadowOf(main).getNextStartedService()) != null; ) {
            started |= RouteRecordingService.class.getName().equals(service.getComponent().getClassName());
        }
        assertTrue(started);
    }
}
