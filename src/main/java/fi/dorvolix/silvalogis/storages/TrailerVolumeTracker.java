/*
 * Keeps track of the volume loaded into six trailer compartment slots by combining stored
 * transport receipts and their bundles with volume the user has added but not yet saved.
 * verifyReceipts loads the receipts (from a transport contract, a single receipt, or the current
 * resource) and runs in each constructor and on refresh. The caller picks a slot with
 * setSelectedTrailer, changes its pending volume through addVolume, and finally turns the pending
 * slots into bundle rows with createLoadLines. Slot indexes map to bundle keys through
 * getBundleKey and getBundleIndex: slots 0–1 are the front and slots 2–5 are the rear. saveState
 * and restoreState carry the pending slots and the selection across a Bundle, but not the
 * receipts.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melletor.karttaselaincore.database.sync.Contract;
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
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Stores and counts stuff related to trailer volumes
public class TrailerVolumeTracker {
    private static final String logTag = "f";

    /**
     * Site id that receipts must match in sumVolumeFor and getReceiptVolume; when it is null, the
     * site filter is skipped.
     */
    private String ownerId;
    /**
     * Receipts counted by every volume query; verifyReceipts refills or replaces this list.
     */
    private List<Stock> receipts = new ArrayList<>();
    /**
     * Pending, unsaved volume per slot. Null means nothing is pending, and a value can be negative
     * when volume is removed from already saved receipts.
     */
    private BigDecimal[] addedVolumes = new BigDecimal[6];
    /**
     * Slot index used by addVolume, getSelectedVolume and getReceiptVolume; it must be 0–5 to fit
     * the six-slot array.
     */
    private int selectedTrailer;
    /**
     * One selection is shared by all slots. It is set by the first addVolume and cleared when no
     * slot has pending volume left.
     */
    private String selectedAssortmentId;
    private Context context;
    private SyncDatabase database;
    /**
     * Used as the receipt source only when transportInfo is null.
     */
    private Stock receipt;
    private Contract transportInfo;
    /**
     * Turns on the owner and load-number consistency check in verifyReceipts and is also passed to
     * the database receipt queries.
     */
    private boolean verifyLoads;

    /**
     * This constructor leaves verifyLoads false, so no consistency check runs for the single
     * receipt.
     */
    public TrailerVolumeTracker(Context context, String siteId, SyncDatabase database, Stock receipt) {
        this.context = context;
        this.ownerId = siteId;
        this.database = database;
        this.receipt = receipt;
        verifyReceipts();
    }

    public TrailerVolumeTracker(Context context, String siteId, SyncDatabase database, Contract info,
                                boolean verifyLoadConsistency) {
        this.context = context;
        this.ownerId = siteId;
        this.database = database;
        this.transportInfo = info;
        this.verifyLoads = verifyLoadConsistency;
        verifyReceipts();
    }

    /**
     * Drops all pending volume and the selection, then reloads receipts. A transport contract
     * takes precedence over a single receipt, and with neither the receipts are fetched for the
     * current resource.
     */
    public void verifyReceipts() {
        addedVolumes = new BigDecimal[6];
        receipts.clear();
        selectedAssortmentId = null;
        if (transportInfo != null) {
            receipts.addAll(database.getTransportReceiptsForTransportation(transportInfo.pvt, verifyLoads));
        } else if (receipt != null) {
            receipts.add(receipt);
        } else {
            // This branch assigns a new list instead of refilling the old one.
            receipts = database.getTransportReceiptsForResourceByDate(String.valueOf(AppSettings.getResourceId(context)),
                    verifyLoads, verifyLoads, null);
        }

        // Only the last mismatch found is kept, so one dialog and one log report at most are
        // produced per call.
        String errors = null;
        if (verifyLoads) {
            String loadId = null;
            Integer loadNumber = null;
            for (Stock receipt : receipts) {
                // The first non-empty owner becomes the reference that every later non-empty owner
                // is compared with; empty owners are ignored. Load numbers are checked the same
                // way against the first non-null extraCode.
                if (loadId == null) {
                    if (!TextUtils.isEmpty(receipt.owner)) {
                        loadId = receipt.owner;
                    }
                } else if (!TextUtils.isEmpty(receipt.owner)) {
                    if (!loadId.equals(receipt.owner)) {
                        errors = "Huomio! Virhe kuormatunnisteissa" + "\n\n"
                                + loadId + " != " + receipt.owner;
                    }
                }
                if (loadNumber == null) {
                    if (receipt.extraCode != null) {
                        loadNumber = receipt.extraCode;
                    }
                } else if (receipt.extraCode != null) {
                    if (!loadNumber.equals(receipt.extraCode)) {
                        errors = "Huomio! Virhe kuormanumerossa" + "\n\n"
                                + loadNumber + " != " + receipt.extraCode;
                    }
                }
            }
        }

        if (errors != null) {
            CrashLogHandler.sendSentryLog(context, errors);
            DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), errors);
        }
    }

    /**
     * Applies a change to the selected slot and returns the change actually applied. It returns
     * zero when the record differs from the selected assortment or the amount is zero. A zero
     * amount on an empty slot briefly creates a selection, which the reset below clears again.
     */
    public BigDecimal addVolume(BigDecimal addedAmount, HarvestRecord transportedRecord, boolean volumeEstimate) {
        // If nothing is added set the volume 0 to indicate the selection
        if (addedVolumes[selectedTrailer] == null) {
            selectedAssortmentId = transportedRecord.rowId;
            addedVolumes[selectedTrailer] = DecimalUtils.ZERO;
        }
        BigDecimal adjustment = DecimalUtils.ZERO;

        // Only adjust the mass if user is modifying the already selected assortment
        if (selectedAssortmentId.equals(transportedRecord.rowId)) {
            // Only negative and positive adjustments is expected
            if (addedAmount.signum() > 0) {
                adjustment = addedAmount;
            } else if (addedAmount.signum() < 0) {
                // The existing amount is this record's saved volume in the slot plus the pending
                // volume. For example, 1.5 saved plus 0.5 pending gives 2.0, so an amount of -3
                // becomes -2.0 and leaves -1.5 pending, while -1 is kept as is and leaves -0.5
                // pending.
                BigDecimal existingAmount = sumVolumeFor(transportedRecord, selectedTrailer, volumeEstimate)
                        .add(addedVolumes[selectedTrailer]);
                if (addedAmount.abs().compareTo(existingAmount) >= 0) {
                    // Set the adjustment to absolute existing amount if it's higher or equal to prevent
                    // user from adding "too's much" cargo
                    adjustment = existingAmount.multiply(new BigDecimal(-1));
                } else {
                    adjustment = addedAmount;
                }
            }
            addedVolumes[selectedTrailer] = addedVolumes[selectedTrailer].add(adjustment);
        }

        // Reset the selected assortment if user changed it back to zero (cancelled or removed all)
        if (addedVolumes[selectedTrailer].signum() == 0) {
            addedVolumes[selectedTrailer] = null;
            // The selection is cleared only when every slot is empty, because all slots share one
            // assortment.
            boolean pending = false;
            for (BigDecimal volume : addedVolumes) {
                if (volume != null) pending = true;
            }
            if (!pending) {
                selectedAssortmentId = null;
            }
        }

        return adjustment;
    }

    /**
     * When volumeEstimate is true, receipts must also match the record's storage through unit;
     * when it is false, storage is ignored.
     */
    private BigDecimal sumVolumeFor(HarvestRecord record, int trailerIndex, boolean volumeEstimate) {
        BigDecimal result = DecimalUtils.ZERO;
        for (Stock receipt : receipts) {
            if (receipt != null) {
                // Only count receipts matching the record's assortment and site
                if (TextUtils.equals(receipt.description, record.tKoodi)
                        && TextUtils.equals(receipt.name, record.tsop)
                        && (volumeEstimate == false || TextUtils.equals(receipt.unit, record.varasto))
                        && (ownerId == null || TextUtils.equals(receipt.tsop, ownerId))) {
                    result = result.add(sumReceiptVolume(receipt, trailerIndex));
                }
            }
        }
        return result;
    }

    /**
     * Receipts stay loaded; only pending volume and the selection are cleared.
     */
    public void reset() {
        addedVolumes = new BigDecimal[6];
        selectedAssortmentId = null;
    }

    /**
     * verifyReceipts also clears pending volume, so this is called after pending volume has been
     * saved into receipts.
     */
    public void refresh() {
        verifyReceipts();
    }

    // Returns the total volume without consideration of assortment
    public BigDecimal getVolume(int i) {
        BigDecimal result = new BigDecimal(0);
        for (Stock receipt : receipts) {
            result = result.add(sumReceiptVolume(receipt, i));
        }

        // Pending volume can be negative, so the total can fall below the saved volume.
        if (addedVolumes[i] != null) {
            result = result.add(addedVolumes[i]);
        }
        return result;
    }

    /**
     * Queries the database for the receipt's bundles on every call, so each volume getter does one
     * query per receipt.
     */
    private BigDecimal sumReceiptVolume(Stock receipt, int i) {
        // Sum the volumes for specified trailer/compartmend
        List<Measurement> transportBundles = database.getTransportBundles(receipt.pvt);
        BigDecimal result = new BigDecimal(0);
        for (Measurement bundle : transportBundles) {
            int index = getBundleIndex(bundle);
            if (i == index) {
                // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1 adds as 0.1.
                result = result.add(BigDecimal.valueOf(bundle.meanValue));
            }
        }
        return result;
    }

    /**
     * Counts only pending volume across all slots, not saved receipts; a save adds exactly this
     * total to a receipt.
     */
    public BigDecimal getTotalVolume() {
        BigDecimal result = DecimalUtils.ZERO;
        for (BigDecimal amount : addedVolumes) {
            if (amount != null) {
                result = result.add(amount);
            }
        }
        return result;
    }

    public void setSelectedTrailer(int index) {
        selectedTrailer = index;
    }

    public int getSelectedTrailer() {
        return selectedTrailer;
    }

    public BigDecimal getSelectedVolume() {
        return getVolume(selectedTrailer);
    }

    public String getSelectedAssortmentId() {
        return selectedAssortmentId;
    }

    /**
     * Returns true when any slot is pending or any receipt is loaded, even if that receipt has no
     * bundles.
     */
    public boolean hasVolumes() {
        for (BigDecimal volume : addedVolumes) {
            if (volume != null) return true;
        }
        return !receipts.isEmpty();
    }

    public void saveState(Bundle outState) {
        outState.putSerializable("added_volumes", addedVolumes);
        outState.putInt("selected_trailer", selectedTrailer);
        outState.putString("added_assortment_id", selectedAssortmentId);
    }

    /**
     * Receipts are not part of the saved state; the constructor has already loaded them.
     */
    public void restoreState(Bundle savedState) {
        addedVolumes = (BigDecimal[]) savedState.getSerializable("added_volumes");
        selectedTrailer = savedState.getInt("selected_trailer");
        selectedAssortmentId = savedState.getString("added_assortment_id");
    }

    /**
     * Builds one bundle row for each slot with nonzero pending volume. An existing bundle with the
     * same key on the load is increased, otherwise a new one is created. The rows are only
     * returned, and pending volume is kept until reset or refresh.
     */
    public List<Measurement> createLoadLines(Stock load) {
        List<Measurement> result = new ArrayList<>();
        for (int i=0; i < 6; i++) {
            BigDecimal volume = addedVolumes[i];
            if (volume != null && volume.signum() != 0) {
                Measurement transportBundle = SyncDatabase.getInstance(context).getTransportBundle(
                        load, getBundleKey(i).first, getBundleKey(i).second);
                if (transportBundle == null) {
                    transportBundle = new Measurement();
                    transportBundle.remark = SyncTypes.ChangeType.created.toString();
                    transportBundle.code = UUID.randomUUID().toString();
                    transportBundle.name = transportBundle.code;
                    transportBundle.countValue = getBundleKey(i).first;
                    transportBundle.rankValue = getBundleKey(i).second;
                    transportBundle.meanValue = volume.doubleValue();
                    transportBundle.description = load.pvt;
                } else {
                    transportBundle.meanValue += volume.doubleValue();
                    transportBundle.remark = SyncTypes.ChangeType.updated.toString();
                }
                transportBundle.activeFlag = false;
                result.add(transportBundle);
            }
        }
        return result;
    }

    /**
     * Maps a slot to its (countValue, rankValue) bundle key. For example, slot 1 gives (1, 2) and
     * slot 3 gives (2, 2).
     */
    private Pair<Integer, Integer> getBundleKey(int volumeBundleIndex) {
        if (volumeBundleIndex < 2) {
            return new Pair<Integer, Integer>(1, volumeBundleIndex + 1);
        } else {
            return new Pair<Integer, Integer>(2, volumeBundleIndex - 1);
        }
    }

    /**
     * Inverse of getBundleKey. For example, countValue 2 with rankValue 2 gives slot 3, and
     * countValue 1 with rankValue 1 gives slot 0.
     */
    private int getBundleIndex(Measurement volumeBundle) {
        if (volumeBundle.countValue == 1) {
            return volumeBundle.rankValue - 1;
        } else if (volumeBundle.countValue == 2) {
            return volumeBundle.rankValue + 1;
        } else {
            // A bundle with any other countValue is counted in slot 0.
            Log.e(logTag, "Invalid bundleposition: " + volumeBundle.countValue);
            // When not valid return zero to not break the programm
            return 0;
        }
    }

    /**
     * Front slots 0–1, both saved and pending.
     */
    public BigDecimal getFrontVolume() {
        return getVolume(0).add(getVolume(1));
    }

    /**
     * Rear slots 2–5, both saved and pending.
     */
    public BigDecimal getRearVolume() {
        return getVolume(2).add(getVolume(3)).add(getVolume(4)).add(getVolume(5));
    }

    /**
     * Unlike sumVolumeFor, this also requires the receipt's count to equal the record's rivi,
     * never checks storage, and leaves out pending volume.
     */
    public BigDecimal getReceiptVolume(HarvestRecord transportedRecord) {
        BigDecimal result = DecimalUtils.ZERO;
        for (Stock receipt : receipts) {
            if (receipt != null) {
                // Only count receipts matching the record's assortment, site and row
                if (TextUtils.equals(receipt.description, transportedRecord.tKoodi)
                        && TextUtils.equals(receipt.name, transportedRecord.tsop)
                        && (ownerId == null || TextUtils.equals(receipt.tsop, ownerId))
                        && receipt.count == transportedRecord.rivi) {
                    // Only sum the value of the selected trailer
                    result = result.add(sumReceiptVolume(receipt, selectedTrailer));
                }
            }
        }
        return result;
    }
}
