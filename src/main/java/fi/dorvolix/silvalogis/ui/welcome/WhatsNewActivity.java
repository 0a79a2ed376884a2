/*
 * Shows a pager of informational pages and then opens the main activity. onCreate builds the pages
 * from two conditions, whether the legacy shared preferences file exists and whether the
 * subscription is a trial, and stores them in a static array that the adapter reads. When neither
 * condition holds, it finishes at once. finishWhatsNew copies the legacy map type, center, zoom
 * and overlays into the current preferences, starts the cache clearing service, and clears the
 * first-use flag on every exit.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.settings.MapLayer;
import com.melletor.karttaselaincore.utils.StorageFolders;
import com.mapbox.mapboxsdk.geometry.LatLng;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.migration.MigrationIntentService;
import fi.dorvolix.silvalogis.migration.legacy.LegacyPreferences;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.ui.main.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WhatsNewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "WhatsNewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no legacy preferences file and no trial subscription no page would be built, so it
        // leaves before any layout is set.
        if (!"trial".equals(CorePreferences.getSubscriptionType(this)) && !StorageFolders.getSharedPreferencesFile(this).exists()) {
            // no new pages
            finishWhatsNew();
            return;
        }

        ArrayList<WhatsNewPage> newPages = new ArrayList<>();
        // The legacy file adds two pages and a trial adds one more, so the pager holds one, two or
        // three pages.
        if (StorageFolders.getSharedPreferencesFile(this).exists()) {
            newPages.add(new WhatsNewPage(
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_1_title_1), getString(R.string.whats_new_page_1_content_1), -1),
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_1_title_2), getString(R.string.whats_new_page_1_content_2), R.drawable.ic_welcome_map_cache),
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_1_title_3), getString(R.string.whats_new_page_1_content_3), R.drawable.ic_welcome_offline)
            ));
            newPages.add(new WhatsNewPage(
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_2_title_1), getString(R.string.whats_new_page_2_content_1), -1),
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_2_title_2), getString(R.string.whats_new_page_2_content_2), R.drawable.ic_welcome_layers),
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_2_title_3), getString(R.string.whats_new_page_2_content_3), R.drawable.ic_welcome_logo),
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_2_title_4), getString(R.string.whats_new_page_2_content_4), R.drawable.ic_welcome_smart_features)
            ));
        }

        if ("trial".equals(CorePreferences.getSubscriptionType(this))) {
            newPages.add(new WhatsNewPage(
                    new WhatsNewPage.WhatsNewSection(getString(R.string.whats_new_page_3_title_1), null, -1),
                    new WhatsNewPage.WhatsNewSection(null, getString(R.string.whats_new_page_3_content_1), R.drawable.ic_welcome_license),
                    new WhatsNewPage.WhatsNewSection(null, getString(R.string.whats_new_page_3_content_2), -1)
            ));
        }

        // Must be set before setAdapter, because getCount and getItem read this static array.
        pages = newPages.toArray(new WhatsNewPage[newPages.size()]);

        setContentView(R.layout.activity_whats_new);

        backgroundImage = (ImageView) findViewById(R.id.whatsNewBackgroundImage);
        continueButton = (Button) findViewById(R.id.whatsNewContinueButton);
        pager = (WhatsNewViewPager) findViewById(R.id.whatsNewViewPager);
        adapter = new WhatsNewPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(adapter);
        // Above the three-page maximum, so every page stays attached and its fragment stays in the
        // adapter's map.
        pager.setOffscreenPageLimit(10);
        pager.addOnPageChangeListener(this);

        // Sets the label for position 0 with the same rule as onPageSelected. Example: one page
        // reads as start at once, while two or three pages read as next.
        if (pages.length > 1) {
            continueButton.setText(R.string.welcome_button_next);
        } else {
            continueButton.setText(R.string.welcome_button_start);
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last index is pages.length - 1; a click there ends the pager instead of
                // moving.
                if (pager.getCurrentItem() < pages.length - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                } else {
                    finishWhatsNew();
                }
            }
        });

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        // The background is 1.5 times the screen width, giving onPageScrolled room to shift it.
        imageLayoutParams.width = (int) (size.x * 1.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void finishWhatsNew() {
        // Legacy settings move over only when the legacy file exists, and center and zoom are
        // copied only when a legacy map type was found.
        if (StorageFolders.getSharedPreferencesFile(this).exists()) {
            MapLayer defaultLayer = LegacyPreferences.getMapType(this);
            if (defaultLayer != null) {
                CorePreferences.setMapType(this, defaultLayer);

                LatLng center = LegacyPreferences.getMapCenter(this);
                if (center != null) {
                    CorePreferences.setMapCenter(this, center);
                }

                Integer zoom = LegacyPreferences.getZoomLevel(this);
                if (zoom != null) {
                    // Zoom is clamped into the layer's range. Example: with min 3 and max 16, a
                    // stored 18 becomes 16 and a stored 1 becomes 3.
                    zoom = Math.max(defaultLayer.minZoomLevel, zoom);
                    zoom = Math.min(defaultLayer.maxZoomLevel, zoom);
                    CorePreferences.setZoomLevel(this, zoom);
                }
            }

            // Each legacy map type is added as an overlay, whether or not a default layer was
            // found.
            for (MapLayer layer : LegacyPreferences.getMapTypes(this)) {
                CorePreferences.addMapOverlay(this, layer);
            }

            MigrationIntentService.startClearCache(this);
        }

        // Runs on every exit, including the early return from onCreate.
        AppPreferences.setFirstUse(this, false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private WhatsNewViewPager pager;
    private ImageView backgroundImage;
    private WhatsNewPagerAdapter adapter;
    private Button continueButton;

    /**
     * Static so the static adapter can read it; rebuilt each time onCreate runs past the early
     * exit.
     */
    private static WhatsNewPage[] pages;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each page step scrolls the background by a third of its width divided by the page count.
        // Example: a 1620 px image and 3 pages give 180 px per page, so position 1 at offset 0.5
        // scrolls 270 px.
        float width = ((float) backgroundImage.getWidth() / pages.length) / 3f;
        backgroundImage.setScrollX((int) ((float) position * width + width * positionOffset));
    }

    @Override
    public void onPageSelected(int position) {
        if (position < pages.length - 1) {
            continueButton.setText(R.string.welcome_button_next);
        } else {
            continueButton.setText(R.string.welcome_button_start);
        }

        // Fragments are tracked by the adapter's map, so a destroyed page returns null here.
        Fragment content = adapter.getFragment(position);
        if (content != null) { // the fragment may already have been destroyed
            View text = content.getView().findViewById(R.id.welcomePageText);
            if (text != null && position == pager.getCurrentItem()) {
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) { }

    private static class WhatsNewPage implements Serializable {
        public static class WhatsNewSection implements Serializable {
            public WhatsNewSection(String title, String content, int imageRes) {
                this.title = title;
                this.content = content;
                this.imageRes = imageRes;
            }

            String title;
            String content;
            int imageRes;
        }
        public WhatsNewPage(WhatsNewSection... sections) {
            this.sections = sections;
        }

        WhatsNewSection[] sections;
    }

    /**
     * Builds every page from its sections, with no separate greeting layout.
     */
    public static class WhatsNewPageFragment extends Fragment {
        WhatsNewPage page;

        static WhatsNewPageFragment newInstance(WhatsNewPage page) {
            WhatsNewPageFragment fragment = new WhatsNewPageFragment();
            Bundle args = new Bundle();
            args.putSerializable("pageinfo", page);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                if (getArguments().containsKey("pageinfo")) {
                    page = (WhatsNewPage) getArguments().getSerializable("pageinfo");
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.whats_new_page, container, false);
            LinearLayout sectionsLayout = (LinearLayout) root.findViewById(R.id.whatsNewPageSections);
            if (page != null) {
                boolean showTitle = true;
                // Only the first section uses the title layout; a null or empty title or content
                // hides its view, and an imageRes of -1 hides the image.
                for (WhatsNewPage.WhatsNewSection section : page.sections) {
                    View sectionLayout;
                    if (showTitle) {
                        sectionLayout = inflater.inflate(R.layout.welcome_page_section_title, null);
                        showTitle = false;
                    }
                    else {
                        sectionLayout = inflater.inflate(R.layout.welcome_page_section_left_aligned, null);
                    }

                    TextView sectionTitle = (TextView) sectionLayout.findViewById(R.id.welcomeSectionTitle);
                    if (!TextUtils.isEmpty(section.title)) {
                        sectionTitle.setText(Html.fromHtml(section.title));
                        sectionTitle.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        sectionTitle.setVisibility(View.GONE);
                    }

                    TextView sectionText = (TextView) sectionLayout.findViewById(R.id.welcomeSectionText);
                    if (!TextUtils.isEmpty(section.content)) {
                        sectionText.setText(Html.fromHtml(section.content));
                        sectionText.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        sectionText.setVisibility(View.GONE);
                    }

                    ImageView sectionImage = (ImageView) sectionLayout.findViewById(R.id.welcomeSectionImage);
                    if (section.imageRes != -1) {
                        sectionImage.setImageResource(section.imageRes);
                    } else {
                        sectionImage.setVisibility(View.GONE);
                    }
                    sectionsLayout.addView(sectionLayout);
                }
            }
            return root;
        }
    }

    /**
     * Page count is exactly the static pages array; the position-to-fragment map lets
     * onPageSelected reach a page's view.
     */
    public static class WhatsNewPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, Fragment> fragments = new HashMap<>();
        public WhatsNewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {
            WhatsNewPageFragment fragment = WhatsNewPageFragment.newInstance(pages[position]);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry on destroy makes getFragment return null for that position.
            fragments.remove(position);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }
}
