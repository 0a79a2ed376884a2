/*
 * Listens on the local broadcast bus for journal updates and measurement-file backend errors, and
 * opens dialogs on whatever AppCompatActivity the application reports as current. getInstance
 * builds the single receiver; its constructor registers it and also fills the static release-notes
 * table. getInstance must therefore run before showUpdateDialog reads that table. onReceive stores
 * backend errors in the notification database and then calls showNotifications. showUpdateDialog
 * compares the installed version code with the last one shown, then saves the current one.
 */
package fi.dorvolix.silvalogis.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;

import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationDatabase;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationsActivity;
import com.melletor.karttaselaincore.database.sync.changes.change_notifications.NotificationsDialog;
import com.melletor.karttaselaincore.harvesting_prd.HarvesterErrorMessages;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.KarttaselainApplication;
import fi.dorvolix.silvalogis.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateNotificationReceiver extends BroadcastReceiver {
    private final String tag = UpdateNotificationReceiver.class.getSimpleName();
    /**
     * Shared by the class. The constructor adds its three actions, and getInstance calls the
     * constructor only while no instance exists.
     */
    static final IntentFilter intentFilter = new IntentFilter();
    private static UpdateNotificationReceiver instance = null;
    /**
     * Maps a version-code key to HTML list items. LinkedHashMap keeps the order of the put calls
     * below, so notes are listed in that order in the dialog.
     */
    private static Map<Integer, String> releaseNotes;

    private UpdateNotificationReceiver(Context context) {
        intentFilter.addAction("broadcast_sync_succeeded");
        intentFilter.addAction("broadcast_journal_updated_succeeded");
        intentFilter.addAction("measurement_file_backend_error");

        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);

        releaseNotes = new LinkedHashMap<>();
        // Each key is the version code returned by offsetIdByArch for the given base number.
        // showUpdateDialog shows a note when its key is greater than the last version shown.
        releaseNotes.put(CorePreferences.offsetIdByArch(98),
                "<li>&nbsp;Ilmoitukset työmaiden tietojen muutoksista. Löydät ilmoitukset myös valikosta.</li>");

        releaseNotes.put(CorePreferences.offsetIdByArch(114),
                "<li>&nbsp;Sovellukseen on lisätty uusia kartta-aineistoja ja tuki vektorimuotoisen karttatiedon esittämiselle.</li>" +
                        "<li>&nbsp;Parannuksia tarkimpaan zoomitasoon.</li>");

        releaseNotes.put(CorePreferences.offsetIdByArch(118),
                "<li>&nbsp;Hakkuukoneilla uusi yhteenvetonäkymä, jossa näytetään kaikkien tavaralajien kertymät lohkolta sopimuksittain ja hakkuutavoittain</li>" +
                        "<li>&nbsp;Korjuulohkon kuvioille merkityt suojelukohteet ja muut lisätiedot näkee nyt uudesta koontinäkymästä.</li>");

        releaseNotes.put(CorePreferences.offsetIdByArch(121),
                "<li>&nbsp;\"SilvaLOGISissa voi nyt nauhoittaa omaa työjälkeään. Tallennettu reitti lähetetään metsäjärjestelmään 10 minuutin välein. Toiminnon saa käyttöön laittamalla Android-laitteen paikannuksen päälle ja avaamalla \"Työjäljet\" listan kartan sivupaneelista.\"</li>");

        releaseNotes.put(CorePreferences.offsetIdByArch(133),
                "<li>&nbsp;Hakkuu- ja ajokoneet voivat nyt mitata matkoja kartalla.</li>" +
                        "<li>&nbsp;Hakkuu- ja ajokoneet voivat nyt lisätä karttamerkkejä SilvaLOGISissa.</li>" +
                        "<li>&nbsp;Puutavara-autot ja ajokoneet voivat nyt välittää vaakatiedostoja suoraan SilvaPROn korjuulohkolle.</li>" +
                        "<li>&nbsp;Harvennushakkuun teemaväri on vaihdettu kartalla oranssiin.</li>");
    }

    /**
     * Creates the receiver on the first call, using that call's context for registration. Later
     * calls return the existing instance and ignore their context.
     */
    public static UpdateNotificationReceiver getInstance(Context context) {
        if (instance == null)
            instance = new UpdateNotificationReceiver(context);

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the journal-updated and backend-error actions lead to work here. The journal case
        // shows notifications only after the initial sync is done.
        if (intent.getAction().equals("broadcast_journal_updated_succeeded")) {
            if( CorePreferences.isInitialSyncDone(context) )
                showNotifications();
        } else if (intent.getAction().equals("measurement_file_backend_error")) {
            // Builds the error text from the three string extras and stores it first, so it is
            // already in the database when showNotifications runs.
            NotificationDatabase.getInstance(context).insertErrorNotification(HarvesterErrorMessages.buildErrorMessage(context,
                    intent.getStringExtra("measurement_file_backend_error_extra"),
                    intent.getStringExtra("measurement_file_backend_error_filename_extra"),
                    intent.getStringExtra("measurement_file_backend_error_assortment_extra")));
            showNotifications();
        }
    }

    /**
     * Shows notifications only when an activity is current and it is not already the notifications
     * screen, the initial sync has finished and an auth token exists. showIfUnseen then decides
     * whether anything is displayed.
     */
    public static void showNotifications() {
        AppCompatActivity dialogActivity = KarttaselainApplication.getCurrentAppCompatActivity();

        if (dialogActivity != null
                && !(dialogActivity instanceof NotificationsActivity)
                && CorePreferences.isInitialSyncDone(dialogActivity)
                && CorePreferences.hasAuthToken(dialogActivity)) {
            NotificationsDialog.showIfUnseen(dialogActivity);
        }
    }

    public static void showUpdateDialog() {
        // With no current activity this returns before saving, so the stored last-shown version is
        // unchanged and the check repeats on the next call.
        Activity dialogActivity = KarttaselainApplication.getCurrentAppCompatActivity();

        if (dialogActivity == null)
            return;

        try {
            PackageInfo packageInfo = dialogActivity.getPackageManager().getPackageInfo(dialogActivity.getPackageName(), 0);
            int currentVersion = packageInfo.versionCode ;
            int lastVersion = AppSettings.getLastShownWhatsNewVersion(dialogActivity);

            // The dialog is considered only for an upgrade where both versions are known. A -1 in
            // either skips it, but the current version is still saved further down.
            if( currentVersion != -1 && lastVersion != -1 && currentVersion > lastVersion ) {
                StringBuilder updateNotes = new StringBuilder();
                updateNotes.append("<ul>");
                boolean first = true;
                boolean hasNotes = false;

                // Collects each note whose key is above the last shown version. For example, with
                // keys 118, 121 and 133 and a last version of 120, the notes for 121 and 133 are
                // joined by a newline inside one <ul>.
                for (int id : releaseNotes.keySet())
                    if (id > lastVersion) {
                        if (first)
                            first = false;
                        else
                            updateNotes.append("\n");

                        updateNotes.append(releaseNotes.get(id));
                        hasNotes = true;
                    }
                updateNotes.append("</ul>");

                // hasNotes prevents an empty dialog when the upgrade passes no note key.
                if (hasNotes) {
                    AlertDialog.Builder dialogBuilder = DialogUtils.createTitledDialog(dialogActivity,
                            String.format(dialogActivity.getString(R.string.title_dialog_app_updated), packageInfo.versionName),
                            null, null);

                    StringBuilder message = new StringBuilder()
                            .append(dialogActivity.getString(R.string.title_dialog_app_updated_subtitle) + "\n\n")
                            .append(updateNotes);

                    // OK has no action of its own beyond the dialog closing.
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Html.fromHtml turns the message's markup and entities into styled text for
                    // the dialog.
                    dialogBuilder.setMessage(Html.fromHtml(message.toString()));
                    dialogBuilder.show();
                }
            }

            // Saved whether or not a dialog was shown, so a given version code triggers the dialog
            // at most once. An exception thrown earlier in the try block skips this save.
            AppSettings.setLastShownWhatsNewVersion(dialogActivity, currentVersion);

        } catch (Exception e) { e.printStackTrace(); }
    }
}
