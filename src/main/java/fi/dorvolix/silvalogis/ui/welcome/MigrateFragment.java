/*
 * Two-phase migration screen: an export run by MigrationIntentService, then a GPX import run by
 * GpxImportIntentService. Progress is persisted as a status string in AppPreferences: null,
 * "export_ongoing", "export_completed", "import_onging", "import_completed" or "failed". The
 * button click advances that status and starts the matching service. The receiver records the
 * import outcomes and redraws. updateView maps the status to the page text, the main button or
 * progress bar, and the host activity's own button through ButtonTextListener. The host activity
 * must implement that interface, because it is cast directly.
 */
package fi.dorvolix.silvalogis.ui.welcome;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.gpx.GpxImportIntentService;
import com.melletor.karttaselaincore.settings.CorePreferences;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.migration.MigrationIntentService;
import fi.dorvolix.silvalogis.preferences.AppPreferences;

public class MigrateFragment extends Fragment {

    /**
     * The migration_* actions do not write the status here; the redraw shows whatever the status
     * currently holds. Import outcomes do set it: success becomes "import_completed", failure
     * becomes "failed", and cancel becomes "export_completed".
     */
    private BroadcastReceiver migrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("migration_succeeded")) {
                updateView(null, null);
            } else if (intent.getAction().equals("migration_cancelled")) {
                ((ButtonTextListener) getActivity()).setButtonText(getString(R.string.welcome_button_skip));
                updateView(null, null);
            } else if (intent.getAction().equals("migration_failed")) {
                updateView(null, null);
            } else if (intent.getAction().equals("migration_progress")) {
                int processedCount = intent.getIntExtra("extra_migration_progress_processed_count", 0);
                int totalCount = intent.getIntExtra("extra_migration_progress_total_count", 0);
                // processedCount + 1 gives a 1-based position: processed 0 of 5 shows 1 and 5.
                String progressText = String.format(getString(R.string.migrating_text_progress_export), processedCount + 1, totalCount);
                updateView(null, progressText);
            } else if (intent.getAction().equals("import_succeeded")) {
                AppPreferences.setMigrationStatus(getContext(), "import_completed");
                updateView(null, null);
            } else if (intent.getAction().equals("import_failed")) {
                AppPreferences.setMigrationStatus(getContext(), "failed");
                updateView(null, null);
            } else if (intent.getAction().equals("import_cancelled")) {
                // Going back to "export_completed" makes the main button offer the import again.
                AppPreferences.setMigrationStatus(getContext(), "export_completed");
                updateView(null, null);
            } else if (intent.getAction().equals("import_progress")) {
                int placeCount = intent.getIntExtra("extra_import_progress_place_count", 0);
                int routeCount = intent.getIntExtra("extra_import_progress_route_count", 0);
                String progressText = String.format(getString(R.string.migrating_text_progress_import), placeCount, routeCount);
                updateView(null, progressText);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All eight actions go to one receiver, which stays registered from onCreate until
        // onDestroy.
        IntentFilter migrationFilter = new IntentFilter();
        migrationFilter.addAction("migration_succeeded");
        migrationFilter.addAction("migration_failed");
        migrationFilter.addAction("migration_progress");
        migrationFilter.addAction("migration_cancelled");
        migrationFilter.addAction("import_progress");
        migrationFilter.addAction("import_failed");
        migrationFilter.addAction("import_succeeded");
        migrationFilter.addAction("import_cancelled");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(migrationReceiver, migrationFilter);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(migrationReceiver);
        // Destroying the fragment also cancels the export service.
        MigrationIntentService.cancel();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.migrate_page, container, false);
        Button btnMigrate = (Button) view.findViewById(R.id.welcomeMigrateButton);
        btnMigrate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or "failed" status starts the export, and "export_completed" starts the
                // import; other statuses only redraw. The status is written before the service
                // starts so that the redraw below shows the ongoing state. "import_onging" must be
                // spelled identically here and in updateView.
                if (AppPreferences.getMigrationStatus(getContext()) == null || AppPreferences.getMigrationStatus(getContext()).equals("failed")) {
                    AppPreferences.setMigrationStatus(getContext(), "export_ongoing");
                    MigrationIntentService.startMigration(getContext());
                } else if (AppPreferences.getMigrationStatus(getContext()).equals("export_completed")) {
                    AppPreferences.setMigrationStatus(getContext(), "import_onging");
                    GpxImportIntentService.startWithPath(getContext());
                }
                updateView(null, null);
            }
        });

        // The new view is passed in explicitly because getView() stays null until onCreateView
        // returns.
        updateView(view, null);
        return view;
    }

    /**
     * When v is null the fragment's current view is used. progress replaces the default text only
     * in the two ongoing states. If buttonText is left null, the main button is hidden and the
     * progress bar shown, which is what the ongoing states get.
     */
    private void updateView(View v, String progress) {
        String buttonText = null;
        if (v == null) {
            v = getView();
        }

        TextView tvTitle = (TextView) v.findViewById(R.id.migrationCompleteTitle);
        TextView tvText = (TextView) v.findViewById(R.id.welcomePageText);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.welcomeMigrateProgress);
        ButtonTextListener listener = (ButtonTextListener) getActivity();
        Button button = (Button) v.findViewById(R.id.welcomeMigrateButton);

        String migrationStatus = AppPreferences.getMigrationStatus(getContext());
        tvTitle.setVisibility(View.GONE);
        // With no status the host activity's button text is left as it was.
        if (migrationStatus == null) {
            tvText.setText(getString(R.string.ready_for_migration));
            buttonText = getString(R.string.start_migration);
        } else if ("export_ongoing".equals(migrationStatus)) {
            // Export ongoing
            if (progress != null) {
                tvText.setText(progress);
            } else {
                tvText.setText(getString(R.string.migrating_text));
            }
            listener.setButtonText(getString(R.string.welcome_button_cancel));
        } else if ("import_onging".equals(migrationStatus)) {
            // Import ongoing
            if (progress != null) {
                tvText.setText(progress);
            } else {
                tvText.setText(getString(R.string.migrating_text));
            }
            listener.setButtonText(getString(R.string.welcome_button_cancel));
        } else if ("failed".equals(migrationStatus)) {
            // When an error text exists, a clickable part is appended that copies it to the
            // clipboard. The import error is preferred over the export trace.
            if (GpxImportIntentService.getLastError() != null || MigrationIntentService.getFailureTrace() != null) {

                String failed = getString(R.string.migration_failed);
                String clipboardText = getString(R.string.error_cliboard_copy_info).toUpperCase();
                SpannableString ss = new SpannableString(failed + clipboardText);
                ClickableSpan span = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        String text = null;
                        if (GpxImportIntentService.getLastError() != null) {
                            text = GpxImportIntentService.getLastError();
                        } else if (MigrationIntentService.getFailureTrace() != null) {
                            text = MigrationIntentService.getFailureTrace();
                        }
                        if (text != null) {
                            ClipData clip = ClipData.newPlainText(getString(R.string.migration_failed), text);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(getContext(), getString(R.string.info_copied_to_clipboard), Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // The span covers only the appended part: with a 20-character failure message and
                // 15-character suffix, it runs from 20 to 35.
                ss.setSpan(span, failed.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvText.setText(ss);
                // LinkMovementMethod is what lets taps on the span reach onClick.
                tvText.setMovementMethod(LinkMovementMethod.getInstance());

            } else {
                tvText.setText(R.string.migration_failed);
            }

            buttonText = getString(R.string.retry_migration);
            listener.setButtonText(getString(R.string.welcome_button_skip));
        } else if ("export_completed".equals(migrationStatus)) {
            // The import prompt is formatted with the installation id from CorePreferences.
            tvText.setText(String.format(getString(R.string.ready_for_import), CorePreferences.getInstallationId(getContext())));
            buttonText = getString(R.string.start_import);
            listener.setButtonText(getString(R.string.import_skip_button));
        } else if ("import_completed".equals(migrationStatus)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvText.setText(getString(R.string.migration_completed));
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            listener.setButtonText(getString(R.string.continue_button));
            // Returning skips the button/progress block below, since both views are already hidden
            // here.
            return;
        }

        if (buttonText == null) {
            button.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            button.setText(buttonText);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity; both updateView and the receiver cast getActivity() to it.
     */
    public interface ButtonTextListener {
        void setButtonText(String text);
    }
}
