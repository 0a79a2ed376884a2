package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melletor.karttaselaincore.database.sync.ConsignmentProduct;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.Measurement;
import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.CrashLogHandler;
import com.melletor.karttaselaincore.utils.DecimalUtils;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class TransferStorageEditor extends StorageStockTable {
    private static final String logTag = "e";

    public interface FinalMassSource {
        BigDecimal getFinalMass();
    }

    private TrailerVolumeTracker volumeTracker;
    FinalMassSource massSource;
    private boolean receiptSaved;

    public TransferStorageEditor(Context context, String siteId, FinalMassSource massSource, TrailerVolumeTracker volumeTracker,
                                 SyncDatabase database, int rowColumn, String tooltipText) {
        super(context, siteId, database, rowColumn, tooltipText);

        this.volumeTracker = volumeTracker;
        this.massSource = massSource;
    }

    @Override
    public boolean reload(String newStorageId) {
        // reload accepts a missing tracker, but the adjustment and save methods dereference it and
        // need one.
        if (volumeTracker != null) {
            // Pending trailer volumes belong to the previous storage and must not carry over.
            volumeTracker.reset();
        }
        return super.reload(newStorageId);
    }

    @Override
    protected boolean isAdditive() {
        return false;
    }

    @Override
    public BigDecimal getAmount(int row, int column) {
        // The shown amount leaves out what is already moved onto the transport.
        return super.getAmount(row, column).subtract(getAdjustment(row, column));
    }

    @Override
    public BigDecimal applyAdjustment(int row, int column, BigDecimal amount) {
        // An amount whose int value is Integer.MIN_VALUE flags the call as a volume estimate for
        // the tracker. Such an amount is negative, so it is still limited below.
        boolean volumeEstimate = amount.intValue() == Integer.MIN_VALUE;

        // If the update is over 10 limit the amount to largest available
        if (amount.compareTo(new BigDecimal(10)) > 0) {
            // The amount is capped to what this cell still holds: the stored amount minus what is
            // already adjusted. Positive updates of 10 or less are not capped here.
            amount = amount.min(amounts[row][column].subtract(getAdjustment(row, column)));
        } else if (amount.signum() < 0) {  // If the update is negative limit to volume already set
            // Negative updates are limited to the volume already on the selected trailer and keep
            // their sign. Example: -5 with 3 on the trailer becomes -3.
            amount = amount.abs().min(volumeTracker.getSelectedVolume()).multiply(new BigDecimal(-1));
        }

        // The tracker may shrink the amount or return zero, for example when another assortment is
        // already selected. A zero result leaves the adjustment untouched.
        amount = volumeTracker.addVolume(amount, findItem(row, column), volumeEstimate);
        if (amount.signum() != 0) {
            // Adjustments accumulate, and getAmount subtracts them, so loading 2 from a cell of 12
            // shows 10.
            adjustments[row][column] = getAdjustment(row, column).add(amount);
            // Values were updated so refresh the totals
            recalculateTotals();
            return amount;
        }
        return DecimalUtils.ZERO;
    }

    @Override
    public void resetAdjustment(int row, int column) {
        adjustments[row][column] = DecimalUtils.ZERO;
        volumeTracker.reset();
        recalculateTotals();
    }

    @Override
    public void saveAdjustments(boolean saveStorageMass, int row, int column) {
        if (saveStorageMass) {
            // Only the mass added to the transport is saved here
            BigDecimal adjustment = getAdjustment(row, column);

            // Set the adjustment to zero; it is restored if no receipt is saved
            adjustments[row][column] = DecimalUtils.ZERO;

            if (adjustment != null && adjustment.signum() != 0) {
                // The cell's stored amount is reduced by the loaded mass before the receipt is
                // written.
                amounts[row][column] = amounts[row][column].subtract(adjustment);
                saveTransportReceipt(row, column);
                if (!receiptSaved) {
                    // Nothing was written, so the cell keeps its amount and pending adjustment.
                    amounts[row][column] = amounts[row][column].add(adjustment);
                    adjustments[row][column] = adjustment;
                    return;
                }
                // This reloads the receipts so the just-saved bundles count in trailer volumes. It
                // also clears pending volumes and the selected assortment.
                volumeTracker.refresh();
            }
            // This runs even when nothing was loaded, so a final mass can still be spread over the
            // other storages.
            distributeRemainingMass(row, column, adjustment);
            // Local listeners are told that storage data changed.
            Intent updateIntent = new Intent("storage_data_saved");
            LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
        } else {
            // Discarding the edit drops the pending trailer volumes too.
            volumeTracker.reset();
        }

        // Now call the base class implementation with false
        super.saveAdjustments(false, row, column);
    }

    // Update the transport receipt in the database
    private void saveTransportReceipt(int row, int column) {
        receiptSaved = false;
        HarvestRecord selectedRecord = findItem(row, column);
        if (selectedRecord == null) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), "Tuotetta ei löydy.");
            return;
        }
        Delivery storage = locations.get(row);

        Contract transportation = repository
                .queryTransportation(null, null, selectedRecord.pvt,
                        selectedRecord.rivi, null, AppSettings.getResourceId(context));
        // A receipt is only made for a transportation of this resource that exists and is signed.
        if (transportation == null || !transportation.signedFlag) {
            Log.e(logTag, "Transportation was not found. PVT " + selectedRecord.pvt + " Rivi " + selectedRecord.rivi);
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), "Tuotetta ei ole vapautettu kuljetukseen.");
            return;
        }

        Log.d(logTag, "Adding to transporation. PVT " + selectedRecord.pvt + " Rivi " + selectedRecord.rivi);

        Stock transportReceipt = repository.findTransportReceipt(selectedRecord, transportation, storage);
        if (transportReceipt == null) {
            Log.d(logTag, "Creating new transport receipt for TKOODI " + selectedRecord.tKoodi + " TSOP " + selectedRecord.tsop);
            transportReceipt = new Stock();
            transportReceipt.label = SyncTypes.ChangeType.created.toString();
            transportReceipt.id = UUID.randomUUID().toString();
            // The new id doubles as pvt. Bundles link to the receipt by pvt, both when they are
            // saved and when their volumes are summed.
            transportReceipt.pvt = transportReceipt.id;
            transportReceipt.tsop = storageId;
            transportReceipt.rank = AppSettings.getResourceId(context);
            transportReceipt.description = selectedRecord.tKoodi;
            transportReceipt.unitCode = selectedRecord.hTapa;
            if (selectedRecord.tsop != null) {
                transportReceipt.name = selectedRecord.tsop;
            }
            transportReceipt.unit = storage.vKoodi;
            transportReceipt.weight = 0.0;
            // rivi links the receipt to the transportation, and a null value is reported below.
            transportReceipt.rivi = transportation.pvt;
            transportReceipt.count = selectedRecord.rivi;

            ConsignmentProduct willBuy = repository.getConsignmentProduct(selectedRecord.tsop, selectedRecord.tKoodi);
            if (willBuy != null) {
                transportReceipt.source = willBuy.tPiste;
            }
        } else {
            Log.d(logTag, "Updating transport receipt for TKOODI " + selectedRecord.tKoodi + " TSOP " + selectedRecord.tsop + " LoadId " + transportReceipt.owner);
            // We are modifying the transport receipt. Mark the operation as an "update"
            transportReceipt.label = SyncTypes.ChangeType.updated.toString();
        }

        // Get or generate the currently ongoing load ID
        String loadId;
        try {
            // Any exception here aborts the save with a message.
            loadId = repository.getOngoingLoadId(AppSettings.getResourceId(context));
        } catch (Exception e) {
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), "Suoritteita ei voi tehdä koska kuormatunnisteet eivät täsmää.");
            return;
        }
        // With no ongoing load, a new load id starts one.
        if (TextUtils.isEmpty(loadId)) {
            loadId=UUID.randomUUID().toString();
            Log.d(logTag, "Beginning new load:  " + loadId);
        }

        // Every write below belongs to this transaction, which is committed only at the end.
        repository.beginTransaction();

        // If the volume changed for any bundle then adjust the transport receipt
        if (volumeTracker.getTotalVolume().signum() != 0) {
            // This is the pending volume over all six trailer slots, not only the selected one.
            double addedVolume = volumeTracker.getTotalVolume().doubleValue();
            transportReceipt.weight = transportReceipt.weight + addedVolume;

            // Also reduce the stored amount in the harvest record
            if (selectedRecord.varastollaM3 == null) {
                selectedRecord.varastollaM3 = -addedVolume;
            } else {
                // Example: 20.0 on storage and 3.5 loaded leave 16.5.
                selectedRecord.varastollaM3 = selectedRecord.varastollaM3 - addedVolume;
            }

            repository.saveStorageAmount(selectedRecord);
        }

        // An existing load id on the receipt is kept, and a mismatch is only logged.
        if (!TextUtils.isEmpty(transportReceipt.owner)) {
            if (!TextUtils.equals(loadId, transportReceipt.owner)) {
                CrashLogHandler.sendSentryLog(context, "Load ID doesn't match.");
            }
        } else {
            transportReceipt.owner = loadId;
        }

        Log.d(logTag, "New transport receipt amount = " + transportReceipt.weight + " LoadId " + transportReceipt.owner + " nr " + transportReceipt.extraCode);

        // Bundles are saved first and point to the receipt through its pvt.
        saveReceiptLines(transportReceipt);

        transportReceipt.stockDate = new Date();
        transportReceipt.activeFlag = false;
        transportReceipt.deletedFlag = false;

        if (transportReceipt.rivi == null) {
            CrashLogHandler.sendSentryLog(context, "Truck transportation ID is null.");
        }

        repository.saveTransportReceipt(transportReceipt);

        // Refresh the storage resource
        repository.getLohkoResource(AppSettings.getResourceId(context), storageId).updateWorkState(context, true, false, repository);

        repository.commitTransaction();
        receiptSaved = true;
        // Sync is triggered only after the commit, so it sees the new rows.
        repository.triggerSync();
    }

    private void saveReceiptLines(Stock transportReceipt) {
        // Save the actual bundles
        for (Measurement transportBundle : volumeTracker.createLoadLines(transportReceipt)) {
            repository.saveTransportBundle(transportBundle);
        }
    }

    private void distributeRemainingMass(int row, int column, BigDecimal addedMass) {
        // Check if there's a final mass for the storage
        BigDecimal finalMass = massSource.getFinalMass();
        // Without a final mass, nothing is redistributed and the base save below is not reached.
        if (finalMass == null) {
            return;
        }

        // The check result is only logged; the given final mass is still used.
        BigDecimal checkedFinalMass = calculateAvailableMass(row, column, finalMass);
        if (finalMass.compareTo(checkedFinalMass) != 0) {
            CrashLogHandler.sendSentryLog(context, "The final mass provided (and shown to user) does not pass verification.");
        }

        // The stored amount was already reduced by the saved adjustment, so this is what remains
        // beyond the final mass. Example: 10.0 stored after loading and a final mass of 9.7 leave
        // 0.3 to spread over the other storages.
        BigDecimal unprocessedMass = amounts[row][column].subtract(finalMass);
        if (unprocessedMass.signum() == 0) {
            // Nothing will remain
            return;
        }

        // Check which storages have values set
        ArrayList<Integer> rows = new ArrayList<>();
        for (int i = 0; i < locations.size(); i++) {
            // Targets are the other storages with a non-zero amount in the same column.
            if (i != row && amounts[i][column].signum() != 0) {
                rows.add(i);
            }
        }

        if (!rows.isEmpty()) {
            // Set the adjust by to a positive or negative "step" amount. The sign is the same as
            // the remaining unprocessed amount.
            BigDecimal stepAmount;
            if (unprocessedMass.signum() >= 0) {
                stepAmount = new BigDecimal("0.1");
            } else {
                stepAmount = new BigDecimal("-0.1");
            }

            // This is the number of 0.1 steps to hand out, rounded down at the dividend's scale.
            // Example: 0.3 gives 3 steps, and -0.25 divided by -0.1 gives 2.50, so 2 steps.
            int adjustTimes = unprocessedMass.divide(stepAmount, RoundingMode.FLOOR).abs().intValue();

            // Loop through all the applicable storages and apply +IncrementStep or -IncrementStep to
            // each one, until the unprocessed mass has been consumed
            while (adjustTimes > 0) {
                int processed = 0;
                // Steps go out round-robin, one per target row per pass, until the count runs out.
                for (int toRow : rows) {
                    if (adjustTimes <= 0) {
                        break;
                    }
                    BigDecimal applicableMass = amounts[toRow][column];
                    if (adjustments[toRow][column] != null) applicableMass = applicableMass.add(adjustments[toRow][column]);

                    // Don't put negative mass in storages
                    if (stepAmount.signum() <= 0 && applicableMass.signum() <= 0) {
                        continue;
                    }
                    if (adjustments[toRow][column] == null) {
                        adjustments[toRow][column] = stepAmount;
                    } else {
                        adjustments[toRow][column] = adjustments[toRow][column].add(stepAmount);
                    }
                    adjustTimes--;
                    processed++;
                }

                // Once every target is skipped, this check is what stops the outer loop.
                if (processed == 0) {
                    // No storages to add mass to, so nothing to do
                    break;
                }
            }
        } else {
            Log.d(logTag, "distributeRemainingStorageMass: no target storages available.");
        }

        // Set the unprocessed mass as a negative adjustment of the source storage
        adjustments[row][column] = unprocessedMass.multiply(new BigDecimal(-1));
        Log.d(logTag, "distributeRemainingStorageMass: subtract " + unprocessedMass + " from " + row + "," + column);

        // The redistributed adjustments go to the base save with storage mass saving on.
        super.saveAdjustments(true, row, column);
    }

    @Override
    protected boolean isVisible(int index) {
        // If an assortment has volume set only show that assortment
        return volumeTracker.getSelectedAssortmentId() == null
                || volumeTracker.getSelectedAssortmentId().equals(items.get(index).rowId);
    }

    // Reduce the override value from the remaining mass to prevent setting too much mass in a storage
    public BigDecimal calculateAvailableMass(int row, int column, BigDecimal override) {
        // Get the stored amount minus possible adjustment
        BigDecimal remaining = DecimalUtils.ZERO;
        if (amounts[row][column] != null) remaining = amounts[row][column];
        if (adjustments[row][column] != null) remaining = remaining.subtract(adjustments[row][column]);

        // Collect the total amount set to other storages for this finall assortment into otherValues
        new DecimalUtils();
        BigDecimal otherValues = DecimalUtils.ZERO;
        for (int i = 0; i < locations.size(); i++) {
            if (i != row) {
                otherValues = otherValues.add(amounts[i][column]);
            }
        }

        if (otherValues.signum() == 0 && override.signum() == 0) {
            // No override and no values are set on any of the non-target storages
            return DecimalUtils.ZERO;
        }

        // Available mass is this cell's amount minus its adjustment, plus the other storages'
        // amounts. Example: 10 minus 2 plus 5 gives 13, and an override of 12 returns 12.
        remaining = remaining.add(otherValues);

        // If override is negative check that remaining is not zero or positive already
        if (override.signum() == -1) {
            if (remaining.signum() == 1) {
                return DecimalUtils.ZERO;
            }
            // Otherwise return with negative remaining to limit how lower
            // the value can go
            return remaining;

        } else if (override.signum() == 0 && remaining.signum() != 1) {
            // With a zero override, a positive remaining falls through and is capped to zero.
            return remaining;
        }

        // Limit the remaining mass to the override value
        return remaining.min(override);
    }

    @Override
    public BigDecimal getValueOverride(int row, int column) {
        // Show the volume of the selected trailer loaded from this record
        HarvestRecord data = findItem(row, column);
        // Cells without a record have no override.
        if (data != null) {
            return volumeTracker.getReceiptVolume(data);
        }
        return null;
    }
}
