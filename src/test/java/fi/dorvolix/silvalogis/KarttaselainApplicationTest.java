package fi.dorvolix.silvalogis;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KarttaselainApplicationTest {

    @Test
    public void manifestApplicationTracksTheResumedActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof KarttaselainApplication);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        assertSame(controller.get(), KarttaselainApplication.getCurrentAppCompatActivity());
        controller.pause();
        assertNull(KarttaselainApplication.getCurrentAppCompatActivity());
    }
}
