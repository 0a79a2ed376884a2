/*
 * Runs a first-start pager of welcome pages, optionally followed by a migration page, and opens
 * the main activity when the user finishes or skips. onCreate fills the static pages array, which
 * the static adapter also reads, so it must be set before the adapter is attached. A single bottom
 * button drives navigation: it steps to the next page, and on the last page it either requests
 * permissions or acts on the stored migration status. finishWelcome records the final migration
 * status before starting the main activity and closing this one.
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

import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.map.MapManager;
import com.melletor.karttaselaincore.sync.SyncManager;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.migration.MigrationIntentService;
import fi.dorvolix.silvalogis.preferences.AppPreferences;
import fi.dorvolix.silvalogis.ui.main.MainActivity;
import fi.dorvolix.silvalogis.utils.PermissionChecker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, AlertDialogFragment.DialogCallback, MigrateFragment.ButtonTextListener {
    private static final String TAG = "WelcomeActivity";
    private WelcomePagerAdapter adapter;
    private Button skipButton;
    private ImageView backgroundImage;
    private WelcomeViewPager pager;
    /**
     * Index of the page whose button reads as a license acceptance; -1 matches no page, because
     * pager positions start at 0.
     */
    private int licensePage;
    /**
     * Whether a migration page follows the info pages; set once in onCreate and also given to the
     * adapter, so the page count and the button labels agree.
     */
    private boolean migrationNeeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With one info page, position 0 is that page and, when migration is pending, position 1
        // is the migration page.
        pages = new WelcomePage[] {
                new WelcomePage()
        };
        licensePage = -1;

        SyncManager.runSettingsSync(this);

        setContentView(R.layout.activity_welcome);

        migrationNeeded = MigrationIntentService.hasPendingMigration(this);

        backgroundImage = (ImageView) findViewById(R.id.welcomeBackgroundImage);
        skipButton = (Button) findViewById(R.id.welcomeSkipButton);
        pager = (WelcomeViewPager) findViewById(R.id.welcomeViewPager);
        adapter = new WelcomePagerAdapter(getSupportFragmentManager(), migrationNeeded);

        pager.setAdapter(adapter);
        // A limit of 10 is above the page count here, so every page stays attached and its
        // fragment stays in the adapter's map.
        pager.setOffscreenPageLimit(10);
        pager.addOnPageChangeListener(this);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With migration, the last index is pages.length, the migration page, so the step
                // test compares against pages.length rather than pages.length - 1. Example: with
                // pages.length 1, a click on page 0 moves to page 1, and a click on page 1 acts on
                // the migration status.
                if (migrationNeeded) {
                    if (pager.getCurrentItem() < pages.length) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } else {
                        // A completed import ends the welcome, a completed export asks to confirm
                        // skipping the import, an ongoing export or import is cancelled, and any
                        // other status asks to confirm skipping the migration.
                        if ("import_completed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
                            finishWelcome();
                        } else if ("export_completed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
                            // The dialog id comes back in onPositiveClick, which ends the welcome
                            // only for this id.
                            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_skip_migration", getString(R.string.confirm_import_skip_query), getString(R.string.welcome_button_skip), getString(R.string.cancel));
                        } else if ("export_ongoing".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
                            MigrationIntentService.cancel();
                        } else if ("import_onging".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
                            GpxImportIntentService.cancel();
                        } else {
                            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_skip_migration", getString(R.string.confirm_migration_skip_query), getString(R.string.welcome_button_skip), getString(R.string.cancel));
                        }
                    }
                } else {
                    if (pager.getCurrentItem() < pages.length - 1) {
                        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                    } else {
                        // Without migration, the last page first asks for any missing permissions;
                        // the answer arrives in onRequestPermissionsResult rather than here.
                        if (!PermissionChecker.hasAllPermissions(WelcomeActivity.this)) {
                            PermissionChecker.requestMissingPermissions(WelcomeActivity.this);
                        } else {
                            finishWelcome();
                        }
                    }
                }
            }
        });

        // A migration already in progress or finished opens straight on the migration page
        if ("export_ongoing".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))
                || "import_onging".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))
                || "failed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))
                || "import_completed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))
                || "export_completed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
            // Index pages.length is the page after the info pages, which the adapter fills with
            // the migration page.
            pager.setCurrentItem(pages.length, true);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        // The background is 1.5 times the screen width, which leaves room for onPageScrolled to
        // shift it sideways as pages move.
        imageLayoutParams.width = (int) (size.x * 1.5f);

        // Sets the label for the current page at start.
        updateSkipButton(pager.getCurrentItem());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, granted or not, leads on: without migration the welcome ends; with
        // migration the pager moves one page forward.
        if (!migrationNeeded) {
            finishWelcome();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPositiveClick(String id, String param1, String param2) {
        if ("dialog_skip_migration".equals(id)) {
            finishWelcome();
        }
    }

    private void finishWelcome() {
        // The HashMap cast selects which setSettings overload receives the null.
        MapManager.setSettings((HashMap) null);

        // A completed import becomes "restored"; every other status, including a skipped
        // migration, becomes "completed".
        if ("import_completed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
            AppPreferences.setMigrationStatus(this, "restored");
        } else {
            AppPreferences.setMigrationStatus(this, "completed");
        }

        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this activity, so back from the main activity does not return here.
        finish();
    }

    /**
     * Static so the static nested adapter can read it; onCreate reassigns it each time the
     * activity is created.
     */
    private static WelcomePage[] pages;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each page step scrolls the background by a third of its width divided by the page count.
        // Example: a 1620 px image and 1 page give 540 px per page, so position 0 at offset 0.5
        // scrolls 270 px.
        float width = ((float) backgroundImage.getWidth() / pages.length) / 3f;

        backgroundImage.setScrollX((int) ((float) position * width + width * positionOffset));
    }

    /**
     * Label rules mirror the click handler, so the last index is pages.length with migration and
     * pages.length - 1 without.
     */
    private void updateSkipButton(int position) {
        if (migrationNeeded) {
            if (position == licensePage) {
                skipButton.setText(getString(R.string.accept_license));
            } else if (position < pages.length) {
                skipButton.setText(R.string.welcome_button_next);
            } else {
                // On the migration page only a completed import reads as continue, matching the
                // click that ends the welcome directly in that state.
                if ("import_completed".equals(AppPreferences.getMigrationStatus(WelcomeActivity.this))) {
                    skipButton.setText(R.string.continue_button);
                } else {
                    skipButton.setText(R.string.welcome_button_skip);
                }
            }
        } else {
            if (position == licensePage) {
                skipButton.setText(getString(R.string.accept_license));
            } else if (position < pages.length - 1) {
                skipButton.setText(R.string.welcome_button_next);
            } else {
                skipButton.setText(R.string.welcome_button_start);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        updateSkipButton(position);

        // The adapter's own map is filled in getItem and emptied in destroyItem, so a page that
        // was destroyed returns null here.
        Fragment content = adapter.getFragment(position);
        if (content != null) { // the fragment may already have been destroyed
            View text = content.getView().findViewById(R.id.welcomePageText);
            // Only the page that is still current reveals its text view, and only if its layout
            // has one.
            if (text != null && position == pager.getCurrentItem()) {
                text.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) { }

    @Override
    public void onNegativeClick(String id, String param) {

    }

    @Override
    public void onCancel2(String id, String param) {

    }

    @Override
    public void onNeutralClick(String id, String param1, String param2) {

    }

    /**
     * Called by the migration page to show its own label; swiping is then disabled and page-change
     * events stop, so updateSkipButton can no longer overwrite this text.
     */
    @Override
    public void setButtonText(String text) {
        Button skipButton = (Button) findViewById(R.id.welcomeSkipButton);
        skipButton.setText(text);

        pager.setPagingEnabled(false);
        pager.removeOnPageChangeListener(this);
    }

    /**
     * Serializable so a page can travel in the fragment's argument Bundle.
     */
    private static class WelcomePage implements Serializable {
        public static class WelcomeSection implements Serializable {
            String title;
            String content;
            int imageRes;
        }
        public WelcomePage(WelcomeSection... sections) {
            this.sections = sections;
        }

        WelcomeSection[] sections;
    }

    /**
     * Shows the greeting layout for the first page, and otherwise one inflated view per section of
     * its page.
     */
    public static class WelcomePageFragment extends Fragment {
        WelcomePage page;
        boolean firstPage;

        /**
         * The page and flag go in the arguments so they come back when the system recreates the
         * fragment.
         */
        static WelcomePageFragment newInstance(WelcomePage page, boolean firstPage) {
            WelcomePageFragment fragment = new WelcomePageFragment();
            Bundle args = new Bundle();
            args.putSerializable("pageinfo", page);
            args.putBoolean("firstpage", firstPage);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                if (getArguments().containsKey("pageinfo")) {
                    page = (WelcomePage) getArguments().getSerializable("pageinfo");
                }
            }
            // Missing arguments mean the fragment is not the first page.
            firstPage = getArguments() != null ? getArguments().getBoolean("firstpage") : false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root;

            if (firstPage) {
                root = inflater.inflate(R.layout.welcome_first_page, container, false);

                TextView welcomeGreetings = (TextView) root.findViewById(R.id.welcome_greetings);
                welcomeGreetings.setText(Html.fromHtml(getString(R.string.welcome_greetings_text)));
                // The greeting is parsed as HTML, and LinkMovementMethod makes its links respond
                // to taps.
                welcomeGreetings.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                root = inflater.inflate(R.layout.welcome_page, container, false);
                LinearLayout sectionsLayout = (LinearLayout) root.findViewById(R.id.welcomePageSections);
                if (page != null) {
                    // Only the first section uses the title layout; every later section uses the
                    // left-aligned layout.
                    boolean showTitle = true;
                    for (WelcomePage.WelcomeSection section : page.sections) {
                        View sectionLayout;
                        if (showTitle) {
                            sectionLayout = inflater.inflate(R.layout.welcome_page_section_title, null);
                            showTitle = false;
                        }
                        else {
                            sectionLayout = inflater.inflate(R.layout.welcome_page_section_left_aligned, null);
                        }

                        TextView sectionTitle = (TextView) sectionLayout.findViewById(R.id.welcomeSectionTitle);
                        // A null or empty title or content hides its view instead of leaving a
                        // blank gap, and an imageRes of -1 hides the image.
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
            }
            return root;
        }
    }

    /**
     * Page count is the info pages plus one migration page when enabled; a position-to-fragment
     * map lets the activity reach a page's view.
     */
    public static class WelcomePagerAdapter extends FragmentStatePagerAdapter {
        boolean migrationEnabled;
        Map<Integer, Fragment> fragments = new HashMap<>();
        public WelcomePagerAdapter(FragmentManager fm, boolean migrationEnabled) {
            super(fm);
            this.migrationEnabled = migrationEnabled;
        }

        @Override
        public int getCount() {
            return pages.length + (migrationEnabled ? 1 : 0);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // the page after the info pages is the migration page
            if (position == pages.length) {
                fragment = new MigrateFragment();
            } else {
                // Position 0 gets the greeting layout; later info positions are built from their
                // sections.
                fragment = WelcomePageFragment.newInstance(pages[position], position == 0);
            }
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the entry on destroy makes getFragment return null for that position
            // instead of a fragment without a view.
            fragments.remove(position);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }
    }
}
