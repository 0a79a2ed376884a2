/*
 * Holds one entry of the truck worksite list: the row kind, the search result it displays and, for
 * title rows, the storage amounts grouped under it.
 */
package fi.dorvolix.silvalogis.worksites_truck;

import com.melletor.karttaselaincore.database.sync.StorageAmountsSearchResult;

import java.util.ArrayList;
import java.util.List;

public class TruckWorksiteRow {
    public enum RowType {
        WorksiteTitle,
        StorageTitle,
        StorageAmount
    }

    List<StorageAmountsSearchResult> storageResults;
    RowType type;
    StorageAmountsSearchResult searchResult;

    TruckWorksiteRow(RowType rowType, StorageAmountsSearchResult item) {
        this.type = rowType;
        this.searchResult = item;

        // Only title rows get a list; amount rows keep storageResults null.
        if (rowType.equals(RowType.WorksiteTitle) || rowType.equals(RowType.StorageTitle)) {
            storageResults = new ArrayList<>();
        }
    }

    /**
     * Returns true when no grouped amount has an ongoing transport receipt, including when the
     * list is empty; for example, counts of 0 and 2 give false. Call it only on title rows.
     */
    public boolean hasNoOngoingTransports() {
        for (StorageAmountsSearchResult s : storageResults) {
            if (s.ongoingTransportReceiptCount > 0) {
                return false;
            }
        }
        return true;
    }
}
