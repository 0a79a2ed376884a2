/*
 * Starts GPX import or export in background services and reports their progress on screen. The
 * progress layout and the button layout are shown one at a time through setProgressMessage: any
 * text, including an empty string, shows progress; null brings the buttons back. Each success,
 * failure or cancellation broadcast calls it with null, and each progress broadcast rewrites the
 * text from the counts it carries. Export first asks to confirm overwriting when the export file
 * already exists. The dialog's positive click then starts the same export path as a direct tap.
 */
package com.melletor.karttaselaincore.annotations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melletor.karttaselaincore.R;
import com.melletor.karttaselaincore.gpx.GpxExportIntentService;
import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.StorageFolders;

public class ImportExportActivity extends AppCompatActivity implements AlertDialogFragment.DialogCallback {

    /**
     * These two layouts take turns being visible, and only setProgressMessage and the
     * running-service check in onCreate change them.
     */
    private View progressLayout;
    private View buttonsLayout;
    private Button cancelButton;
    private TextView progressText;

    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Success shows the backup folder in the dialog and returns to the button layout.
            if (intent.getAction().equals("import_succeeded")) {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                        String.format(getString(R.string.import_succeeded),
                                StorageFolders.getBackupFolder(ImportExportActivity.this)),
                        getString(R.string.back), null);
                setProgressMessage(null);
            } else if (intent.getAction().equals("import_failed")) {
                // A reason supplied by the service takes priority; without one the generic
                // import-failed string is shown.
                String errorMessage = intent
                        .getStringExtra("extra_import_fail_reason");
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                        errorMessage != null ? errorMessage : getString(R.string.import_failed),
                        getString(R.string.back), null);
                setProgressMessage(null);
            } else if (intent.getAction()
                    .equals("import_progress")) {
                String fileName = intent
                        .getStringExtra("extra_import_progress_file_name");
                // Missing count extras default to 0, so the message still formats.
                int totalPlaceCount = intent
                        .getIntExtra("extra_import_progress_place_count", 0);
                int totalRouteCount = intent
                        .getIntExtra("extra_import_progress_route_count", 0);
                setProgressMessage(String.format(getString(R.string.import_progress_info),
                        fileName, totalPlaceCount, totalRouteCount));
            } else if (intent.getAction().equals("export_succeeded")) {
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                        String.format(getString(R.string.export_succeeded),
                                StorageFolders.getExportGpxFile(ImportExportActivity.this)),
                        getString(R.string.back), null);
                setProgressMessage(null);
            } else if (intent.getAction().equals("export_failed")) {
                String errorMessage = intent
                        .getStringExtra("extra_export_fail_reason");
                AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                        errorMessage != null ? errorMessage : getString(R.string.export_failed),
                        getString(R.string.back), null);
                setProgressMessage(null);
            } else if (intent.getAction().equals("export_progress")) {
                // Example: processed 40 and total 200 are formatted into the export progress
                // string; both are 0 if the extras are absent.
                int processed = intent
                        .getIntExtra("extra_export_progress_processed_count", 0);
                int totalCount = intent
                        .getIntExtra("extra_export_progress_total_count", 0);
                setProgressMessage(String.format(getString(R.string.export_progress_info),
                        processed, totalCount));
            } else if (intent.getAction().equals("import_cancelled")
                    || intent.getAction()
                    .equals("export_cancelled")) {
                setProgressMessage(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_import_export);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The filter covers all eight actions the receiver checks; it is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("export_succeeded");
        filter.addAction("export_failed");
        filter.addAction("export_progress");
        filter.addAction("export_cancelled");
        filter.addAction("import_progress");
        filter.addAction("import_failed");
        filter.addAction("import_succeeded");
        filter.addAction("import_cancelled");
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, filter);

        progressLayout = findViewById(R.id.import_export_progress_layout);
        buttonsLayout = findViewById(R.id.import_export_buttons_layout);
        progressText = (TextView) findViewById(R.id.importExportProgressText);
        Button importButton = (Button) findViewById(R.id.importButton);
        Button exportButton = (Button) findViewById(R.id.exportButton);
        cancelButton = (Button) findViewById(R.id.cancelImportExportButton);

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButton.setVisibility(View.VISIBLE);
                // An empty string, not null, switches to the progress layout while no text has
                // arrived yet.
                setProgressMessage("");
                GpxImportIntentService.startImportAll(ImportExportActivity.this);
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An existing export file triggers the confirm dialog instead. Its tag is what
                // onPositiveClick matches to start the export.
                if (StorageFolders.getExportGpxFile(ImportExportActivity.this).exists()) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(),
                            "dialog_confirm_export_overwrite",
                            String.format(getString(R.string.export_confirm_overwrite),
                                    StorageFolders.getExportGpxFile(ImportExportActivity.this)),
                            getString(R.string.yes), getString(R.string.cancel));
                } else {
                    cancelButton.setVisibility(View.VISIBLE);
                    setProgressMessage("");
                    GpxExportIntentService.start(ImportExportActivity.this);
                    // Shows 0 of 0 until the first export progress broadcast replaces it.
                    progressText
                            .setText(String.format(getString(R.string.export_progress_info), 0, 0));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE keeps the button's space in the layout. Both services are told to
                // cancel, whichever one is running.
                cancelButton.setVisibility(View.INVISIBLE);
                GpxImportIntentService.cancel();
                GpxExportIntentService.cancel();
            }
        });

        // When a service is already running, for example after the activity is recreated, the
        // progress layout is shown with no new start.
        if (GpxImportIntentService.isRunning() || GpxExportIntentService.isRunning()) {
            progressLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    private void setProgressMessage(String message) {
        // Null is the signal to leave the progress view; any other value, including "", is shown
        // as progress text.
        if (message != null) {
            progressText.setText(message);
            progressLayout.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.GONE);
        } else {
            progressLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPositiveClick(String tag, String selectedItem, String inputText) {
        // Only the overwrite confirmation is handled; its steps mirror the direct export path in
        // the export button's listener.
        if ("dialog_confirm_export_overwrite".equals(tag)) {
            cancelButton.setVisibility(View.VISIBLE);
            setProgressMessage("");
            GpxExportIntentService.start(ImportExportActivity.this);
            progressText.setText(String.format(getString(R.string.export_progress_info), 0, 0));
        }
    }

    @Override
    public void onNegativeClick(String tag, String inputText1) {

    }

    @Override
    public void onCancel2(String tag, String inputText) {

    }

    @Override
    public void onNeutralClick(String tag, String selectedItem, String inputText2) {

    }
}
