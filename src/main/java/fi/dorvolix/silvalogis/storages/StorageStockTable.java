/*
 * Builds an editable stock grid for one storage. Its rows are the delivery locations the
 * repository returns, and its columns are merged assortment records plus a trailing sum column;
 * four summary rows follow the location rows. reload loads both axes, fills cell amounts and
 * per-assortment totals from the repository, then lets recalculateTotals derive every summary
 * figure. Pending edits live in a parallel adjustments array that survives a reload unless the row
 * or column set changed. applyAdjustment and resetAdjustment change that array, and
 * saveAdjustments persists nonzero entries as receipts inside a repository transaction, then
 * clears them.
 */
package fi.dorvolix.silvalogis.storages;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melletor.karttaselaincore.database.sync.Delivery;
import com.melletor.karttaselaincore.database.sync.HarvestReceipt;
import com.melletor.karttaselaincore.database.sync.HarvestRecord;
import com.melletor.karttaselaincore.database.sync.LohkoResource;
import com.melletor.karttaselaincore.database.sync.ResourceAmount;
import com.melletor.karttaselaincore.database.sync.ResourceSummary;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.ValueList;
import com.melletor.karttaselaincore.settings.AppSettings;
import com.melletor.karttaselaincore.sync.SyncTypes;
import com.melletor.karttaselaincore.utils.DecimalUtils;
import com.melletor.karttaselaincore.utils.ObjectUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class StorageStockTable {
	
	/**
	 * Used to read the assortment display setting, to send the save broadcast and to update the
	 * work state of the project resource.
	 */
	protected Context context;
	
	protected String storageId;
	/**
	 * Grid rows, indexed by y in every array below.
	 */
	protected List<Delivery> locations;
	/**
	 * Grid columns after merging in loadItems, indexed by x; column items.size() is the per-row
	 * sum column.
	 */
	protected List<HarvestRecord> items;
	/**
	 * Shape [locations][items + 1], rebuilt on every reload; the last column holds each row's sum
	 * as written by recalculateTotals.
	 */
	protected BigDecimal[][] amounts;
	/**
	 * Same shape as amounts but holds unsaved edits; null cells read as zero through
	 * getAdjustment.
	 */
	protected BigDecimal[][] adjustments;
	// Summary rows: 0 = harvested, 1 = adjustment sum, 2 = in storages, 3 = not yet transported
	protected BigDecimal[][] totals;
    /**
     * Per-column harvested volume, built in parallel with items by loadItems and raised in reload
     * by pending receipts.
     */
    protected BigDecimal[] openings;
    /**
     * Per-column sum over all locations of forwarded, stored and transported volume, from
     * computeRowTotals.
     */
    protected BigDecimal[] itemTotals;
	/**
	 * Keyed by the offset of a summary row past the last location row, so key 0 labels the first
	 * row after the locations.
	 */
	private TreeMap<Integer,String> specialLabels = new TreeMap<Integer, String>();
	protected SyncDatabase repository;
	private int typeId;
	private int itemCount;
	/**
	 * Parsed with Integer.valueOf in createEntry, so it must stay numeric.
	 */
	private String selectedId = "-1";
	private boolean skippedAny;
	/**
	 * Keyed by hTapa converted to Double; looked up in getRowDescription.
	 */
	private Map<Double,ValueList> remarks;
	
	public StorageStockTable(Context context, String storageId, SyncDatabase repository, int typeId, String selectedId)
	{
		this.context = context;
		this.storageId = storageId;
		this.typeId = typeId;
        specialLabels.put(2, "Varastoissa");
		specialLabels.put(1, "Muutos YHT");
		specialLabels.put(0, "Hakattu");
        specialLabels.put(3, "Ajamatta");
		this.repository = repository;
		remarks = this.repository.getValueList(SyncDatabase.LeiTyColumn);

		// A null selectedId keeps the default "-1".
		reload(selectedId);
	}
	
	/**
	 * Returns true when the set of locations or columns changed; the caller then has to treat
	 * earlier adjustments as discarded.
	 */
	public boolean reload(String selectedProject)
	{
		boolean dimensionsChanged = false;
		if (selectedProject != null) {
			selectedId = selectedProject;
		}

        List<Delivery> newLocations = repository.getStorages(storageId);
        // Locations count as changed if the count differs or any old id is missing from the new
        // list; a reordering alone is not detected.
        dimensionsChanged |= (locations == null || newLocations.size() != locations.size());
        if (!dimensionsChanged) {
            for (Delivery old : locations) {
                boolean found = false;
                for (Delivery cont : newLocations) {
                    if (cont.id.equals(old.id)) {
                        found = true;
                    }
                }
                if (!found) {
                    dimensionsChanged = true;
                    break;
                }
            }
        }
		locations = newLocations;

        List<HarvestRecord> newItems = loadItems(storageId);
        // Columns are compared only by list hashCode, so a change that keeps the hash is not seen.
        dimensionsChanged |= (items == null || newItems.hashCode() != items.hashCode());
        items = newItems;

        amounts = new BigDecimal[locations.size()][items.size() + 1];
        // Pending adjustments are kept across a reload when both axes are unchanged, so an edit in
        // progress survives a data refresh.
        if (dimensionsChanged || adjustments == null) {
            adjustments = new BigDecimal[locations.size()][items.size() + 1];
        }
        itemTotals = new BigDecimal[items.size()];

        // Needs items and locations already replaced, and must run before recalculateTotals reads
        // itemTotals.
        computeRowTotals();

        totals = new BigDecimal[4][items.size() + 1];

        itemCount = items.size();
        int y = 0;
        for (Delivery rec : locations) {
            int x = 0;
            for (HarvestRecord item : items) {
                // A column without tKoodi gets zero in every row.
                if (item.tKoodi != null) {

					BigDecimal entries = repository.getForwardedVolume(item.tKoodi, item.tsop, item.hTapa, rec.pvt, rec.vKoodi);
					HarvestRecord storage = repository.findStorageAmount(rec.pvt, rec.vKoodi, item.tsop, item.tKoodi, item.hTapa);

					// A deleted storage record zeroes the cell instead of adding the forwarded
					// volume.
					if (storage != null && storage.isDeleted) {
						amounts[y][x] = DecimalUtils.ZERO;
					} else {
						double storageAmount = (storage != null && storage.varastollaM3 != null ? storage.varastollaM3 : 0);
						amounts[y][x] = entries.add(new BigDecimal(storageAmount));
					}
				} else {
					amounts[y][x] = DecimalUtils.ZERO;
				}
                x++;
            }
            y++;
        }

        int i = 0;
        // Index i tracks openings in step with items, because loadItems built both lists together.
        for (HarvestRecord item : items) {
			if (item.tKoodi != null) {
				BigDecimal other = DecimalUtils.ZERO;
				if (!item.isDeleted) {
					ArrayList<HarvestReceipt> receipts = repository.getPendingHarvestingReceipts(this.storageId, typeId, null, item.tKoodi, item.tsop, item.hTapa);
					if (receipts != null && !receipts.isEmpty()) {
						// Element 0 is taken as the newest pending receipt. If the full list is
						// longer, the element at index receipts.size() is used as the newest
						// receipt past the pending ones, and only the difference is added. For
						// example, pending [120, 100] and all [120, 100, 80] add 40; with no extra
						// receipt, 120 is added.
						HarvestReceipt last = receipts.get(0);
						ArrayList<HarvestReceipt> allActReceipts = repository.getHarvestingReceipts(this.storageId, typeId, null, item.tKoodi, item.tsop, item.hTapa);
						if (allActReceipts.size() > receipts.size()) {
							HarvestReceipt first = allActReceipts.get(receipts.size());
							other = other.add(new BigDecimal(last.amount - first.amount));
						} else {
							other = other.add(new BigDecimal(last.amount));
						}
					}
					openings[i] = openings[i].add(other);
				}
			}
            i++;
        }
        recalculateTotals();

        return dimensionsChanged;
    }

    /**
     * Also rebuilds openings and skippedAny as side effects, so reload must use its result
     * together with those fields.
     */
    private List<HarvestRecord> loadItems(String storageId) {
        List<HarvestRecord> newItems = repository.getStorageAmountsByRivi(storageId);
        List<HarvestRecord> cleaned = new ArrayList<>();
        List<BigDecimal> stripped = new ArrayList<>();
		skippedAny = false;
        for (HarvestRecord record : newItems) {
			// Unless the setting shows all assortments, only records that are delivery-blocked for
			// selectedId and have a real delivery point are kept.
			if (AppSettings.shouldShowAllAssortmentsInStorageView(context) || (record.isDeliveryBlocked(selectedId, repository) && record.hasRealDeliveryPoint(repository))) {
				int pos = 0;
				boolean found = true;
				// Records with the same assortment are merged into one column
                for (HarvestRecord other : cleaned) {
                    if (TextUtils.equals(record.tsop, other.tsop) && TextUtils.equals(record.tKoodi, other.tKoodi) && ObjectUtils.equalsNullSafe(record.hTapa, other.hTapa)) {
                        // found stays true only when no earlier kept record has the same tsop,
                        // tKoodi and hTapa; pos is then the index of the match.
                        found = false;
                        break;
                    }
                    pos++;
                }
                if (found) {
                    stripped.add(new BigDecimal(record.korM3 == null ? 0 : record.korM3));
                    cleaned.add(record);
                } else if (record.korM3 != null) {
                    // Replaces the merged column's opening with the sum. For example, two records
                    // with korM3 10 and 5 give one column with 15; a null korM3 adds nothing.
                    stripped.add(pos, stripped.remove(pos).add(new BigDecimal(record.korM3)));
                }
            } else {
				skippedAny = true;
            }
        }
        openings = stripped.toArray(new BigDecimal[0]);
        return cleaned;
    }

	/**
	 * For each column, sums over all locations the forwarded volume plus stored and transported
	 * volume, skipping deleted storage records; the result feeds the not-yet-transported row.
	 */
	private void computeRowTotals() {
		for (int i = 0; i < items.size(); i++) {
			HarvestRecord item = items.get(i);
			BigDecimal total = DecimalUtils.ZERO;
			for (Delivery rec : locations) {
                BigDecimal entries = repository.getForwardedVolume(item.tKoodi, item.tsop, item.hTapa, rec.pvt, rec.vKoodi);
                HarvestRecord storage = repository.findStorageAmount(rec.pvt, rec.vKoodi, item.tsop, item.tKoodi, item.hTapa);

				if (storage != null && storage.isDeleted) {
					continue;
				}
				
				double storageAmount = (storage != null && storage.varastollaM3 != null ? storage.varastollaM3 : 0);
                double deliveriedAmount = (storage != null && storage.ajettuM3 != null ? storage.ajettuM3 : 0);

                total = total.add(entries).add(new BigDecimal(storageAmount + deliveriedAmount));
            }
            itemTotals[i] = total;
        }
	}

	public boolean isSpecialRow(int index) {
		// True for the four indices just past the location rows.
		return specialLabels.containsKey(index - amounts.length);
	}

    public int getRowCount() {
        // Counts columns, including the sum column, despite the name; recalculateTotals loops over
        // this count.
        return items.size() + 1;
    }

    public int getAllRowCount() {
        // Location rows plus the summary rows.
        return amounts.length + totals.length;
    }

	public BigDecimal getAmount(int y, int x) {
		// Indices past the location rows read the summary rows, so index amounts.length returns
		// the harvested row.
		if (y >= amounts.length) {
			return totals[y - amounts.length][x];
		} else {
			return amounts[y][x];
		}
	}
	
	public BigDecimal getAdjustment(int y, int x) {
		// Summary rows and unset cells read as zero, so callers never get null.
		if (y < adjustments.length && adjustments[y][x] != null) {
			return adjustments[y][x];
		} else {
			return DecimalUtils.ZERO;
		}
	}

	public String getRowDescription(int boxIndex) {
		// The sum column gets a fixed label; the other indices are column indices into items.
		if (boxIndex == itemCount) {
			return "PTL yht.";
		} else {
			HarvestRecord item = items.get(boxIndex);
            String label = item.describeLocation(repository);
            if (remarks.get(new Double(item.hTapa)) != null) {
                // Adds the remark text for the record's hTapa when the value list has one.
                label += "\n" + remarks.get(new Double(item.hTapa)).selite;
            }
            ResourceSummary entity = item.getStorage(repository);
            return entity != null ? label + "\n" + entity.name + " | " + entity.code : label;
        }
	}

	public String getRowLabel(int boxIndex) {
		// Summary rows use their fixed labels; the remaining indices are location rows.
		if (specialLabels.containsKey(boxIndex - amounts.length)) {
			return specialLabels.get(boxIndex - amounts.length);
		} else {
			Delivery point = locations.get(boxIndex);
            String label = (point.vKoodi.isEmpty() ? "#..." : point.vKoodi);
            // Removes the literal two-character backslash-n sequence from the description, not
            // newline characters.
            return point.vSeli != null ? label + " " + point.vSeli.trim().replace("\\n", "") : label;
        }
	}

	/**
	 * Returns the first location whose vKoodi equals the argument, or -1.
	 */
	public int indexOfLabel(String placeLabel) {
		int i = 0;
		for (Delivery rec : locations) {
			if (rec.vKoodi.equals(placeLabel)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	// Integer.MAX_VALUE moves everything still untransported, Integer.MIN_VALUE removes the whole cell amount
	public BigDecimal applyAdjustment(final int y, int x, BigDecimal value) {
        // With the MAX_VALUE sentinel, the amount is capped at the column's not-yet-transported
        // figure; zero is applied if nothing is left.
        if (value.intValue() == Integer.MAX_VALUE) {
            BigDecimal limit = totals[3][x];
            if (limit.signum() > 0) {
				value = limit.min(value);
            } else {
                value = DecimalUtils.ZERO;
            }
        } else if (value.intValue() == Integer.MIN_VALUE) {
			// With the MIN_VALUE sentinel, the cell's current amount including pending adjustment
			// is removed. For example, amount 30 and adjustment -5 apply -25, leaving adjustment
			// -30.
			BigDecimal limit = amounts[y][x].add(getAdjustment(y, x)).min(value.abs());
			value = limit.multiply(new BigDecimal(-1));
		}
		// Adds to any earlier adjustment and returns the value actually applied after the sentinel
		// caps.
		adjustments[y][x] = getAdjustment(y, x).add(value);
		recalculateTotals();
		return value;
    }
	
	public void resetAdjustment(int y, int x) {
		adjustments[y][x] = DecimalUtils.ZERO;
		recalculateTotals();
	}
	
	/**
	 * With save false, all pending adjustments are discarded. With save true, each nonzero cell is
	 * folded into amounts and written as a receipt. The sum column is skipped because it is
	 * derived.
	 */
	public void saveAdjustments(boolean save, int typeId, int selectedId) {
        boolean dataDirty = false;
        for (int i = 0; i < adjustments.length; i++) {
            for (int j = 0; j < adjustments[i].length - 1; j++) {
                if (save) {
                    BigDecimal value = getAdjustment(i, j);
                    if (value.signum() != 0) {
                        dataDirty = true;
                        amounts[i][j] = amounts[i][j].add(value);
                        HarvestRecord item = items.get(j);
                        saveEntry(locations.get(i), item, value);
                    }
                }
                // Runs whether or not save is set, so every pending adjustment is cleared.
                adjustments[i][j] = DecimalUtils.ZERO;
            }
        }
        // Re-reads per-column totals from the repository so the summary rows reflect what was just
        // written.
        computeRowTotals();
        recalculateTotals();
        // Listeners are told only when at least one entry was written.
        if (dataDirty) {
            Intent intent = new Intent("storage_data_saved");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
	}
	
	private void saveEntry(Delivery rec, HarvestRecord item, BigDecimal amount)
	{
		createEntry(rec, item, amount, null, null, null);
	}

    /**
     * Each call opens and commits its own transaction. The id is a random UUID unless an external
     * id is given, and the row number comes from the project resource matching selectedId.
     */
    protected ResourceAmount createEntry(Delivery rec, HarvestRecord item, BigDecimal amount, String externalId, String customName, String message)
	{
        repository.beginTransaction();
		ResourceAmount entry = new ResourceAmount();
        if (externalId == null) {
            entry.id = UUID.randomUUID().toString();
        } else {
            entry.id = externalId;
        }

		entry.owner = SyncTypes.ChangeType.created.toString();
        entry.unit = storageId;
		LohkoResource lohkoRes = repository.getLohkoResource(Integer.valueOf(selectedId), storageId);
		entry.rowNumber = lohkoRes.id;
        entry.name = entry.id;
		entry.count = Integer.valueOf(selectedId);
        entry.description = item.tKoodi;
        entry.amountType = item.tsop;
        entry.sequence = item.hTapa;
		entry.amount = amount.doubleValue();
		entry.quantity = 0;
		entry.date = new Date();
		entry.code = SyncTypes.ChangeType.created.toString();
		entry.active = false;
		
		entry.reference = rec.vKoodi;
		// Marks the project resource's work state before the receipt is saved, within the same
		// transaction.
		lohkoRes.updateWorkState(this.context, true, false, repository);
        repository.saveForwardingReceipt(entry);
        repository.commitTransaction();
		
		return entry;
	}

	public BigDecimal getBalance(int x) {
		return totals[3][x];
	}

    public BigDecimal getOpening(int x) {
        return totals[0][x];
    }

    /**
     * Runs in three passes. Each location row's sum is written into the last column. Then each
     * column, sum column included, gets stored amount plus signed adjustments and the adjustment
     * sum. Finally the summary rows get their own sum column.
     */
    public void recalculateTotals() {
        for (int y = 0; y < amounts.length; y++) {
            BigDecimal sum = DecimalUtils.ZERO;
            BigDecimal adj = DecimalUtils.ZERO;
            for (int x = 0; x < itemCount; x++) {
                sum = sum.add(amounts[y][x]);
                if (y < adjustments.length) {
                    adj = adj.add(getAdjustment(y, x));
                }
            }
            amounts[y][itemCount] = sum;
            if (y < adjustments.length) {
                adjustments[y][itemCount] = adj;
            }
        }
        for (int x = 0; x < getRowCount(); x++) {
            BigDecimal sum = DecimalUtils.ZERO;
            BigDecimal adjSum = DecimalUtils.ZERO;
            for (int y = 0; y < amounts.length; y++) {
                sum = sum.add(amounts[y][x]);
                // Non-additive subclasses subtract adjustments from the stored total instead of
                // adding them.
                if (isAdditive()) {
                    adjSum = adjSum.add(getAdjustment(y, x));
                } else {
                    adjSum = adjSum.subtract(getAdjustment(y, x));
                }
            }
            totals[2][x] = sum.add(adjSum);
            totals[1][x] = adjSum;
            if (x < itemCount) {
                totals[0][x] = openings[x];
                // Not yet transported = opening − item total − adjustments, floored at zero. For
                // example, 100 − 60 − 15 gives 25, and 100 − 60 − 50 gives 0.
                totals[3][x] = openings[x].subtract(itemTotals[x]);
                if (isAdditive()) {
                    totals[3][x] = totals[3][x].subtract(adjSum);
                }
                totals[3][x] = totals[3][x].max(BigDecimal.ZERO);
            }
        }
		for (int y = 0; y < totals.length; y++) {
            BigDecimal sum = DecimalUtils.ZERO;
            for (int x = 0; x < itemCount; x++) {
                sum = sum.add(totals[y][x]);
			}
			// Overwrites the sum-column values from the second pass with the sum over item columns
			// for every summary row.
			totals[y][itemCount] = sum;
		}
	}

	public BigDecimal getTotal(int x) {
		// Stock still present for a column: held in storages plus not yet transported.
		return totals[2][x].add(totals[3][x]);
	}

	public boolean hasAdjustment(int x) {
		// The argument is used as a location row index and reads that row's adjustment sum, which
		// recalculateTotals keeps in the last column.
		return getAdjustment(x, itemCount).signum() != 0;
	}
	
	public boolean hasAnyAdjustment() {
		for (int y = 0; y < adjustments.length; y++) {

			// Skips the derived sum column so only real edits count.
			for (int x = 0; x < adjustments[y].length - 1; x++) {
				if (getAdjustment(y, x).signum() != 0) {
					return true;
				}
			}
		}
		
		return false;
	}

	public Delivery getRecord(int index) {
		// Indices past the end return null instead of throwing.
		if (index < locations.size()) {
			return locations.get(index);
		} else {
			return null;
		}
	}

	public HarvestRecord getItem(int index) {
		if (index < items.size()) {
			return items.get(index);
		} else {
			return null;
		}
	}

    /**
     * Looks up the stored record for a cell; returns null when either index is past the end.
     */
    public HarvestRecord findItem(int row, int column)
    {
        HarvestRecord entry = getItem(column);
        Delivery record = getRecord(row);
        if (record != null && entry != null) {
            return repository.findStorageAmount(record.pvt, record.vKoodi, entry.tsop, entry.tKoodi, entry.hTapa);
        } else {
            return null;
        }
    }

    public boolean hasIssue(int row, int column) {
        // A cell has an issue when its stored record reports any of the five restriction flags;
        // the sum column never does.
        if (column < items.size()) {
            HarvestRecord record = findItem(row, column);
            if (record != null) {
                HarvestRecord.TransportRestrictions restrictions = record.getTransportRestrictions(repository);
                return restrictions.contractBlocked || restrictions.productBlocked || restrictions.pointBlocked || restrictions.harvestBlockBlocked || restrictions.storageLimitBlocked;
            } else {
                return record != null && !record.getTransportRestrictions(repository).isBlocked();
            }
        } else {
            return false;
        }
    }

    public boolean isBlocked(int row, int column) {
        // The sum column always counts as blocked.
        if (column < items.size()) {
            HarvestRecord record = findItem(row, column);
            return record != null && record.isDeliveryBlocked(selectedId, repository);
        } else {
            return true;
        }
    }

    public boolean isItemBlocked(int column) {
        if (column < items.size()) {
            HarvestRecord record = getItem(column);
            return record != null && record.isBlockedFor(selectedId, repository);
        } else {
            return true;
        }
    }

    public boolean isCellLocked(int row, int column) {
        // Cells outside the location and item ranges are locked; a cell without a stored record is
        // not.
        if (row > locations.size() - 1 || column > items.size() - 1) {
            return true;
        }
        HarvestRecord record = findItem(row, column);
        if (record != null) {
			return record.isBlockedFor(selectedId, repository);
		} else {
			return false;
		}
	}
    public boolean hasCellIssue(int row, int column) {
        if (row > locations.size() - 1 || column > items.size() - 1) {
            return false;
        }
            HarvestRecord record = findItem(row, column);
            if (record != null) {
                // Additive tables also flag cells whose harvest check passes.
                if (isAdditive()) {
                    return record.isHarvestOk() || record.matchesStorage(repository) || record.isBlockedBy(repository, selectedId);
                } else {
                    return record.matchesStorage(repository) || record.isBlockedBy(repository, selectedId);
                }
            } else {
                return false;
            }
	}
	
	public boolean wasFiltered() {
		return skippedAny;
	}

    public boolean hasItems() {
        return items != null && !items.isEmpty();
	}
	
	/**
	 * Replaces the live array; recalculateTotals only guards its row count, so the new array needs
	 * the column width of amounts.
	 */
	public void setAdjustments(BigDecimal[][] newAdjustments) {
		adjustments = newAdjustments;
	}

	/**
	 * Returns the live array, so a caller's changes show up after the next recalculateTotals.
	 */
	public BigDecimal[][] getAdjustments() {
		return adjustments;
	}
	
	/**
	 * Subclasses can override this hook to choose whether adjustments add to stock or subtract
	 * from it.
	 */
	protected boolean isAdditive() {
		return true;
	}

    public BigDecimal getValueOverride(int y, int x) {
		return null;
    }

    protected boolean isVisible(int y) {
        return true;
	}

    public boolean isEditable(int y) {
        return false;
    }
}
