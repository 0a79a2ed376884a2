/*
 * A dialog that lists measurement files from the harvest directories, newest first, and lets the
 * user check files to send or delete. Sending moves each checked file into storage under a path
 * built from the target worksite, the resource id and a timestamp. Special machine types choose
 * that worksite through a picker whose answer arrives in onActivityResult; other types always use
 * the active worksite. The buttons start disabled in onStart, and updateButtons re-enables them
 * and installs their click handlers each time the selection or the worksite changes.
 */
package fi.dorvolix.silvalogis.measurement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melletor.karttaselaincore.harvesting_prd.HarvestDataParserIntentService;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.utils.FileUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.WorksiteDialogs;
import fi.dorvolix.silvalogis.weightscale.SetWeightScaleFileTargetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class MeasurementFileListDialog extends DialogFragment implements DialogInterface.OnClickListener, FileAdapter.SelectionListener {
    private TextView noFilesText;
    private FileAdapter adapter;
    private TextView worksiteText;
    private Button positiveButton;
    private Button neutralButton;
    private ListView listView;
    private String worksite;

    /**
     * Hash of the class name, passed to the worksite picker as the request code. onActivityResult
     * does not check it.
     */
    public int requestCode = "MeasurementFileListDialog".hashCode();

    /**
     * The tag lookup stops a second call from stacking another dialog. executePendingTransactions
     * adds the fragment at once, so an immediate repeat call already finds it.
     */
    public static void showDialog(FragmentManager fm, Context c) {
        String TAG = "MeasurementFileListDialog";

        if (fm.findFragmentByTag(TAG) == null) {
            MeasurementFileListDialog dialog = new MeasurementFileListDialog();
            dialog.show(fm, TAG);
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes the picked worksite from the lohko extra, whatever the request or result code, and
        // re-evaluates whether sending is possible.
        worksite = data.getStringExtra("lohko");
        worksiteText.setText(worksite);
        updateButtons();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder operationDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View titleView = layoutInflater.inflate(R.layout.marker_dialog_custom_title, null);
        TextView title = (TextView) titleView.findViewById(R.id.marker_dialog_title_text);

        title.setText(R.string.dialog_title_select_measurement_file);

        // Hide icon
        titleView.findViewById(R.id.marker_dialog_icon).setVisibility(View.GONE);

        operationDialogBuilder.setCustomTitle(titleView);

        View contentLayout = layoutInflater.inflate(
                R.layout.dialog_select_measurement_file_to_send, null);

        final Button selectWorksiteButton =  (Button) contentLayout.findViewById(R.id.selectWorksiteButton);
        worksiteText = (TextView)  contentLayout.findViewById(R.id.selectedWorksiteText);
        noFilesText = (TextView)  contentLayout.findViewById(R.id.noMeasurementFilesText);

        // restore selected worksite name on screen rotation
        if( savedInstanceState != null ) {
            worksite = savedInstanceState.getString("lohko");
            if( worksite != null )
                worksiteText.setText(worksite);
        }

        // Special machine types pick a target worksite through the picker. Other types send to the
        // active worksite, and the picker controls are hidden.
        if( AppSettings.isSpecialMachineType(getContext()) ) {
            ((TextView)titleView.findViewById(R.id.marker_dialog_subtitle_text))
                    .setText(R.string.dialog_subtitletitle_select_measurement_file_truck);

            selectWorksiteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SetWeightScaleFileTargetDialog.showTargetPicker(getFragmentManager(), MeasurementFileListDialog.this, requestCode);
                }
            });
        } else {
            ((TextView)titleView.findViewById(R.id.marker_dialog_subtitle_text))
                    .setText(String.format(getString(R.string.dialog_subtitletitle_select_measurement_file), AppSettings.getActiveWorksiteId(getContext())));

            // Hide worksite selection button and layout
            selectWorksiteButton.setVisibility(View.GONE);
            contentLayout.findViewById(R.id.worksiteSelectionLayout).setVisibility(View.GONE);
        }

        listView = (ListView) contentLayout.findViewById(R.id.list);

        populateList();

        operationDialogBuilder.setView(contentLayout);

        // This cancel handler applies only until updateButtons sets a click listener directly on
        // the button. From then on, Send keeps the dialog open after sending.
        operationDialogBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        operationDialogBuilder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );

        operationDialogBuilder.setNeutralButton(R.string.dialog_subtitletitle_select_measurement_file_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Click handling is replaced in updateButtons()
                    }
                }
        );

        return operationDialogBuilder.create();
    }

    /**
     * Rebuilds the adapter from a fresh scan, which also clears any selection. The no-files text
     * replaces the list when nothing is found.
     */
    private void populateList() {
        ArrayList<File> directoryFiles = scanMeasurementFiles();

        adapter = new FileAdapter(getContext(), this, directoryFiles);
        listView.setAdapter(adapter);

        if (adapter.getCount() == 0) {
            noFilesText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            noFilesText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    private ArrayList<File> scanMeasurementFiles() {
        ArrayList<File> measureFiles = new ArrayList<>();

        // Scans only the top-level entries of each harvest directory. A directory for which
        // listFiles returns null is skipped.
        for (File harvestDirectory : FileUtils.getHarvestDirectories(this.getContext())) {
            File[] files = harvestDirectory.listFiles();
            if (files == null)
                continue;

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String fn = file.getName();
                if (file.isDirectory())
                    continue;

                // A name needs at least two characters after its last dot. For example, a.bc
                // passes, while a.b and names with no dot are skipped.
                int pos = fn.lastIndexOf('.');
                if (pos < 0 || fn.length() < pos + 3 || getFileExtension(file) == null)
                    continue;

                Date dateLastModified = new Date(file.lastModified());

                long comparisonDay = new Date().getTime();
                long fileLastModified = dateLastModified.getTime();

                measureFiles.add(file);
            }
        }

        // Sorts newest first: comparing f2 against f1 reverses the ascending order of modification
        // times.
        Collections.sort(measureFiles, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByModified((File) o1, (File) o2);
            }

            public int compareByModified(File f1, File f2) {
                Long long1 = f1.lastModified();
                Long long2 = f2.lastModified();
                return long2.compareTo(long1);
            }
        });

        return measureFiles;
    }

    /**
     * Returns the text after the last dot when it has at least two characters, otherwise null.
     */
    private String getFileExtension(File file) {
        String fn = file.getName();
        int pos = fn.lastIndexOf('.');
        String ext = null;

        if (pos >= 0 && fn.length() >= pos + 3)
            ext = fn.substring(pos + 1);

        return ext;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons are fetched here from the dialog, when one exists. Both start disabled until
        // a file is selected.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            this.positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);

            this.neutralButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
            neutralButton.setEnabled(false);
        }
    }

    @Override
    public void onSelectionChanged() {
        updateButtons();
    }

    private void updateButtons() {
        // A worksite picked in this dialog overrides the active worksite id. If both are null,
        // sending stays disabled.
        String targetName =
                (this.worksite != null)
                ? this.worksite
                : AppSettings.getActiveWorksiteId(getContext());

        if (!adapter.getSelectedFiles().isEmpty()) {
            if (targetName != null) {

                positiveButton.setEnabled(true);

                final String worksiteId = targetName;
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each file goes under scalefile/worksite/resource/timestamp. The
                        // timestamp grows by one per file, so three files sent at time t land
                        // under t, t+1 and t+2 and never share a path.
                        String resourceId = AppSettings.getResourceId(getContext()).toString();
                        long date = new Date().getTime();

                        for (File f : adapter.getSelectedFiles()) {
                            HarvestDataParserIntentService.moveToStorage(getContext(), f, "scalefile/" +
                                    worksiteId + "/" + resourceId + "/" + date);
                            date += 1;
                        }

                        // The refresh drops sent files and the old selection. updateButtons then
                        // disables both buttons, because the new adapter has nothing selected.
                        populateList();
                        updateButtons();

                        if (adapter.getCount() == 0)
                            MeasurementFileListDialog.this.dismiss();
                    }
                });
            } else {
                positiveButton.setEnabled(false);
            }

            neutralButton.setEnabled(true);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This fragment is passed to the confirmation as its click listener, so the
                    // deletion runs through onClick.
                    WorksiteDialogs.showDeleteMeasurementConfirm(getContext(), MeasurementFileListDialog.this);
                }
            });

        } else {
            positiveButton.setEnabled(false);
            neutralButton.setEnabled(false);
        }
    }

    /**
     * Deletes every selected file. The result of delete is not checked, so a file that could not
     * be deleted simply reappears in the refreshed list.
     */
    private void deleteSelectedFiles() {
        for (File selected : adapter.getSelectedFiles()) {
            selected.delete();
            populateList();

            positiveButton.setEnabled(false);
            neutralButton.setEnabled(false);
        }

        if (adapter.getCount() == 0)
            MeasurementFileListDialog.this.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        deleteSelectedFiles();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the worksite survives recreation. The file selection comes back empty, because
        // populateList builds a new adapter.
        outState.putString("lohko", worksite);
        super.onSaveInstanceState(outState);
    }
}
