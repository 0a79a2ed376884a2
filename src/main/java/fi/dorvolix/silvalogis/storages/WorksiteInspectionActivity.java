/*
 * Shows a worksite's storage balances read-only and lets the user mark the worksite done or not
 * done. onCreate finds the worksite and its LohkoResource record, using the selected forwarder's
 * resource when the machine type equals 1 and the app's own resource otherwise. It then builds the
 * tables in refreshStorages, which also runs on every resume. Completion goes through a confirm
 * dialog, preceded by an offer to stop route recording if one is active, and is written through
 * updateWorkState followed by a "storage_data_saved" local broadcast.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.Machine;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.routes.RouteRecorder;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DecimalUtils;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.KarttaselainApplication;
import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;

public class WorksiteInspectionActivity
        extends AppCompatActivity
        implements AlertDialogFragment.DialogCallback {
    private StorageInfoTable storageTable;

    private String worksiteId;
    private String highlightKey;
    private WorkSite worksite;
    private LohkoResource worksiteRecord;
    private boolean completed;

    private Machine machine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppSettings.getDefaultPreferences(this);

		// Reads the extras under the "pvt" and "vkoodi" keys that start() writes.
		worksiteId = getIntent().getStringExtra("pvt");
		highlightKey = getIntent().getStringExtra("vkoodi");
        if (((KarttaselainApplication)getApplication()).getStorage() == null) {
            // No storage data available
            finish();
            return;
        }

        setContentView(R.layout.activity_worksite_inspection);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

        worksite = SyncDatabase.getInstance(this).getLohko(worksiteId);

        // With machine type 1, a selected forwarder is required, and its resource id decides which
        // worksite record is loaded.
        if (AppSettings.getMachineType(this).equals(1)) {
            machine = SyncDatabase.getInstance(this).getMachine(AppSettings.getSelectedForwarder(this));
            if (machine == null) {
                DialogUtils.showMessageDialog(this, getString(R.string.app_name), "Ajokonetta ei ole valittu.");
                finish();
                return;
            }
            // The machine's resourceId is parsed with Integer.valueOf, which throws
            // NumberFormatException if it is not numeric.
            worksiteRecord = SyncDatabase.getInstance(this).getLohkoResource(Integer.valueOf(machine.resourceId), worksiteId);
        }
        else {
            worksiteRecord = SyncDatabase.getInstance(this).getLohkoResource(AppSettings.getResourceId(this), worksiteId);
        }

        // The stored done flag sets the starting state shown by setCompleted and the menu.
        completed = worksiteRecord.done;

        refreshStorages();

		getSupportActionBar().setTitle(worksite.tPiste);
		getSupportActionBar().setSubtitle(worksite.worksiteCode);
        setCompleted(completed);

        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("broadcast_sync_succeeded");
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, broadcastFilter);
    }

    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        refreshStorages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    /**
     * Reloads the shared storage table for the record's resource code, rebuilds the info table,
     * and, unless the worksite is completed, lists each row with a positive balance. The loop
     * skips the last row: with 5 rows, only rows 0 to 3 are checked.
     */
    protected void refreshStorages() {
        // Initialize tables
        StorageStockTable storage = ((KarttaselainApplication)getApplication()).getStorage();
        storage.reload(worksiteRecord.resourceCode);

        storageTable = new StorageInfoTable((TableLayout) findViewById(R.id.storagesTable),
                (TableLayout)findViewById(R.id.totalsTable),
                storage,
                worksiteRecord.resourceCode);

        boolean uncompletedForwardings = false;
        StringBuilder message = new StringBuilder();
        TextView explanationText = (TextView)findViewById(R.id.unforwarded_explanation_text);

        if (!completed) {
            for (int i = 0; i < storage.getRowCount() - 1; i++) {
                BigDecimal balance = storage.getBalance(i);
                if (balance.compareTo(BigDecimal.ZERO) > 0) {
                    uncompletedForwardings = true;

                    String name = storage.getRowDescription(i);
                    // Entries go one per line as the row description, a space, the formatted
                    // balance and then the m3code string with no space.
                    if (message.length() > 0) message.append("\n");
                    message.append(name);
                    message.append(" ");
                    message.append(DecimalUtils.format(balance));
                    message.append(getString(R.string.m3code));
                }
            }
        }

        explanationText.setText(message.toString());

        // The unforwarded layout is only hidden here, never made visible again.
        if (!uncompletedForwardings) {
            findViewById(R.id.unforwarded_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.storages_inspection_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Completion is offered only while the worksite is not done, and saving is never offered
        // on this screen.
        menu.findItem(R.id.menu_item_complete_worksite).setVisible(!completed);
        menu.findItem(R.id.menu_item_save).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.menu_item_complete_worksite) {
            // A recorded route id means recording is active; it must be stopped before completion,
            // and the dialog's positive answer does that.
            if (CorePreferences.getRecordedRouteLocalId(this) != null) {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "confirm_stop_route_recording",
                        "Reitin tallennus on lopetettava ennen työmaan valmiiksi kuittausta. Lopetetaanko reitin tallennus nyt?",
                        getString(R.string.yes), getString(R.string.no));
            }
            else {
                confirmCompletion();
            }
            return true;
        } else if (id == R.id.menu_item_uncomplete_worksite) {
            Toast.makeText(this, "Työmaa merkitty keskeneräiseksi.", Toast.LENGTH_LONG).show();

            // Marking the worksite unfinished updates the screen and saves right away, without a
            // confirm dialog.
            setCompleted(false);
            saveWorksite(false);

            TextView info = (TextView) findViewById(R.id.text_info);
            info.setVisibility(View.GONE);

            return true;
        }

        return false;
    }

    private void confirmCompletion() {
        String dialogMessage = "Kuitataanko työmaa valmiiksi?";
        // machine is set only in the machine type 1 path, so the forwarder's registration number
        // appears only there.
        if (machine != null) {
            dialogMessage = "Kuitataanko työmaa valmiiksi ajokoneelle " + machine.registrationNumber + "?";
        }

        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_confirm_done",
                dialogMessage,
                getString(R.string.yes), getString(R.string.no));
    }

    /**
     * Sets the flag, shows or hides the done text, and rebuilds the menu so the complete item
     * follows the new state.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
        if (completed) {
            ((TextView) findViewById(R.id.text_info)).setText("Työmaa on valmis.");
            ((TextView) findViewById(R.id.text_info)).setVisibility(View.VISIBLE);
        }
        else {
            ((TextView) findViewById(R.id.text_info)).setVisibility(View.GONE);
        }

        invalidateOptionsMenu();
    }

    /**
     * Writes the work state and then broadcasts "storage_data_saved" so other listeners can
     * reload.
     */
    private void saveWorksite(boolean completed) {
        worksiteRecord.updateWorkState(this, false, completed, SyncDatabase.getInstance(this));

        Intent intent = new Intent("storage_data_saved");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void start(Context context, String pvt, String highlightVkoodi) {
        Intent intent = new Intent(context, WorksiteInspectionActivity.class);
        intent.putExtra("pvt", pvt);
        intent.putExtra("vkoodi", highlightVkoodi);
        context.startActivity(intent);
    }

    @Override
    public void onPositiveClick(String tag, String data, String data2) {
        // On confirmation the screen is updated before the state is saved, and the unforwarded
        // list is hidden.
        if (tag.equals("dialog_confirm_done")) {
            Toast.makeText(this, "Työmaa valmis.", Toast.LENGTH_LONG).show();

            setCompleted(true);
            saveWorksite(true);

            findViewById(R.id.unforwarded_layout).setVisibility(View.GONE);
        }
        else if (tag.equals("confirm_stop_route_recording")) {
            // Recording is stopped first, and then the normal completion dialog is shown.
            RouteRecorder.getInstance().stopRecording(this);
            confirmCompletion();
        }
    }

    @Override
    public void onNeutralClick(String tag, String data, String data2) {

    }

    @Override
    public void onNegativeClick(String tag, String data) {

    }

    @Override
    public void onCancel2(String tag, String data) {

    }

}
