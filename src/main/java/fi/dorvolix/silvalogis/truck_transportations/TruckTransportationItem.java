/*
 * Holds the data behind one row of the transportation list: a delivery destination header, a
 * contract header, or a transportation with its stock entries. The constructor picks the kind from
 * which arguments are non-null. The getters derive display values from the entries: sums of the
 * weight, volume, price and level fields, the first entry's storage unit and assortment, a single
 * load number, and whether any entry carries remarks. Lookups for the assortment and work site go
 * to the sync database through a Context, and the work site is cached after the first successful
 * lookup.
 */
package fi.dorvolix.silvalogis.truck_transportations;

import android.content.Context;
import android.text.TextUtils;

import com.melletor.karttaselaincore.database.sync.ConsignmentProduct;
import com.melletor.karttaselaincore.database.sync.Contract;
import com.melletor.karttaselaincore.database.sync.Stock;
import com.melletor.karttaselaincore.database.sync.SyncDatabase;
import com.melletor.karttaselaincore.database.sync.WorkSite;
import com.melletor.karttaselaincore.utils.DialogUtils;

import fi.dorvolix.silvalogis.R;

import java.util.ArrayList;

public class TruckTransportationItem {

    /**
     * These fields are package-private and read directly by the adapter and fragment; only the
     * fields matching itemType are set.
     */
    TransportationItemType itemType;
    String deliveryDestinationTitle;
    String contractTitle;
    Contract transportation;
    ArrayList<Stock> transportationEntries;
    WorkSite worksite;
    /**
     * Drives the accent background in the adapter; the fragment sets it when the row matches the
     * highlighted search result.
     */
    boolean highlighted;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Arguments are checked in order, so the first non-null title wins and the rest are ignored. A
     * transportation row needs both the transportation and the entry list, and any other
     * combination throws AssertionError. As a result, only TRANSPORTATION items are guaranteed a
     * non-null entry list for the getters below.
     */
    public TruckTransportationItem(String deliveryDestinationTitle, String contractTitle, Contract transportation, ArrayList<Stock> transportationEntries) {
        if (deliveryDestinationTitle != null) {
            itemType = TransportationItemType.DELIVERY_DESTINATION_TITLE;
            this.deliveryDestinationTitle = deliveryDestinationTitle;
        } else if (contractTitle != null) {
            itemType = TransportationItemType.CONTRACT_TITLE;
            this.contractTitle = contractTitle;
        } else if (transportation != null && transportationEntries != null) {
            itemType = TransportationItemType.TRANSPORTATION;
            this.transportation = transportation;
            this.transportationEntries = transportationEntries;
        } else {
            throw new AssertionError("Invalid parameters.");
        }
    }

    /**
     * Sums the entries' weight fields and skips nulls. It returns 0.0 rather than null when there
     * are no entries or no weights; for example, weights 10.5, null and 2.0 give 12.5.
     */
    public Double getTotalM3() {
        Double result = null;
        if (this.transportationEntries == null) {
            return 0.0;
        }
        for (Stock stock : this.transportationEntries) {
            if (stock.weight == null) {
                // Pass
            } else {
                if (result == null) {
                    result = 0.0;
                }
                result += stock.weight;
            }
        }
        if (result == null) {
            return 0.0;
        } else {
            return result;
        }
    }

    /**
     * Sums the volume fields in the same way as getTotalM3, but returns null when every volume is
     * null (and 0.0 only when the list itself is null). The adapter shows a null result as "-".
     */
    public Double getTotalFactoryVolume() {
        Double result = null;
        if (this.transportationEntries == null) {
            return 0.0;
        }
        for (Stock stock : this.transportationEntries) {
            if (stock.volume == null) {
                // Pass
            } else {
                if (result == null) {
                    result = 0.0;
                }
                result += stock.volume;
            }
        }
        return result;
    }

    /**
     * Same summing pattern over the price fields; the result is null when no entry has a price.
     */
    public Double getTotalSecondaryVolume() {
        Double result = null;
        if (this.transportationEntries == null) {
            return 0.0;
        }
        for (Stock stock : this.transportationEntries) {
            if (stock.price == null) {
                // Pass
            } else {
                if (result == null) {
                    result = 0.0;
                }
                result += stock.price;
            }
        }
        return result;
    }

    /**
     * Same summing pattern over the integer level fields, which the adapter shows as kilometres;
     * the result is null when none is set.
     */
    public Integer getTotalKm() {
        Integer result = null;
        if (this.transportationEntries == null) {
            return 0;
        }
        for (Stock stock : this.transportationEntries) {
            if (stock.level == null) {
                // Pass
            } else {
                if (result == null) {
                    result = 0;
                }
                result += stock.level;
            }
        }
        return result;
    }

    /**
     * Looks up the assortment by the first entry's name and description and formats it as product
     * number plus name. It returns "?" when there are no entries or no match is found.
     */
    public String getAssortmentName(Context context) {
        if (!this.transportationEntries.isEmpty()) {
            Stock stock = this.transportationEntries.get(0);
            ConsignmentProduct assortment = SyncDatabase.getInstance(context).getConsignmentProduct(stock.name, stock.description);
            if (assortment != null)
                return assortment.tuoteNo + " - " + assortment.ni;
        }
        return "?";
    }

    /**
     * Returns the first entry's unit, which may itself be null (the adapter shows that as "-"), or
     * "?" for an empty list.
     */
    public String getStorageName() {
        if (!this.transportationEntries.isEmpty()) {
            return this.transportationEntries.get(0).unit;
        }
        return "?";
    }

    public String getTransportationNumber() {
        return this.transportation.title;
    }

    /**
     * Returns the first non-null extraCode. Each later entry with a different non-null code opens
     * a message dialog but does not change the result, and null codes after the first number are
     * ignored. For example, codes null, 5, 7 return 5 and show one dialog with "5 != 7".
     */
    public Integer getLoadNumber(Context context) {
        Integer loadNumber = null;
        for (Stock stock : this.transportationEntries) {
            if (loadNumber == null && stock.extraCode == null) {
                // Pass
            } else if (loadNumber == null && stock.extraCode != null) {
                loadNumber = stock.extraCode;
            } else if (loadNumber != null && stock.extraCode != null) {
                // Check that there is just one active number.
                if (!loadNumber.equals(stock.extraCode)) {
                    DialogUtils.showMessageDialog(context, context.getString(R.string.app_name), "Huomio! Virhe kuormanumerossa\n\n" + loadNumber + " != " + stock.extraCode);
                }
            }
        }
        return loadNumber;
    }

    /**
     * True as soon as any entry has a non-empty owner field.
     */
    public boolean hasRemarks() {
        for (Stock stock : this.transportationEntries) {
            if (!TextUtils.isEmpty(stock.owner)) {
                return true;
            }
        }
        return false;
    }

    public String getDeliveryDestinationTitle() {
        return this.deliveryDestinationTitle;
    }

    public String getContractTitle() {
        return this.contractTitle;
    }

    /**
     * Looks the work site up lazily by the transportation's party. A null result is not cached, so
     * the next call queries again.
     */
    public WorkSite getWorksite(Context context) {
        if (worksite == null) {
            worksite = SyncDatabase.getInstance(context).getLohko(this.transportation.party);
        }
        return worksite;
    }

    public enum TransportationItemType {
        DELIVERY_DESTINATION_TITLE,
        CONTRACT_TITLE,
        TRANSPORTATION
    }
}
