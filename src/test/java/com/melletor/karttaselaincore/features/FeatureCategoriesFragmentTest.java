/*
 * Drives the feature categories tab of LayersActivity against a backend seeded with one category
 * and one feature row. In the first test, tapping the category while no local feature database
 * exists opens an update dialog and then a no-Wi-Fi dialog. Accepting both starts
 * FeaturesDbDownloadIntentService. After the services run, the test checks the stored database
 * version, its updated date and its count per type, and later taps toggle the category in the
 * shown set. The second test checks that a category without features_count still gets a row.
 * tearDown stops the backend and forgets the sign-in and sync state.
 */
package com.melletor.karttaselaincore.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import com.melletor.karttaselaincore.database.features.FeatureDatabase;
import com.melletor.karttaselaincore.layers.LayersActivity;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.StorageFolders;
import fi.dorvolix.silvalogis.testing.AppTestSupport;
import fi.dorvolix.silvalogis.testing.MapScreenStart;
import fi.dorvolix.silvalogis.testing.WorkDataSupport;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Feature categories: a category without local features asks for the feature database, which comes from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeatureCategoriesFragmentTest {

    /**
     * The category's feature_type_ids entry "12" matches provider_type_code 12 of the row in
     * FEATURES, which is what countByProviderTypes counts. Its server_version 3 matches the
     * version that findLatestFeaturesDb must report.
     */
    static final String CATEGORY = ",{\"id\":\"features\",\"server_version\":3,\"provider_text\":\"Museovirasto\","
            + "\"feature_categories\":[{\"id\":\"muinais\",\"name\":\"Muinaisjäännökset\",\"features_count\":\"1\","
            + "\"feature_type_ids\":[\"12\"]}]}";
    static final String FEATURES = ",\"features\":{\"version\":3,\"updated_date\":\"2026-11-30\",\"rows\":[{\"id\":\"f-1\","
            + "\"provider\":\"museovirasto\",\"provider_type_code\":12,\"type\":\"muinaisjaannos\",\"name\":\"Asuinpaikka\","
            + "\"type_name\":\"Muinaisjäännös\",\"additional_info\":\"\",\"location\":{\"type\":\"Point\",\"coordinates\":[24.95,60.18]}}]}";

    @After
    public void tearDown() throws Exception {
        AppTestSupport.stopBackend();
        AppTestSupport.resetApp();
        MapScreenStart.reset();
        WorkDataSupport.forgetSyncState();
    }

    @Test
    public void categoryAsksForTheFeatureDatabaseThenShowsItsFeatures() throws Exception {
        // The backend is started with both JSON pieces before sign-in, so the layers screen reads
        // this category when it is built.
        AppTestSupport.startBackend(MapScreenStart.seed(CATEGORY, FEATURES));
        Context context = MapScreenStart.signIn();
        LayersActivity activity = Robolectric.buildActivity(LayersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FeatureCategoriesFragment fragment = categories(activity);
        assertNotNull(fragment);
        ListView list = fragment.getListView();

        // no local features: the tap asks to update, the answer starts the download
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_update_features_db");
        assertNotNull(ask);
        ((android.support.v7.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the host has no Wi-Fi: the download is confirmed to run over mobile data
        ask = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_continue_feature_db_download_no_wifi");
        ((android.support.v7.app.AlertDialog) ask.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The service is checked as running before runServices, so the confirmation only starts
        // it; the checks after runServices expect it to have finished.
        assertTrue(FeaturesDbDownloadIntentService.isRunning());
        AppTestSupport.runServices();

        assertFalse(FeaturesDbDownloadIntentService.isRunning());
        // A null error means the download recorded no failure.
        assertEquals(null, FeaturesDbDownloadIntentService.getState().error);
        assertEquals(Integer.valueOf(3), StorageFolders.findLatestFeaturesDb(context).second);
        assertEquals("2026-11-30", FeatureDatabase.getInstance(context).getUpdatedDate());
        assertEquals(1, FeatureDatabase.getInstance(context).countByProviderTypes(Collections.singletonList("12")));

        // Now that local features exist, the same tap toggles the category instead of asking: the
        // first tap adds "muinais" and the second removes it.
        list.performItemClick(null, 1, 1);
        assertTrue(CorePreferences.getShownFeatureCategories(context).contains("muinais"));
        list.performItemClick(null, 1, 1);
        assertFalse(CorePreferences.getShownFeatureCategories(context).contains("muinais"));
    }

    @Test
    public void categoryWithoutFeatureCountIsListed() throws Exception {
        // Removing the features_count key from CATEGORY checks that a category without a count
        // still gives one adapter row.
        AppTestSupport.startBackend(MapScreenStart.seed(CATEGORY.replace("\"features_count\":\"1\",", ""), FEATURES));
        MapScreenStart.signIn();
        LayersActivity activity = Robolectric.buildActivity(LayersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        FeatureCategoriesFragment fragment = categories(activity);
        assertEquals(1, fragment.getListAdapter().getCount());
    }

    /** The layers screen's feature categories tab. */
    static FeatureCategoriesFragment categories(LayersActivity activity) {
        // Keeps the last matching fragment and returns null when no feature categories fragment is
        // attached, which the first test asserts against.
        FeatureCategoriesFragment fragment = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FeatureCategoriesFragment) {
                fragment = (FeatureCategoriesFragment) f;
            }
        }
        return fragment;
    }
}
