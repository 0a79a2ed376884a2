/*
 * Finds the fragment added under the tag in the activity's support fragment manager and returns
 * its dialog, or null when no fragment has that tag.
 */
package fi.dorvolix.silvalogis.testing;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

/** The support AlertDialog a DialogFragment shows under a tag. */
public final class Dialogs {

    private Dialogs() {
    }

    public static AlertDialog shown(FragmentActivity activity, String tag) {
        // The cast throws ClassCastException if the tagged fragment is not a DialogFragment.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
