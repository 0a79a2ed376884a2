/*
 * Opens the about screen and checks that the page handed to its WebView has the version number
 * filled in where a placeholder stood. It also checks that a link tapped in the page is passed to
 * another app as a view intent instead of loading inside the WebView.
 */
package fi.dorvolix.silvalogis.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** About: the bundled page with the version filled in; links open in the browser. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.resetApp();
    }

    @Test
    public void showsTheAboutPageWithTheVersionAndOpensLinksOutside() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // The shadow records the last loadDataWithBaseURL call, so data is the HTML after the
        // version was substituted.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("1.33"));
        assertFalse(page.contains("[APP_VERSION_NUMBER]"));

        // Calling the client directly stands for a link tap; the activity must answer by starting
        // a view intent for the same address.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.fi/");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.fi/", opened.getDataString());
    }
}
