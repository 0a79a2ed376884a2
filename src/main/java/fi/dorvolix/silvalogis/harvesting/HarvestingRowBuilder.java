/*
 * Groups a worksite's harvest records into rows, one per tKoodi and tsop pair, each holding up to
 * four records indexed by cutting type hTapa 0 to 3. getHarvestingRows reads records with
 * getStorageAmountsByRivi and sorts them by the number in varasto before grouping, while
 * getUnsortedHarvestingRows groups the getStorageAmountsByProduct order as it is. groupIntoRows
 * appends each record to the first matching row or opens a new one, and each row adds ptlM3 into
 * per-column totals as records arrive. Remainders and actual volumes are computed from harvesting
 * receipts only when first asked for, then cached in the row.
 */
package fi.dorvolix.silvalogis.harvesting;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.database.sync.HarvestReceipt;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.utils.CrashLogHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class HarvestingRowBuilder {

    /**
     * Returns all harvesting rows in worksite sorted by position.
     *
     * @param worksiteId work site
     * @return list of HarvestingRow objects
     */
    static List<HarvestingRow> getHarvestingRows(Context context, String worksiteId) {

        // The list from getStorageAmountsByRivi is copied into an array so Arrays.sort can reorder
        // it in place; the sorted array is then copied into a new list for grouping.
        ArrayList<HarvestRecord> storageAmounts = SyncDatabase.getInstance(context)
                .getStorageAmountsByRivi(worksiteId);

        // Sort storage amounts by the numeric part of varasto

        HarvestRecord[] storageAmountArray = storageAmounts.toArray(new HarvestRecord[storageAmounts.size()]);

        // Orders by the number left in varasto after removing '#' and trimming. For example, "#3"
        // comes before "#12", where plain string order would put "#12" first. An empty remainder
        // counts as 0, and records with a null varasto come after all others. Arrays.sort on objects
        // is stable, so equal numbers keep their database order.
        Arrays.sort(storageAmountArray, new Comparator() {

            @Override
            public int compare(Object itemA, Object itemB) {
                return compareByPosition((HarvestRecord) itemA, (HarvestRecord) itemB);
            }

            public int compareByPosition(HarvestRecord a, HarvestRecord b) {

                if (a.varasto != null) {

                    // Integer.parseInt accepts only digits with an optional sign once '#' and
                    // outer spaces are gone, so a varasto such as "#4b" throws
                    // NumberFormatException out of the sort and out of getHarvestingRows.
                    String aNum0 = a.varasto.replace("#", "").trim();
                    int aNum = TextUtils.isEmpty(aNum0) ? 0 : Integer.parseInt(aNum0);

                    if (b.varasto != null) {

                        String bNum0 = b.varasto.replace("#", "").trim();
                        int bNum = TextUtils.isEmpty(bNum0) ? 0 : Integer.parseInt(bNum0);

                        if (aNum > bNum) {
                            return 1;
                        } else if (aNum < bNum) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                    return -1;
                }

                return b.varasto != null ? 1 : 0;
            }
        });

        ArrayList<HarvestRecord> sortedList = new ArrayList<>(Arrays.asList(storageAmountArray));

        // Because grouping appends to the first row that matches, each row's position follows the
        // sorted position of its first record; later records with the same tKoodi and tsop join it
        // whatever their own varasto.
        return groupIntoRows(context, sortedList);
    }

    /**
     * Returns all harvesting rows in worksite without sorting them by position.
     *
     * @param worksiteId work site
     * @return list of HarvestingRow objects
     */
    static List<HarvestingRow> getUnsortedHarvestingRows(Context context, String worksiteId) {

        // getStorageAmountsByProduct decides the order here, and HarvestingSummaryActivity starts
        // a new assortment header whenever consecutive rows change tKoodi, so this order shapes
        // its grouping.
        ArrayList<HarvestRecord> storageAmounts = SyncDatabase.getInstance(context)
                .getStorageAmountsByProduct(worksiteId);

        return groupIntoRows(context, storageAmounts);
    }

    /**
     * Rows come out in the order their first record appears in the input. Each record is compared
     * against every row built so far, so the work grows with records times rows.
     */
    private static List<HarvestingRow> groupIntoRows(Context context, List<HarvestRecord> unsortedAmounts) {

        List<HarvestingRow> structuredRows = new ArrayList<>();

        // Insert into structured rows

        for (HarvestRecord storageAmount : unsortedAmounts) {

            // Storage amounts without tsop are skipped

            if (storageAmount.tsop == null) {
                // Such records belong to no row, so their volumes appear in no total or remainder.
                continue;
            }

            // Add to existing row, if one exists

            boolean appended = false;

            // The first matching row wins; while a row holds a stored record for a tKoodi and tsop
            // pair, no second row opens for that pair.
            for (HarvestingRow row : structuredRows) {
                if (row.matches(storageAmount)) {
                    row.addStorageAmount(context, storageAmount);
                    appended = true;
                    break;
                }
            }

            // Create new row
            if (!appended) {
                HarvestingRow newRow = new HarvestingRow();
                newRow.addStorageAmount(context, storageAmount);
                structuredRows.add(newRow);
            }
        }

        return structuredRows;
    }

    /**
     * One row per tKoodi and tsop pair; each array is indexed by cutting type hTapa 0 to 3, the
     * same index as the four columns of the summary view.
     */
    static class HarvestingRow {

        /**
         * Keeps the first record seen for each hTapa; later records with the same hTapa only add
         * to totals, and computeRemainders reads korM3 from this first record alone.
         */
        HarvestRecord[] storageRows;
        String tCode;
        String species;
        String displayName;

        /**
         * Null until computeRemainders runs, and it doubles as the computed flag for actualAmounts
         * and hasRemarks.
         */
        BigDecimal[] remainders = null;
        BigDecimal[] actualAmounts;
        BigDecimal[] totals;

        boolean hasRemarks;

        HarvestingRow() {
            this.storageRows = new HarvestRecord[4];
            this.actualAmounts = new BigDecimal[4];
            this.totals = new BigDecimal[4];
        }

        /**
         * Check if a storage amount belongs to this structured row.
         */
        boolean matches(HarvestRecord other) {

            // Rows are matched on TKoodi + TSop code

            for (HarvestRecord row : storageRows) {
                // Stored records have non-null tsop because groupIntoRows skips null tsop, but a
                // stored record with a null tKoodi throws NullPointerException here. A row whose
                // records all had a null or too large hTapa keeps no stored record, so it matches
                // nothing and the next record with the same key opens another row.
                if (row != null && row.tKoodi.equals(other.tKoodi) && row.tsop.equals(other.tsop)) {
                    return true;
                }
            }

            return false;
        }

        void addStorageAmount(Context context, HarvestRecord row) {

            // The first call copies the metadata; later calls only compare. If describeLocation
            // returns null the three fields never all become non-null, so each call overwrites
            // them from the newest record instead of checking it.
            if (tCode != null && species != null && displayName != null) {

                // Sanity checks

                if (!TextUtils.equals(row.tKoodi, this.tCode)) {
                    // Mismatches are only logged; the record is still added to this row below.
                    CrashLogHandler.sendSentryLog(context, "TKoodi mismatch in HarvestingActivity.appendStorageAmount");
                }
                if (!TextUtils.equals(row.tsop, this.species)) {
                    CrashLogHandler.sendSentryLog(context, "TSop mismatch in HarvestingActivity.appendStorageAmount");
                }
                if (!TextUtils.equals(row.describeLocation(SyncDatabase.getInstance(context)), this.displayName)) {
                    CrashLogHandler.sendSentryLog(context, "Displayname mismatch in HarvestingActivity.appendStorageAmount");
                }

            } else {
                // Add metadata from first HarvestRecord
                this.tCode = row.tKoodi;
                this.species = row.tsop;
                this.displayName = row.describeLocation(SyncDatabase.getInstance(context));
            }

            // hTapa is a nullable index into the four arrays; null or 4 and above skips the volume
            // and storage steps and is logged, though the metadata above has already been taken
            // from the record.
            if (row.hTapa != null && row.hTapa < totals.length) {

                // Add to total.

                BigDecimal ptlAmount = row.ptlM3 == null ? new BigDecimal(0) : new BigDecimal(row.ptlM3);
                if (totals[row.hTapa] == null) {
                    totals[row.hTapa] = ptlAmount;
                } else {
                    totals[row.hTapa] = totals[row.hTapa].add(ptlAmount);
                }

                if (storageRows[row.hTapa] == null) {
                    storageRows[row.hTapa] = row;
                }
            } else {
                CrashLogHandler.sendSentryLog(context, "Invalid cutting type: " + row.hTapa
                        + " in " + row.pvt + " : " + row.rivi);
            }
        }

        /**
         * Null where no record had this hTapa; an index outside 0 to 3 throws
         * ArrayIndexOutOfBoundsException.
         */
        HarvestRecord getStorage(int tapaIndex) {
            return storageRows[tapaIndex];
        }

        /**
         * Remainder for the given cutting type.
         */
        BigDecimal getRemainder(Context context, String worksiteId, int tapaIndex, int resourceCode) {
            // Computed once per row: the worksite and resource code of the first call to this or
            // getActualVolume fix all later results.
            if (remainders == null) {
                computeRemainders(context, worksiteId, resourceCode);
            }

            return remainders[tapaIndex];
        }

        /**
         * Actual logged volume for the given cutting type.
         */
        BigDecimal getActualVolume(Context context, String worksiteId, int tapaIndex, int resourceCode) {
            if (remainders == null) {
                computeRemainders(context, worksiteId, resourceCode);
            }

            return actualAmounts[tapaIndex];
        }

        BigDecimal getTotal(int tapaIndex) {
            return totals[tapaIndex];
        }

        /**
         * For each cutting type, starts from the stored record's korM3, adjusts it with the first
         * pending receipt, and takes the actual volume from the first receipt returned by
         * getHarvestingReceipts for the same tKoodi, tsop and index.
         */
        private void computeRemainders(Context context, String worksiteId, int resourceCode) {
            remainders = new BigDecimal[4];

            for (int tapaIndex = 0; tapaIndex < remainders.length; tapaIndex++) {

                BigDecimal remainder = null;

                HarvestRecord storageAmount = storageRows[tapaIndex];

                if (storageAmount != null && storageAmount.korM3 != null) {
                    remainder = new BigDecimal(storageAmount.korM3);
                }

                ArrayList<HarvestReceipt> receipts = SyncDatabase.getInstance(context).getHarvestingReceipts(
                        worksiteId,
                        resourceCode,
                        null,
                        tCode,
                        species,
                        tapaIndex);

                // Add the not yet updated ones.

                ArrayList<HarvestReceipt> pendingReceipts = SyncDatabase.getInstance(context).getPendingHarvestingReceipts(
                        worksiteId,
                        resourceCode,
                        null,
                        tCode,
                        species,
                        tapaIndex);

                // Only the first pending receipt is used. With korM3 100, one pending amount of 40
                // and three receipts, the receipt at index 1 (the pending count) with amount 30
                // gives 100 + (40 - 30) = 110; with at most one receipt the whole 40 is added,
                // giving 140. Without korM3 the sum starts at zero.
                if (pendingReceipts != null && pendingReceipts.isEmpty() == false) {

                    if (remainder == null) {
                        remainder = new BigDecimal(0);
                    }

                    HarvestReceipt holeReceipt = pendingReceipts.get(0);

                    if (receipts.size() > pendingReceipts.size()) {
                        HarvestReceipt currentReceipt = receipts.get(pendingReceipts.size());
                        remainder = remainder.add(new BigDecimal(holeReceipt.amount - currentReceipt.amount));
                    } else {
                        remainder = remainder.add(new BigDecimal(holeReceipt.amount));
                    }

                    // FIXME What if there are multiple different ones?
                }

                // Stays null when there is neither a stored korM3 nor a pending receipt.
                remainders[tapaIndex] = remainder;

                // Set actual amount

                if (receipts != null && receipts.isEmpty() == false) {
                    // Only the first receipt's amount counts, so the actual volume depends on the
                    // order the query returns; with no receipts the entry stays null.
                    HarvestReceipt firstReceipt = receipts.get(0);
                    actualAmounts[tapaIndex] = new BigDecimal(firstReceipt.amount);
                    // The |= keeps the flag true once any column's first receipt has a
                    // harvestPeriodId.
                    hasRemarks |= !TextUtils.isEmpty(firstReceipt.harvestPeriodId);
                }
            }
        }
    }
}
