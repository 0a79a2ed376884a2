/*
 * Shows the about page. An HTML template read from a raw resource has its bracketed placeholders
 * filled with the package version name and with string resources, and is then rendered in a
 * WebView. When the page finishes loading, the progress bar is hidden and the WebView made
 * visible. Any link tapped in the page is handed to an external ACTION_VIEW handler instead of the
 * WebView. The home button navigates up to the parent activity.
 */
package fi.dorvolix.silvalogis.ui.about;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.utils.RawResourceReader;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        String content = RawResourceReader.readRawResource(this, R.raw.about);

        // Replace app version number variable
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // If the package lookup throws, this line is skipped, and the version placeholder
            // stays in the page as written.
            content = content.replace("[APP_VERSION_NUMBER]", versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AboutActivity", "Package name not found.");
        }

        content = content.replace("[COPYRIGHT_YEAR]", getString(R.string.copyright_year));
        content = content.replace("[APP_NAME]", getString(R.string.app_name));
        content = content.replace("[APP_VERSION]", getString(R.string.version));
        content = content.replace("[USED_LIBRARIES]", getString(R.string.about_used_libraries));
        content = content.replace("[TO_THE_TOP]", getString(R.string.to_the_top));

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);

        WebViewClient client = new WebViewClient() {

            // Returning true stops the WebView from also loading the link itself after it has been
            // handed to ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Open link in external browser
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(intent);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        };

        webView.setWebViewClient(client);
        // Loads the filled template from memory as UTF-8 HTML. With a null base URL, relative
        // links have no site to resolve against.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
