/*
 * Holds planned, corrected and total volumes per assortment id for one summary line, which is
 * either a header for a code or a line for an assortment key under that code. The factory methods
 * fill the labels from SyncDatabase and the add methods accumulate volumes. The get methods give
 * SummaryAdapter three-decimal values, with zero for missing entries. Rows travel as Parcelables,
 * written and read in one fixed field order.
 */
package fi.dorvolix.silvalogis.harvesting;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melletor.karttaselaincore.database.sync.SyncDatabase;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class SummaryRow implements Parcelable {
    /**
     * The maps are keyed by assortment id, and an id appears only after a non-null volume was
     * added for it; hasVolumes checks exactly that.
     */
    LinkedHashMap<Integer, BigDecimal> plannedVolumes = new LinkedHashMap<>();
    LinkedHashMap<Integer, BigDecimal> correctedVolumes = new LinkedHashMap<>();
    LinkedHashMap<Integer, BigDecimal> totalVolumes = new LinkedHashMap<>();
    public String assortmentKey;
    public String code;
    String codeLabel;
    String nameLabel;

    private SummaryRow() {
    }

    /**
     * Reads fields in the order writeToParcel writes them: the four strings, then the planned,
     * corrected and total maps. Changing one side without the other assigns values to the wrong
     * fields.
     */
    @SuppressWarnings("unchecked")
    SummaryRow(Parcel in) {
        assortmentKey = in.readString();
        code = in.readString();
        codeLabel = in.readString();
        nameLabel = in.readString();
        plannedVolumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
        correctedVolumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
        totalVolumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
    }

    /**
     * True when any of the three maps has a value for the id, even a zero.
     */
    boolean hasVolumes(int assortment) {
        return plannedVolumes.get(assortment) != null || correctedVolumes.get(assortment) != null || totalVolumes.get(assortment) != null;
    }

    /**
     * A row made here has no assortment key, which makes SummaryAdapter draw it as a header. With
     * a null code the label stays null and the database is not queried.
     */
    static SummaryRow forCode(Context context, String code) {
        SummaryRow row = new SummaryRow();
        row.code = code;

        if(code != null) {
            row.codeLabel = code + " | " + SyncDatabase.getInstance(context).getConsignmentContract(code).nimi;
        }

        return row;
    }

    /**
     * Sets the assortment key and builds the name label from the key and the product record looked
     * up by code and key.
     */
    static SummaryRow forAssortment(Context context, String code, String key) {
        SummaryRow row = new SummaryRow();
        row.assortmentKey = key;
        row.nameLabel = key + " | " + SyncDatabase.getInstance(context).getConsignmentProduct(code, key).ni;
        return row;
    }

    /**
     * Volumes for the same id accumulate: adding 1.2 and then 0.35 stores 1.55. A null volume is
     * ignored and creates no entry.
     */
    void addPlannedVolume(Integer assortmentId, BigDecimal volume) {
        if(volume != null) {
            if (plannedVolumes.get(assortmentId) == null) {
                plannedVolumes.put(assortmentId, volume);
            } else {
                plannedVolumes.put(assortmentId, plannedVolumes.get(assortmentId).add(volume));
            }
        }
    }

    void addTotalVolume(Integer assortmentId, BigDecimal volume) {
        if(volume != null) {
            if (totalVolumes.get(assortmentId) == null) {
                totalVolumes.put(assortmentId, volume);
            } else {
                totalVolumes.put(assortmentId, totalVolumes.get(assortmentId).add(volume));
            }
        }
    }

    void addCorrectedVolume(Integer assortmentId, BigDecimal volume) {
        if(volume != null) {
            if (correctedVolumes.get(assortmentId) == null) {
                correctedVolumes.put(assortmentId, volume);
            } else {
                correctedVolumes.put(assortmentId, correctedVolumes.get(assortmentId).add(volume));
            }
        }
    }

    /**
     * A stored 1.2345 is returned as 1.235 (half up). A missing id gives a zero of scale 0 rather
     * than null, so callers can add and round without null checks.
     */
    BigDecimal getPlannedVolume(Integer assortmentId) {
        BigDecimal result = plannedVolumes.get(assortmentId);

        if(result != null) {
            result = result.setScale(3, BigDecimal.ROUND_HALF_UP);
        } else {
            result = new BigDecimal(0);
        }

        return result;
    }

    BigDecimal getTotalVolume(Integer assortmentId) {
        BigDecimal result = totalVolumes.get(assortmentId);

        if(result != null) {
            result = result.setScale(3, BigDecimal.ROUND_HALF_UP);
        } else {
            result = new BigDecimal(0);
        }

        return result;
    }

    BigDecimal getCorrectedVolume(Integer assortmentId) {
        BigDecimal result = correctedVolumes.get(assortmentId);

        if(result != null) {
            result = result.setScale(3, BigDecimal.ROUND_HALF_UP);
        } else {
            result = new BigDecimal(0);
        }

        return result;
    }

    /**
     * Always the same four ids in this order, whatever the maps hold; SummaryAdapter iterates
     * these rather than the map keys.
     */
    Integer[] getAssortmentIds() {
        return new Integer[] { 0, 1, 2, 3 };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.assortmentKey);
        dest.writeString(this.code);
        dest.writeString(codeLabel);
        dest.writeString(nameLabel);
        dest.writeSerializable(plannedVolumes);
        dest.writeSerializable(correctedVolumes);
        dest.writeSerializable(totalVolumes);
    }

    public static final Creator<SummaryRow> CREATOR = new Creator<SummaryRow>() {
        @Override
        public SummaryRow createFromParcel(Parcel in) {
            return new SummaryRow(in);
        }

        @Override
        public SummaryRow[] newArray(int size) {
            return new SummaryRow[size];
        }
    };
}
