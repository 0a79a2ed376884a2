/*
 * Shows a worksite's storage grid together with a truck load picture, and lets the user record how
 * much of the selected cell's product stays in storage (the "final mass"). createData builds one
 * TrailerVolumeTracker and passes it to the TransferStorageEditor, the storage grid and the
 * TruckLoadView, so all three read and change the same per-trailer volumes. The editor reads the
 * user's figure back through a FinalMassSource callback that returns the live enteredMass field.
 * While editingMass is set, the scale buttons change that figure; otherwise they go to the
 * parent's loading logic once the selected cell passes the same three checks the checkbox uses.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.settings.CorePreferences;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.AlertDialogFragment;
import com.melletor.karttaselaincore.utils.DecimalUtils;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;
import fi.dorvolix.silvalogis.ui.WorksiteDialogs;

import java.math.BigDecimal;
import java.util.List;

public class StorageTransportationActivity extends StorageForwardingActivity {

	/**
	 * Per-trailer volume tracker shared with the editor, the grid and the truck view; it is saved
	 * and restored along with the activity's instance state.
	 */
	private TrailerVolumeTracker loadModel;

	private TruckLoadView truckView;

	/**
	 * Mass to leave in storage for the selected cell, in m3. The editor reads it through
	 * FinalMassSource, and updateMachineSelection replaces it with the calculated available mass.
	 */
	private BigDecimal enteredMass = DecimalUtils.ZERO;

	/**
	 * True only while the final-mass checkbox is checked and accepted; it sends scale button
	 * presses to the mass instead of to loading.
	 */
	private boolean editingMass;

    private CheckBox finalMassCheckBox;

    private TextView finalMassTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.getDefaultPreferences(this);

		truckView = (TruckLoadView)findViewById(R.id.truck_view);
		// Hands the truck view the same tracker the editor uses and draws its current volumes.
		truckView.setLoadInfo(loadModel);

        finalMassCheckBox = (CheckBox) findViewById(R.id.final_mass_checkbox);
        // The checks run in a fixed order and only the first one that fails shows its dialog.
        // Calling setChecked(false) in a failing branch fires this listener again with the box
        // unchecked, so the else branch clears editingMass, hides the seek bar and resets the
        // mass.
        finalMassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (finalMassCheckBox.isChecked()) {
                    if (storageData.isEditable(storageTable.getSelectedCell().amountIndex)) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                                "Valitun puutavaralajin kuljetus on merkitty valmiiksi. Varastoon jäävää määrää ei voi muokata.",
                                getString(R.string.ok),
                                null);

                        buttonView.setChecked(false);
                    }
                    else if (!storageData.isBlocked(storageTable.getSelectedCell().storageIndex, storageTable.getSelectedCell().amountIndex))  {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                                "Varastoon jäävää määrää ei voi muokata, koska tuotetta ei ole vapautettu kuljetukseen.",
                                getString(R.string.back),
                                null);

                        buttonView.setChecked(false);
                    }
                    else if (storageData.hasCellIssue(storageTable.getSelectedCell().storageIndex, storageTable.getSelectedCell().amountIndex)) {
                        AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                                "Tuotteen kuljetus on merkitty valmiiksi. Varastoon jäävää määrää ei voi muokata.",
                                getString(R.string.back),
                                null);

                        buttonView.setChecked(false);
                    }
                    else {
                        // Hides the seek bar first so it is shown again below with the settings
                        // for the current case.
                        showSeekBar(false, false, null);

                        // A negative available mass means a quantity difference, so the bar is
                        // shown with the second argument false and an explanation. Otherwise it is
                        // true, with a hint to edit the amount.
                        if (updateMachineSelection()) {
                            showSeekBar(true, false, "Määräero hyväksytään ja kirjataan kun PTL merkitään valmiiksi.");
                        }
                        else {
                            showSeekBar(true, true, "Muokkaa varastoon jäävän PTL:n määrää.");
                        }

                        // Hides the first and last scale buttons while the mass is edited;
                        // updateScaleState makes every child visible again.
                        scaleLayout.getChildAt(0).setVisibility(View.GONE);
                        scaleLayout.getChildAt(scaleLayout.getChildCount() - 1).setVisibility(View.GONE);

                        editingMass = true;
                    }
                }
                else {
                    editingMass = false;
                    showSeekBar(false, false, null);
                    setEnteredMass((BigDecimal)null);
                }
            }
        });

        finalMassTitle = (TextView) findViewById(R.id.final_mass_title);

        truckView.setOnTrailerClickListener(new TruckLoadView.TrailerClickListener() {
            @Override
            public void onTrailerClick(int index) {
                // The truck view has already stored the new trailer in the shared tracker, so the
                // grid cells are redrawn to reflect it.
                storageTable.refreshCells(false);
            }
        });
        // Brings the final-mass layout, truck and scale buttons in line with the starting
        // selection.
        updateScaleState();
	}

	private void refreshAfterSave() {
        // The truck area stays visible while anything is loaded or while the grid is moving loads
        // back to storage.
        if (loadModel.hasVolumes() || storageTable.getMode() == StorageGridView.SelectionMode.MOVE_TO_STORAGE) {
            findViewById(R.id.top_view).setVisibility(View.VISIBLE);
        }
        else {
            // Nothing loaded and not moving to storage, so hide the truck
            findViewById(R.id.top_view).setVisibility(View.GONE);
        }
    }

    @Override
    protected void inflateLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_storage_transportation);
        // Uses loadModel directly, so createData must already have run.
        initStorageTable(loadModel, savedInstanceState);
    }

    @Override
    protected void createData() {
        // Created before the editor because the editor takes it as a constructor argument.
        loadModel = new TrailerVolumeTracker(this, worksiteId, SyncDatabase.getInstance(this), null, true);

        // The callback returns the field itself rather than a copy taken now, so the editor always
        // sees the latest entered mass.
        storageData = new TransferStorageEditor(this, worksiteId, new TransferStorageEditor.FinalMassSource() {
            @Override
            public BigDecimal getFinalMass() {
                return enteredMass;
            }
        }, loadModel, SyncDatabase.getInstance(this), AppSettings.getResourceId(this), block.resourceCode);
    }

    @Override
    protected boolean hasChanges() {
        // Counts as a change only when a cell is selected, the checkbox is checked and a mass
        // exists. compareTo ignores scale: a stored 10.0 against an entered 10.00 is no change,
        // while 12.5 against 10 is.
        if (storageTable.isSelectionMode() && storageTable.getSelectedCell() != null
                && finalMassCheckBox.isChecked() && enteredMass != null) {
            BigDecimal originalMass = beginInspection();
            if (originalMass != null) {
                return super.hasChanges() || originalMass.compareTo(enteredMass) != 0;
            }
        }

        return super.hasChanges();
    }

    @Override
    protected void updateScaleState() {
        refreshAfterSave();

        // The final-mass row appears only for a selected cell whose amount index isEditable
        // reports false. The mass is then reset from the stored amount.
        if (storageTable.isSelectionMode() && storageTable.getSelectedCell() != null &&
                !storageData.isEditable(storageTable.getSelectedCell().amountIndex)) {
            findViewById(R.id.final_mass_layout).setVisibility(View.VISIBLE);
            setEnteredMass((BigDecimal)null);
        }
        else {
            findViewById(R.id.final_mass_layout).setVisibility(View.GONE);
            // Unchecking fires the checkbox listener if the box was checked, which clears
            // editingMass and the seek bar.
            finalMassCheckBox.setChecked(false);
        }

        // Leaves mass-editing mode on every scale-state update and restores all scale buttons
        // hidden by the checkbox listener.
        if (editingMass) {
            showSeekBar(false, false, null);
        }

        for (int i = 0; i < scaleLayout.getChildCount(); i++) {
            scaleLayout.getChildAt(i).setVisibility(View.VISIBLE);
        }

        editingMass = false;
        truckView.refreshLoad();

        // The parent's update runs last, after this class has reset its own state.
        super.updateScaleState();
    }

    @Override
    protected void onSelectionCleared() {
        truckView.refreshLoad();
    }

	/**
	 * Refuses to open before the initial sync has finished or when no worksite is given, and shows
	 * a message instead. The extra keys here differ from those WorksiteInspectionActivity.start
	 * uses.
	 */
	public static void launch2(Context context, String pvt, String highlightVkoodi) {
		if (!CorePreferences.isInitialSyncDone(context)) {
			DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_database_loading));
			return;
		}

		if (pvt == null) {
			DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), context.getString(R.string.error_cannot_open_view_worksite_no_selected));
			return;
		}

		Intent intent = new Intent(context, StorageTransportationActivity.class);
		intent.putExtra("extra_pvt", pvt);
		intent.putExtra("extra_highlight_vkoodi", highlightVkoodi);

		context.startActivity(intent);
	}

    @Override
    protected void applyScaleValue(TextView view) {
        if (editingMass) {
            // The zero button sets the mass outright instead of adding to it.
            if (view.getId() == R.id.valueChangeZero) {
                enteredMass = DecimalUtils.ZERO;
            } else {
                // Each button's label is parsed as the step; a label that is not a plain decimal
                // number throws NumberFormatException.
                BigDecimal scaleValue = new BigDecimal(view.getText().toString());
                // Example: with 3 entered, a -5 step gives -2, which is negative and not above 3,
                // so it is rejected. With -4 entered, a +1 step gives -3, which is above -4, so it
                // is kept.
                BigDecimal newValue = enteredMass.add(scaleValue);

                // A negative value is only accepted when it moves towards zero
                if (newValue.signum() != -1 || newValue.compareTo(enteredMass) > 0) {
                    enteredMass = newValue;
                }
            }

            // Run even when the step was rejected so the title, checkbox text and menu are
            // refreshed.
            setEnteredMass(enteredMass);
        }
        else {
            // Not editing the mass, so the press means loading. It is allowed only if the selected
            // cell passes the same checks as the checkbox, and nothing happens when no cell is
            // selected.
            StorageCell cell = storageTable.getSelectedCell();
            if (cell != null) {
                if (storageData.isEditable(cell.amountIndex)) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                            "Valitun puutavaralajin kuljetus on merkitty valmiiksi. Puutavaralajin saldoja ei voi enää muokata.",
                            getString(R.string.ok),
                            null);
                } else if (!storageData.isBlocked(cell.storageIndex, cell.amountIndex)) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                            "Kuormasuoritetta ei voi tehdä. Tuotetta ei ole vapautettu kuljetukseen.",
                            getString(R.string.back),
                            null);
                } else if (storageData.hasCellIssue(cell.storageIndex, cell.amountIndex)) {
                    AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                            "Kuormasuoritetta ei voi tehdä. Tuotteen kuljetus on merkitty valmiiksi.",
                            getString(R.string.back),
                            null);
                } else {
                    super.applyScaleValue(view);

                    // Re-evaluate calculated value
                    setEnteredMass((BigDecimal) null);
                }
            }
        }
    }

    /**
     * Replaces enteredMass with the editor's available-mass calculation for the selected cell. A
     * negative result turns the title red and returns true; otherwise the title turns green and
     * the result is false. With no mass or no cell selected it returns false and leaves the title
     * unchanged.
     */
    private boolean updateMachineSelection() {
        if (enteredMass != null && storageTable.getSelectedCell() != null) {
            enteredMass = ((TransferStorageEditor)storageData).calculateAvailableMass(storageTable.getSelectedCell().storageIndex, storageTable.getSelectedCell().amountIndex, enteredMass);

            if (enteredMass.signum() < 0) {
                finalMassTitle.setText("Määräero");
                finalMassTitle.setBackgroundColor(Color.RED);
                return true;
            }
            else {
                finalMassTitle.setText("Varastoon jää");
                finalMassTitle.setBackgroundColor(getResources().getColor(R.color.mhyGreen));
                finalMassTitle.requestLayout();
            }
        }
        return false;
    }

    /**
     * Null means "recalculate": the stored amount is used when a cell is selected, otherwise the
     * current field is kept. Either way the value then goes through updateMachineSelection before
     * it is shown on the checkbox and the menu is rebuilt.
     */
    private void setEnteredMass(BigDecimal enteredMass) {
        if (enteredMass == null) {
            // Value determined by algorithm
            if (storageTable.isSelectionMode() && storageTable.getSelectedCell() != null) {
                this.enteredMass = beginInspection();
            }
        }
        else {
            this.enteredMass = enteredMass;
        }

        updateMachineSelection();

        finalMassCheckBox.setText(DecimalUtils.format(this.enteredMass) + " " + getString(R.string.m3code));
        finalMassCheckBox.requestLayout();

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.storages_truck_menu, menu);

        return true;
    }

    @Override
    protected void saveChanges(boolean completed) {
        // Completing while the mass is negative requires the checkbox to be checked, which means
        // the difference has been accepted; otherwise only a dialog is shown and nothing is saved.
        if (completed && enteredMass.signum() < 0 && !finalMassCheckBox.isChecked()) {
            AlertDialogFragment.showDialog(getSupportFragmentManager(), "dialog_info",
                    "Työmaalle on syntymässä määräero. Määräero on merkittävä hyväksytyksi ennen tallentamista.",
                    getString(R.string.back),
                    null);
        }
        else if (completed) {
            StorageCell cell = storageTable.getSelectedCell();
            if (cell != null) {
                // Any transport restriction messages are shown first, and saving then happens only
                // from that dialog's click handler. With no cell selected, nothing is saved.
                List<String> errors = storageData.findItem(cell.storageIndex, cell.amountIndex).getTransportRestrictions(SyncDatabase.getInstance(this)).getMessages();
                if (!errors.isEmpty()) {
                    WorksiteDialogs.showTransportBanDialog(this, errors, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Qualified super call, because a plain super here would refer to the
                            // anonymous listener.
                            StorageTransportationActivity.super.saveChanges(completed);
                        }
                    });
                } else {
                    super.saveChanges(completed);
                }
            }

            // Runs straight away, before the user answers a restriction dialog, so the truck
            // visibility may update before the save happens.
            refreshAfterSave();
        }
        else {
            super.saveChanges(completed);
        }
	}

    /**
     * Returns the stored amount of the selected cell, or zero when nothing is selected.
     */
    private BigDecimal beginInspection() {
        StorageCell cell = storageTable.getSelectedCell();
        if (cell != null) {
            return storageData.getAmount(cell.storageIndex, cell.amountIndex);
        }

        return DecimalUtils.ZERO;
    }

    @Override
    public void onPositiveClick(String tag, String data, String data2) {
        if (tag.equals("confirm_complete_worksite")) {
            // Marks every transportation the database returns for this resource and worksite as
            // sent and updated, saving each one before the block's work state is updated.
            for (Contract tra : SyncDatabase.getInstance(this).getTransportations(AppSettings.getResourceId(this), worksiteId, true)) {
                tra.sentFlag = true;
                tra.status = SyncTypes.ChangeType.updated.name();
                SyncDatabase.getInstance(this).saveTransportation(tra);
            }

            block.updateWorkState(this, false, true, SyncDatabase.getInstance(this));
            Toast.makeText(this, "Työmaan kuljetukset on merkitty valmiiksi.", Toast.LENGTH_SHORT).show();

            updateInfoText();
        }
        else {
            super.onPositiveClick(tag, data, data2);
        }
    }

    @Override
    protected void addProduct() {
        AddProductActivity.start(this, worksiteId, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tracker state is written after the parent's state and restored after the parent's, in
        // the same order.
        loadModel.saveState(outState);
    }

    @Override
    protected void restoreChanges(Bundle savedInstanceState) {
        super.restoreChanges(savedInstanceState);
        loadModel.restoreState(savedInstanceState);
    }
}
