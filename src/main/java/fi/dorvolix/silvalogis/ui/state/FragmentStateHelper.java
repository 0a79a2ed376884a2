package fi.dorvolix.silvalogis.ui.state;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.melletor.karttaselaincore.annotations.CreateAnnotationFragment;
import com.melletor.karttaselaincore.map_feedback.CreateMapFeedbackFragment;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;

import fi.dorvolix.silvalogis.draw_and_measure.DrawAndMeasureFragment;

/**
 * Brings the fragments the framework restored into line with the state kept in the preferences.
 */
public class FragmentStateHelper {

    /**
     * A restored "bottom" fragment stays only while the preferences still ask for it (annotation,
     * then map feedback, then an edited geometry, as in MainActivity.refreshUi). Otherwise it is
     * removed, so refreshUi adds the one that fits.
     */
    public static void restore(FragmentManager fragmentManager, Context context) {
        Fragment bottom = fragmentManager.findFragmentByTag("bottom");
        if (bottom == null) {
            return;
        }

        boolean wanted;
        if (CorePreferences.isCreatingAnnotation(context)) {
            wanted = bottom instanceof CreateAnnotationFragment;
        } else if (CorePreferences.isMapFeedbackCreating(context)) {
            wanted = bottom instanceof CreateMapFeedbackFragment;
        } else if (AppSettings.getEditedGeometryId(context) != null) {
            wanted = bottom instanceof DrawAndMeasureFragment;
        } else {
            wanted = false;
        }

        if (!wanted) {
            fragmentManager.beginTransaction().remove(bottom).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
    }
}
