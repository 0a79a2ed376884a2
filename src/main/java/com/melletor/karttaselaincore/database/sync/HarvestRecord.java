/*
 * Holds one harvest row read by fromCursor in the order of COLUMNS, and answers transport
 * questions about it through a SyncDatabase passed to each call. After the first call, the results
 * for the delivery point, storage destination, delivery-blocked flag and TransportRestrictions are
 * kept in private fields and reused. getStorage and TransportRestrictions both go through
 * getDeliveryPoint and share its cached value. Equality and hashing use pvt, tsop, tKoodi, hTapa
 * and varasto.
 */
package com.melletor.karttaselaincore.database.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import jsqlite.Stmt;

/**
 * Harvest record.
 */

public class HarvestRecord {
    /**
     * Columns to select.
     */
    public static String COLUMNS = "id,PVT,Rivi,TSop,TKoodi,Varasto,KorM3,KorOk,Yks,LuovOk,LPiste,TJarj1,"
			+ "Haketapv,HaketaViimpv,Kasat,Peitto,TuoteLaatu,HTapa,VapautaKuljetukseen,StorageDryingClass,HarvestingDate,Hinta,KiinteaHinta,KuljetusKielto,VarastollaM3,VarastollaOk,AjettuM3,AjettuOk,PtlM3,IsDeleted,local_change";
    /**
     * Logger tag.
     */
    private static final String TAG = "q";
    /**
     * Row ID.
     */
    public String rowId;
    /**
     * Harvest block code.
     */
    public String pvt;
    /**
     * Row.
     */
    public Integer rivi;
    /**
     * Delivery contract code.
     */
    public String tsop;
    /**
     * Product code.
     */
    public String tKoodi;
    /**
     * Storage.
     */
    public String varasto;
    /**
     * Harvesting amount.
     */
    public Double korM3;
    /**
     * Harvesting ready.
     */
    public boolean korOk;
    /**
     * Unit.
     */
    public String yks;
    /**
     * Handover ready.
     */
    public boolean luovOk;
    /**
     * Loading point.
     */
    public String lPiste;
    /**
     * Order number.
     */
    public Integer tJarj1;
    /**
     * Fetch date.
     */
    public Date haketapv;
    /**
     * Latest fetch date.
     */
    public Date haketaViimpv;
    /**
     * Piles.
     */
    public Integer kasat;
    /**
     * Covering.
     */
    public Integer peitto;
    /**
     * Product quality.
     */
    public Integer tuoteLaatu;
    /**
     * Harvesting method.
     */
    public Integer hTapa;
    /**
     * Release for transportation.
     */
    public Boolean vapautaKuljetukseen;
    /**
     * Storage drying class.
     */
    public Integer storageDryingClassCode;
    /**
     * Local change.
     */
    public String localChange;
	/**
     * Date of harvest.
     */
    public Date harvestingDate;
    /**
     * Price.
     */
    public Double hinta;
    /**
     * Fixed price.
     */
    public Boolean kiinteaHinta;
    /**
     * Transport prohibition.
     */
    public Boolean kuljetusKielto;
    /**
     * Amount in storage.
     */
    public Double varastollaM3;
    /**
     * Approval for storage.
     */
    public Boolean varastollaOk;
    // Amount driven
    public Double ajettuM3;
    // Approval for transportation delivered
    public Boolean ajettuOk;

    public Double ptlM3;

    /**
     * Primitive, so it is false both when column 29 holds 0 and when it is NULL.
     */
    public boolean isDeleted;

    private TransportRestrictions transportRestrictions;

    /**
     * Null means not queried yet; once set, it is kept for the life of the record.
     */
    private Boolean deliveryBlocked;

    /**
     * Only a non-null lookup result sticks; if the database returns null, every later
     * getDeliveryPoint call queries again.
     */
    private ConsignmentProduct deliveryPoint;

    private ResourceSummary storage;


    /**
     * Expects the 31 columns of COLUMNS in that order, indexes 0 to 30. Columns checked with
     * c.column(i) != null leave their boxed field null when the value is SQL NULL. rivi, hTapa and
     * the korOk and luovOk flags are read without that check.
     */
    public static HarvestRecord fromCursor(Stmt c) {
        HarvestRecord record = new HarvestRecord();

        record.rowId = c.column_string(0);
        record.pvt = c.column_string(1);
        record.rivi = c.column_int(2);
        record.tsop = c.column_string(3);
        record.tKoodi = c.column_string(4);
        record.varasto = c.column_string(5);

        if (c.column(6) != null) {
            record.korM3 = c.column_double(6);
        }

        record.korOk = c.column_int(7) == 1;
        record.yks = c.column_string(8);
        record.luovOk = c.column_int(9) == 1;
        record.lPiste = c.column_string(10);

        if (c.column(11) != null) {
            record.tJarj1 = c.column_int(11);
        }
        if (c.column(12) != null) {
            // Date columns hold a long that is passed straight to the Date constructor as epoch
            // milliseconds.
            record.haketapv = new Date(c.column_long(12));
        }
        if (c.column(13) != null) {
            record.haketaViimpv = new Date(c.column_long(13));
        }
        if (c.column(14) != null) {
            record.kasat = c.column_int(14);
        }
        if (c.column(15) != null) {
            record.peitto = c.column_int(15);
        }
        if (c.column(16) != null) {
            record.tuoteLaatu = c.column_int(16);
        }

        record.hTapa = c.column_int(17);

        if (c.column(18) != null) {
            record.vapautaKuljetukseen = c.column_int(18) == 1;
        }

        if (c.column(19) != null) {
            record.storageDryingClassCode = c.column_int(19);
        }

        if (c.column(20) != null) {
            record.harvestingDate = new Date(c.column_long(20));
        }
        if (c.column(21) != null) {
            record.hinta = c.column_double(21);
        }
        if (c.column(22) != null) {
            record.kiinteaHinta = c.column_int(22) == 1;
        }
        if (c.column(23) != null) {
            record.kuljetusKielto = c.column_int(23) == 1;
        }
        if (c.column(24) != null) {
            record.varastollaM3 = c.column_double(24);
        }
        if (c.column(25) != null) {
            record.varastollaOk = c.column_int(25) == 1;
        }
        if (c.column(26) != null) {
            record.ajettuM3 = c.column_double(26);
        }
        if (c.column(27) != null) {
            record.ajettuOk = c.column_int(27) == 1;
        }
        if (c.column(28) != null) {
            record.ptlM3 = c.column_double(28);
        }
        if (c.column(29) != null) {
            record.isDeleted = c.column_int(29) == 1;
        }

		record.localChange = c.column_string(30);

		return record;
    }

    /**
     * The text is built as tKoodi, then " | " and the point's ni, then ", " and tsop, then " | "
     * and the contract's nimi. For example, with tKoodi A, no delivery point, tsop T1 and a
     * contract named N, the result is "A, T1 | N". The contract part is looked up only when tsop
     * is non-empty.
     */
    public String describeLocation(SyncDatabase db) {
        String text = tKoodi;
        if (getDeliveryPoint(db) != null) {
            // Reads the field directly because the getDeliveryPoint call in the condition has just
            // filled it.
            text += " | " + deliveryPoint.ni;
        }
        if (!TextUtils.isEmpty(tsop)) {
            text += ", " + tsop;

            ConsignmentContract contract = db.getConsignmentContract(tsop);
            if (contract != null) {
                text += " | " + contract.nimi;
            }
        }

        return text;
    }

    /**
     * Built once; database changes after the first call are not reflected in the returned flags.
     */
    public TransportRestrictions getTransportRestrictions(SyncDatabase db) {
        if (transportRestrictions == null) {
            transportRestrictions = new TransportRestrictions(db);
        }

        return transportRestrictions;
    }

    /**
     * Stays null until a delivery point exists; the destination is then looked up by that point's
     * tPiste and cached.
     */
    public ResourceSummary getStorage(SyncDatabase db) {
        if (storage == null && getDeliveryPoint(db) != null) {
            storage = db.getDeliveryDestination(getDeliveryPoint(db).tPiste);
        }

        return storage;
    }

    /**
     * The id is parsed with Integer.valueOf, so a non-numeric id throws NumberFormatException.
     * After the first query the cached result is returned, whatever id is passed later.
     */
    public boolean isDeliveryBlocked(String id, SyncDatabase db) {
        if (deliveryBlocked == null) {
            deliveryBlocked = false;
            deliveryBlocked = db.isTransportationPublished(pvt, rivi, Integer.valueOf(id));
        }

        return deliveryBlocked;
    }

    /**
     * Unlike isDeliveryBlocked, nothing is cached here; the database is queried on every call.
     */
    public boolean isBlockedBy(SyncDatabase db, String transportScheduleId) {
        return db.isTransportDone(pvt, rivi, Integer.valueOf(transportScheduleId));
    }

    public boolean matchesStorage(SyncDatabase db) {
        return db.hasStorageAmount(pvt, varasto, tsop, tKoodi, hTapa);
    }

    /**
     * A null varastollaOk counts as not approved; for example, korOk true with varastollaOk null
     * returns false.
     */
    public boolean isHarvestOk() {
        return korOk && varastollaOk != null && varastollaOk;
    }

    /**
     * The hash is built from the same fields that equals compares.
     * If pvt is null, it falls back to the identity hash.
     */
    @Override
    public int hashCode() {
        if (pvt == null) {
            return super.hashCode();
        }

        return Objects.hash(pvt, tsop, tKoodi, hTapa, varasto);
    }

    /**
     * Shares the cache of isDeliveryBlocked, so it returns whatever was stored there first.
     */
    public boolean isBlockedFor(String id, SyncDatabase db) {
        return isDeliveryBlocked(id, db);
    }

    /**
     * False when there is no delivery point or its tPiste is exactly "_TV".
     */
    public boolean hasRealDeliveryPoint(SyncDatabase db) {
        return getDeliveryPoint(db) != null && !getDeliveryPoint(db).tPiste.equals("_TV");
    }

    public ConsignmentProduct getDeliveryPoint(SyncDatabase db) {
        if (deliveryPoint == null) {
            deliveryPoint = db.getConsignmentProduct(tsop, tKoodi);
        }

        return deliveryPoint;
    }

    /**
     * hTapa is compared null-safely, but pvt, tsop, tKoodi and varasto of this record must be
     * non-null, because equals is called on them.
     */
    @Override
	public boolean equals(Object obj) {
		if (obj instanceof HarvestRecord) {
			HarvestRecord other = (HarvestRecord)obj;
			return pvt.equals(other.pvt) && tsop.equals(other.tsop) && tKoodi.equals(other.tKoodi) && Objects.equals(hTapa, other.hTapa) && varasto.equals(other.varasto);
		}
		
		return false;
	}

    /**
     * Zero counts as valid; for example, rivi 0 gives true, and rivi -1 or null gives false.
     */
    public boolean hasValidRivi() {
        return rivi != null && rivi >= 0;
    }

    /**
     * An inner class, so it reads the enclosing record's tsop, pvt, varasto and kuljetusKielto.
     * All six flags are fixed in the constructor, and isBlocked and getMessages only read them.
     */
    public class TransportRestrictions {
        public boolean contractBlocked = false;

        public boolean productBlocked = false;

        public boolean pointBlocked = false;

        public boolean harvestBlockBlocked = false;

        public boolean storageBlocked = false;

        public boolean storageLimitBlocked = false;

        /**
         * Set only when the contract is blocked, since only the contract message in getMessages
         * reads its oKoodi and nimi.
         */
        private ConsignmentContract contract = null;

        private String pointName = null;

        private String pointCode = null;

        private List<String> messages;

        private TransportRestrictions(SyncDatabase db) {
            ConsignmentContract contract = db.getConsignmentContract(tsop);
            this.contractBlocked = contract != null && contract.kuljetusKielto != null && contract.kuljetusKielto;
            if (this.contractBlocked == true) {
                this.contract = contract;
            }

            // Uses the enclosing record's cached lookup. The storage check below runs only when a
            // point exists, so pointBlocked stays false otherwise.
            ConsignmentProduct deliveryPoint = getDeliveryPoint(db);

            this.productBlocked = deliveryPoint != null && deliveryPoint.kuljetusKielto != null && deliveryPoint.kuljetusKielto;

            if (deliveryPoint != null) {
                ResourceSummary storage = getStorage(db);
                this.pointBlocked = storage != null && storage.deleted != null && storage.deleted;
                if (storage != null) {
                    this.pointName = storage.name;
                    this.pointCode = storage.code;
                }
            }

            // Copies the printed flag of the block that getLohko returns for pvt.
            this.harvestBlockBlocked = db.getLohko(pvt).printed;

            // The storage row is looked up by harvest block and the record's varasto; a missing
            // row or a null flag leaves storageBlocked false.
            Delivery storageRecord = db.getStorage(pvt, varasto);
            this.storageBlocked = storageRecord != null && storageRecord.kuljetusKielto != null && storageRecord.kuljetusKielto;

            // Comes from the harvest record's own transport prohibition, not from any looked-up
            // row.
            this.storageLimitBlocked = HarvestRecord.this.kuljetusKielto != null && HarvestRecord.this.kuljetusKielto;
        }

        public boolean isBlocked() {
            return contractBlocked || productBlocked || pointBlocked || harvestBlockBlocked || storageBlocked || storageLimitBlocked;
        }

        /**
         * Built on the first call, with one message for each set flag in the order of the checks.
         * Later calls return the same list instance, so anything a caller adds to it stays there.
         */
        public List<String> getMessages() {
            if (messages == null) {
                messages = new ArrayList<>();

                if (this.contractBlocked) {
                    messages.add("toimitussopimus " + this.contract.oKoodi + "|" + this.contract.nimi + " on kuljetuskiellossa");
                }

                if (this.productBlocked) {
                    messages.add("tuote on kuljetuskiellossa");
                }

                if (this.pointBlocked) {
                    messages.add("toimituspiste " + this.pointName + " - " + this.pointCode + " on kuljetuskiellossa");
                }

                if (this.harvestBlockBlocked) {
                    messages.add("korjuulohko " + pvt + " on kuljetuskiellossa");
                }

                if (this.storageBlocked) {
                    messages.add("varasto on kuljetuskiellossa");
                }

                if (this.storageLimitBlocked) {
                    messages.add("varastomäärä on kuljetuskiellossa");
                }
            }

            return messages;
        }
    }

    /**
     * Null fields appear as the text "null".
     */
    public String toString() {
        return rowId + " PVT " + pvt + " Tsop " + tsop + " TKoodi " + tKoodi + " Varasto " + varasto;
    }
}
