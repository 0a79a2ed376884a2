/*
 * Carries one editable work line: its labels, its state flags and, per assortment id, the planned,
 * total, recorded and corrected volumes. WorkLineAdapter shows the corrected volume when one
 * exists and otherwise the recorded one. It stores user edits back through putCorrectedVolume. A
 * correction exists only while its id is in the corrected map, so clearCorrections returns the
 * line to its recorded volumes. The parcel constructor and writeToParcel share one fixed field
 * order.
 */
package fi.dorvolix.silvalogis.harvesting;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

public class WorkLine implements Parcelable {
    public String code;
    public String title;
    public String subtitle;
    public String extraCode;
    public LinkedHashMap<Integer, BigDecimal> plannedVolumes = new LinkedHashMap<>();
    public LinkedHashMap<Integer, BigDecimal> totalVolumes = new LinkedHashMap<>();
    private LinkedHashMap<Integer, BigDecimal> volumes = new LinkedHashMap<>();
    private LinkedHashMap<Integer, BigDecimal> correctedVolumes = new LinkedHashMap<>();
    private LinkedHashMap<Integer, Integer> indexMap = new LinkedHashMap<>();

    public boolean isNew;
    public boolean isLocked;
    public boolean isReadOnly;
    public boolean isHidden;
    private String key;

    public WorkLine() {
    }

    /**
     * The key can be set only once: the first non-null value sticks, and later calls and nulls are
     * ignored.
     */
    public void setKey(String key) {
        if(this.key == null && key != null) {
            this.key = key;
        }
    }

    public String getKey() {
        return this.key;
    }

    public void putPlannedVolume(Integer assortmentId, BigDecimal volume) {
        plannedVolumes.put(assortmentId, volume);
    }

    public void putVolume(Integer assortmentId, BigDecimal volume) {
        volumes.put(assortmentId, volume);
    }

    /**
     * Passing null removes the correction instead of storing null, so isCorrected and
     * hasCorrections report only real corrections.
     */
    public void putCorrectedVolume(Integer assortmentId, BigDecimal volume) {
        if(volume == null) {
            correctedVolumes.remove(assortmentId);
        } else {
            correctedVolumes.put(assortmentId, volume);
        }
    }

    public Integer[] getAssortmentIds() {
        return new Integer[] { 0, 1, 2, 3 };
    }

    /**
     * WorkLineAdapter compares user input against this value. So on a planned id with nothing
     * recorded, typing 0 is not a correction, while on an unplanned id any input is one.
     */
    public BigDecimal getVolume(Integer assortmentId) {
        BigDecimal volume = volumes.get(assortmentId);

        if(volume == null) {
            // A planned assortment without a volume counts as zero
            if(plannedVolumes.get(assortmentId) != null) {
                return new BigDecimal(0);
            }

            return null;
        }

        return volume;
    }

    /**
     * Null when the id has no correction, since putCorrectedVolume never stores null.
     */
    public BigDecimal getCorrectedVolume(Integer assortmentId) {
        return correctedVolumes.get(assortmentId);
    }

    public void putIndex(Integer assortment, Integer index) {
        // The mapping is kept as given and travels in the parcel with the volume maps.
        indexMap.put(assortment, index);
    }

    public Integer getIndex(Integer assortment) {
        return indexMap.get(assortment);
    }

    public boolean hasCorrections() {
        return !correctedVolumes.isEmpty();
    }

    public boolean isCorrected(Integer assortmentId) {
        return correctedVolumes.containsKey(assortmentId);
    }

    public void clearCorrections() {
        correctedVolumes.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the order writeToParcel writes: isNew, the four strings, the locked, hidden and
     * read-only flags, then the index map and the planned, total, recorded and corrected maps.
     * Booleans travel as bytes 1 and 0. The key is not in the parcel, so a line rebuilt here
     * starts without one and setKey can still assign it.
     */
    @SuppressWarnings("unchecked")
    protected WorkLine(Parcel in) {
        this.isNew = in.readByte() != 0;
        this.code = in.readString();
        this.extraCode = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.isLocked = in.readByte() != 0;
        this.isHidden = in.readByte() != 0;
        this.isReadOnly = in.readByte() != 0;
        this.indexMap = (LinkedHashMap<Integer, Integer>) in.readSerializable();
        this.plannedVolumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
        this.totalVolumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
        this.volumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
        this.correctedVolumes = (LinkedHashMap<Integer, BigDecimal>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isNew ? (byte) 1 : (byte) 0);
        dest.writeString(this.code);
        dest.writeString(this.extraCode);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeByte(this.isLocked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isHidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReadOnly ? (byte) 1 : (byte) 0);
        dest.writeSerializable(this.indexMap);
        dest.writeSerializable(this.plannedVolumes);
        dest.writeSerializable(this.totalVolumes);
        dest.writeSerializable(this.volumes);
        dest.writeSerializable(this.correctedVolumes);
    }

    public static final Parcelable.Creator<WorkLine> CREATOR = new Parcelable.Creator<WorkLine>() {
        @Override
        public WorkLine createFromParcel(Parcel in) {
            return new WorkLine(in);
        }

        @Override
        public WorkLine[] newArray(int size) {
            return new WorkLine[size];
        }
    };
}
