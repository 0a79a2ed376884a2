package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

public interface SyncDataProtobuf {

    /**
     * Wrapper for sync data.
     *
     */
    public static final class SyncData extends  e_2 {
        private static volatile SyncData[] _emptyArray;

        /**
         * One harvesting receipt record for sync. Field numbers 1 to 19 are its identity on the
         * wire: renumbering or reusing one breaks reading data written under the old numbers.
         */
        public static final class HarvestingReceipt extends  e_2 {
            private static volatile HarvestingReceipt[] _emptyArray;

            /**
             * Double-checked locking. The volatile field makes the second check and the handoff of
             * the new array visible across threads, and the lock on c_2.c keeps two threads from
             * each creating one. After the first call the same zero-length array is always
             * returned; it has no elements, so sharing it exposes nothing that can change.
             */
            public static HarvestingReceipt[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new HarvestingReceipt[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * <code>optional string id = 1;</code>
             */
            public String id;
            /**
             * <code>optional string timestamp = 2;</code>
             */
            public String timestamp;
            /**
             * <code>optional bool deleted = 3;</code>
             */
            public Boolean deleted;
            /**
             * <code>optional string syncMethod = 4;</code>
             */
            public String syncMethod;
            /**
             * <code>optional string harvestReceiptId = 5;</code>
             */
            public String harvestReceiptId;
            /**
             * <code>optional string lohkoResourceId = 6;</code>
             */
            public String lohkoResourceId;
            /**
             * <code>optional string pVT = 7;</code>
             */
            public String pVT;
            /**
             * <code>optional string rivi = 8;</code>
             */
            public String rivi;
            /**
             * <code>optional string resourceId = 9;</code>
             */
            public String resourceId;
            /**
             * <code>optional string tSop = 10;</code>
             */
            public String tSop;
            /**
             * <code>optional string tKoodi = 11;</code>
             */
            public String tKoodi;
            /**
             * <code>optional double amount = 12;</code>
             */
            public Double amount;
            /**
             * <code>optional string amountUnit = 13;</code>
             */
            public String amountUnit;
            /**
             * <code>optional string receiptDateTime = 14;</code>
             */
            public String receiptDateTime;
            /**
             * <code>optional string actualHtapa = 15;</code>
             */
            public String actualHtapa;
            /**
             * <code>optional string info = 16;</code>
             */
            public String info;
            /**
             * <code>optional string harvestPrdId = 17;</code>
             */
            public String harvestPrdId;
            /**
             * <code>optional bool isDeleted = 18;</code>
             */
            public Boolean isDeleted;
            /**
             * <code>optional string varasto = 19;</code>
             */
            public String varasto;

            /**
             * Starts from the cleared state, so every field is null until it is set or parsed.
             */
            public HarvestingReceipt() {
                clear();
            }

            /**
             * Resets every field to null, meaning unset, and returns this. A new field must be
             * nulled here too, or a reused instance carries its old value into writeTo. cachedSize
             * goes back to -1 along with the fields, so no size stored for the earlier contents
             * stays in place.
             */
            public HarvestingReceipt clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                harvestReceiptId = null;
                lohkoResourceId = null;
                pVT = null;
                rivi = null;
                resourceId = null;
                tSop = null;
                tKoodi = null;
                amount = null;
                amountUnit = null;
                receiptDateTime = null;
                actualHtapa = null;
                info = null;
                harvestPrdId = null;
                isDeleted = null;
                varasto = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Writes each set field in ascending field-number order. Null means unset and is
             * skipped, while a false, 0.0 or empty-string value is still written, so a reader can
             * tell a field set to a default value from an absent one. The inherited part is
             * written last, through super.
             */
            @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2{
                if (id != null) {
                    output.a(1, id);
                }
                if (timestamp != null) {
                    output.a(2, timestamp);
                }
                if (deleted != null) {
                    output.a(3, deleted);
                }
                if (syncMethod != null) {
                    output.a(4, syncMethod);
                }
                if (harvestReceiptId != null) {
                    output.a(5, harvestReceiptId);
                }
                if (lohkoResourceId != null) {
                    output.a(6, lohkoResourceId);
                }
                if (pVT != null) {
                    output.a(7, pVT);
                }
                if (rivi != null) {
                    output.a(8, rivi);
                }
                if (resourceId != null) {
                    output.a(9, resourceId);
                }
                if (tSop != null) {
                    output.a(10, tSop);
                }
                if (tKoodi != null) {
                    output.a(11, tKoodi);
                }
                if (amount != null) {
                    output.a(12, amount);
                }
                if (amountUnit != null) {
                    output.a(13, amountUnit);
                }
                if (receiptDateTime != null) {
                    output.a(14, receiptDateTime);
                }
                if (actualHtapa != null) {
                    output.a(15, actualHtapa);
                }
                if (info != null) {
                    output.a(16, info);
                }
                if (harvestPrdId != null) {
                    output.a(17, harvestPrdId);
                }
                if (isDeleted != null) {
                    output.a(18, isDeleted);
                }
                if (varasto != null) {
                    output.a(19, varasto);
                }
                super.writeTo(output);
            }

            /**
             * Must match writeTo field for field, with the same null checks, field numbers and
             * types. A field added to one method and not the other makes the computed size
             * disagree with the bytes written. The inherited size is counted first, as
             * super.writeTo also writes its part.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += b_2
                            .b(1, id);
                }
                if (timestamp != null) {
                    size += b_2
                            .b(2, timestamp);
                }
                if (deleted != null) {
                    size += b_2
                            .b(3, deleted);
                }
                if (syncMethod != null) {
                    size += b_2
                            .b(4, syncMethod);
                }
                if (harvestReceiptId != null) {
                    size += b_2
                            .b(5, harvestReceiptId);
                }
                if (lohkoResourceId != null) {
                    size += b_2
                            .b(6, lohkoResourceId);
                }
                if (pVT != null) {
                    size += b_2
                            .b(7, pVT);
                }
                if (rivi != null) {
                    size += b_2
                            .b(8, rivi);
                }
                if (resourceId != null) {
                    size += b_2
                            .b(9, resourceId);
                }
                if (tSop != null) {
                    size += b_2
                            .b(10, tSop);
                }
                if (tKoodi != null) {
                    size += b_2
                            .b(11, tKoodi);
                }
                if (amount != null) {
                    size += b_2
                            .b(12, amount);
                }
                if (amountUnit != null) {
                    size += b_2
                            .b(13, amountUnit);
                }
                if (receiptDateTime != null) {
                    size += b_2
                            .b(14, receiptDateTime);
                }
                if (actualHtapa != null) {
                    size += b_2
                            .b(15, actualHtapa);
                }
                if (info != null) {
                    size += b_2
                            .b(16, info);
                }
                if (harvestPrdId != null) {
                    size += b_2
                            .b(17, harvestPrdId);
                }
                if (isDeleted != null) {
                    size += b_2
                            .b(18, isDeleted);
                }
                if (varasto != null) {
                    size += b_2
                            .b(19, varasto);
                }
                return size;
            }

            /**
             * Reads into this instance without clearing it first. Fields absent from the input
             * keep their earlier values, and a field that appears more than once ends up with its
             * last value. Returns this so calls can be chained.
             */
            @Override
            public HarvestingReceipt mergeFrom(
                    a_2 input) {
                while (true) {
                    // Each tag packs the field number and wire type as number * 8 + type, the
                    // protobuf rule. Type 2 is length-delimited, 0 is a varint and 1 is a fixed
                    // 64-bit value, so 10 is field 1 as a string and 154 is field 19 as a string
                    // (19 * 8 + 2).
                    int tag = input.a();
                    switch (tag) {
                        // Field number 0 is never valid in protobuf, so a tag of 0 ends the loop
                        // and returns the message with whatever fields were read up to then.
                        case 0:
                            return this;
                        // Every tag not listed below lands here. That includes a known field
                        // number sent with a wire type other than the one matched, such as amount
                        // arriving as anything but a 64-bit value. When g.a returns false, parsing
                        // stops and the fields read so far are kept. Java lets default come before
                        // the cases; it still runs only when no case matches.
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.f();
                            break;
                        }
                        case 18: {
                            timestamp = input.f();
                            break;
                        }
                        // 24 is field 3 with wire type 0 (3 * 8 + 0).
                        case 24: {
                            deleted = input.e();
                            break;
                        }
                        case 34: {
                            syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            harvestReceiptId = input.f();
                            break;
                        }
                        case 50: {
                            lohkoResourceId = input.f();
                            break;
                        }
                        case 58: {
                            pVT = input.f();
                            break;
                        }
                        case 66: {
                            rivi = input.f();
                            break;
                        }
                        case 74: {
                            resourceId = input.f();
                            break;
                        }
                        case 82: {
                            tSop = input.f();
                            break;
                        }
                        case 90: {
                            tKoodi = input.f();
                            break;
                        }
                        // 97 is field 12 with wire type 1 (12 * 8 + 1), the fixed 64-bit form a
                        // double takes.
                        case 97: {
                            amount = input.c();
                            break;
                        }
                        case 106: {
                            amountUnit = input.f();
                            break;
                        }
                        case 114: {
                            receiptDateTime = input.f();
                            break;
                        }
                        case 122: {
                            actualHtapa = input.f();
                            break;
                        }
                        // From field 16 on, the tag no longer fits in seven bits: 130 is 16 * 8 +
                        // 2, which takes two bytes as a varint.
                        case 130: {
                            info = input.f();
                            break;
                        }
                        case 138: {
                            harvestPrdId = input.f();
                            break;
                        }
                        // 144 is field 18 with wire type 0 (18 * 8).
                        case 144: {
                            isDeleted = input.e();
                            break;
                        }
                        case 154: {
                            varasto = input.f();
                            break;
                        }
                    }
                }
            }

            /**
             * A new instance is filled, so fields missing from data stay null instead of carrying
             * values over.
             */
            public static HarvestingReceipt parseFrom(
                    byte[] data)
            {
                return  e_2
                        .mergeFrom(new HarvestingReceipt(), data);
            }

            /**
             * Builds a new instance and reads from input until a tag of 0 or until the default
             * branch stops parsing.
             */
            public static HarvestingReceipt parseFrom(
                    a_2 input) {
                return new HarvestingReceipt()
                        .mergeFrom(input);
            }
        }

        /**
         * One transport bundle record for sync, fields 1 to 12. Numbers 1 to 4 hold id, timestamp,
         * deleted and syncMethod, as in the other records here; from 5 on, each number means a
         * different field in each class.
         */
        public static final class TransportBundle extends  e_2 {
            private static volatile TransportBundle[] _emptyArray;

            /**
             * Same lazily created, shared zero-length array as HarvestingReceipt.emptyArray,
             * guarded by the same lock.
             */
            public static TransportBundle[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new TransportBundle[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * <code>optional string id = 1;</code>
             */
            public String id;
            /**
             * <code>optional string timestamp = 2;</code>
             */
            public String timestamp;
            /**
             * <code>optional bool deleted = 3;</code>
             */
            public Boolean deleted;
            /**
             * <code>optional string syncMethod = 4;</code>
             */
            public String syncMethod;
            /**
             * <code>optional string transportBundleId = 5;</code>
             */
            public String transportBundleId;
            /**
             * <code>optional string transportReceiptId = 6;</code>
             */
            public String transportReceiptId;
            /**
             * <code>optional string bundlePosition = 7;</code>
             */
            public String bundlePosition;
            /**
             * <code>optional string bundleNumber = 8;</code>
             */
            public String bundleNumber;
            /**
             * <code>optional bool isDeleted = 9;</code>
             */
            public Boolean isDeleted;
            /**
             * <code>optional double amount = 10;</code>
             */
            public Double amount;
            /**
             * <code>optional string amountUnit = 11;</code>
             */
            public String amountUnit;
            /**
             * <code>optional double weigthInTons = 12;</code>
             */
            public Double weigthInTons;

            /**
             * Starts with all twelve fields null.
             */
            public TransportBundle() {
                clear();
            }

            /**
             * Nulls all twelve fields and resets cachedSize to -1. Keep this list in step with the
             * field declarations.
             */
            public TransportBundle clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                transportBundleId = null;
                transportReceiptId = null;
                bundlePosition = null;
                bundleNumber = null;
                isDeleted = null;
                amount = null;
                amountUnit = null;
                weigthInTons = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Only non-null fields are written, in field-number order 1 to 12, followed by
             * super.writeTo.
             */
            @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2{
                if (id != null) {
                    output.a(1, id);
                }
                if (timestamp != null) {
                    output.a(2, timestamp);
                }
                if (deleted != null) {
                    output.a(3, deleted);
                }
                if (syncMethod != null) {
                    output.a(4, syncMethod);
                }
                if (transportBundleId != null) {
                    output.a(5, transportBundleId);
                }
                if (transportReceiptId != null) {
                    output.a(6, transportReceiptId);
                }
                if (bundlePosition != null) {
                    output.a(7, bundlePosition);
                }
                if (bundleNumber != null) {
                    output.a(8, bundleNumber);
                }
                if (isDeleted != null) {
                    output.a(9, isDeleted);
                }
                if (amount != null) {
                    output.a(10, amount);
                }
                if (amountUnit != null) {
                    output.a(11, amountUnit);
                }
                if (weigthInTons != null) {
                    output.a(12, weigthInTons);
                }
                super.writeTo(output);
            }

            /**
             * Kept in step with writeTo: both must cover the same twelve fields under the same
             * numbers, or the size and the written bytes disagree.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += b_2
                            .b(1, id);
                }
                if (timestamp != null) {
                    size += b_2
                            .b(2, timestamp);
                }
                if (deleted != null) {
                    size += b_2
                            .b(3, deleted);
                }
                if (syncMethod != null) {
                    size += b_2
                            .b(4, syncMethod);
                }
                if (transportBundleId != null) {
                    size += b_2
                            .b(5, transportBundleId);
                }
                if (transportReceiptId != null) {
                    size += b_2
                            .b(6, transportReceiptId);
                }
                if (bundlePosition != null) {
                    size += b_2
                            .b(7, bundlePosition);
                }
                if (bundleNumber != null) {
                    size += b_2
                            .b(8, bundleNumber);
                }
                if (isDeleted != null) {
                    size += b_2
                            .b(9, isDeleted);
                }
                if (amount != null) {
                    size += b_2
                            .b(10, amount);
                }
                if (amountUnit != null) {
                    size += b_2
                            .b(11, amountUnit);
                }
                if (weigthInTons != null) {
                    size += b_2
                            .b(12, weigthInTons);
                }
                return size;
            }

            /**
             * Same merge rules as HarvestingReceipt.mergeFrom: nothing is cleared first, a
             * repeated field keeps its last value, and tags not matched here go to default.
             */
            @Override
            public TransportBundle mergeFrom(
                    a_2 input) {
                while (true) {
                    // Tags follow number * 8 + wire type as in HarvestingReceipt, but each class
                    // has its own table, so the same tag can mean different fields: 97 is amount
                    // in HarvestingReceipt and weigthInTons here.
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.f();
                            break;
                        }
                        case 18: {
                            timestamp = input.f();
                            break;
                        }
                        case 24: {
                            deleted = input.e();
                            break;
                        }
                        case 34: {
                            syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            transportBundleId = input.f();
                            break;
                        }
                        case 50: {
                            transportReceiptId = input.f();
                            break;
                        }
                        case 58: {
                            bundlePosition = input.f();
                            break;
                        }
                        case 66: {
                            bundleNumber = input.f();
                            break;
                        }
                        // 72 is field 9 with wire type 0 (9 * 8).
                        case 72: {
                            isDeleted = input.e();
                            break;
                        }
                        // 81 is field 10 with wire type 1 (10 * 8 + 1), the fixed 64-bit form of a
                        // double.
                        case 81: {
                            amount = input.c();
                            break;
                        }
                        case 90: {
                            amountUnit = input.f();
                            break;
                        }
                        // 97 is field 12 with wire type 1 (12 * 8 + 1).
                        case 97: {
                            weigthInTons = input.c();
                            break;
                        }
                    }
                }
            }

            /**
             * A new instance is filled, so unset fields stay null.
             */
            public static TransportBundle parseFrom(
                    byte[] data)
            {
                return  e_2
                        .mergeFrom(new TransportBundle(), data);
            }

            /**
             * Reads into a new instance until a tag of 0 or until default stops parsing.
             */
            public static TransportBundle parseFrom(
                    a_2 input) {
                return new TransportBundle()
                        .mergeFrom(input);
            }
        }

        /**
         * One transport receipt record for sync, fields 1 to 29, the largest of the three. The
         * same numbering rules apply.
         */
        public static final class TransportReceipt extends  e_2 {
            private static volatile TransportReceipt[] _emptyArray;

            /**
             * Same double-checked creation of one shared zero-length array.
             */
            public static TransportReceipt[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new TransportReceipt[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * <code>optional string id = 1;</code>
             */
            public String id;
            /**
             * <code>optional string timestamp = 2;</code>
             */
            public String timestamp;
            /**
             * <code>optional bool deleted = 3;</code>
             */
            public Boolean deleted;
            /**
             * <code>optional string syncMethod = 4;</code>
             */
            public String syncMethod;
            /**
             * <code>optional string transportReceiptId = 5;</code>
             */
            public String transportReceiptId;
            /**
             * <code>optional string kuljetusEraId = 6;</code>
             */
            public String kuljetusEraId;
            /**
             * <code>optional string pVT = 7;</code>
             */
            public String pVT;
            /**
             * <code>optional string rivi = 8;</code>
             */
            public String rivi;
            /**
             * <code>optional string resourceId = 9;</code>
             */
            public String resourceId;
            /**
             * <code>optional string tSop = 10;</code>
             */
            public String tSop;
            /**
             * <code>optional string tKoodi = 11;</code>
             */
            public String tKoodi;
            /**
             * <code>optional string departureStorage = 12;</code>
             */
            public String departureStorage;
            /**
             * <code>optional double amount = 13;</code>
             */
            public Double amount;
            /**
             * <code>optional string amountUnit = 14;</code>
             */
            public String amountUnit;
            /**
             * <code>optional double weightInTons = 15;</code>
             */
            public Double weightInTons;
            /**
             * <code>optional string receiptDateTime = 16;</code>
             */
            public String receiptDateTime;
            /**
             * <code>optional string originalToimPiste = 17;</code>
             */
            public String originalToimPiste;
            /**
             * <code>optional string actualToimPiste = 18;</code>
             */
            public String actualToimPiste;
            /**
             * <code>optional string mePa = 19;</code>
             */
            public String mePa;
            /**
             * <code>optional string kilometres = 20;</code>
             */
            public String kilometres;
            /**
             * <code>optional double price = 21;</code>
             */
            public Double price;
            /**
             * <code>optional string unitNumber = 22;</code>
             */
            public String unitNumber;
            /**
             * <code>optional string vatNro = 23;</code>
             */
            public String vatNro;
            /**
             * <code>optional string info = 24;</code>
             */
            public String info;
            /**
             * <code>optional bool isDeleted = 25;</code>
             */
            public Boolean isDeleted;
            /**
             * <code>optional double factoryAmount = 26;</code>
             */
            public Double factoryAmount;
            /**
             * <code>optional string hTapa = 27;</code>
             */
            public String hTapa;
            /**
             * <code>optional string loadId = 28;</code>
             */
            public String loadId;
            /**
             * <code>optional string loadNumber = 29;</code>
             */
            public String loadNumber;

            /**
             * Starts with all 29 fields null.
             */
            public TransportReceipt() {
                clear();
            }

            /**
             * Nulls all 29 fields and resets cachedSize to -1. A field left out here would survive
             * clear and be written again.
             */
            public TransportReceipt clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                transportReceiptId = null;
                kuljetusEraId = null;
                pVT = null;
                rivi = null;
                resourceId = null;
                tSop = null;
                tKoodi = null;
                departureStorage = null;
                amount = null;
                amountUnit = null;
                weightInTons = null;
                receiptDateTime = null;
                originalToimPiste = null;
                actualToimPiste = null;
                mePa = null;
                kilometres = null;
                price = null;
                unitNumber = null;
                vatNro = null;
                info = null;
                isDeleted = null;
                factoryAmount = null;
                hTapa = null;
                loadId = null;
                loadNumber = null;
                cachedSize = -1;
                return this;
            }

            /**
             * Writes fields 1 to 29 in order, skipping only nulls, so zero amounts, a false
             * isDeleted or empty strings still go out.
             */
            @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2{
                if (id != null) {
                    output.a(1, id);
                }
                if (timestamp != null) {
                    output.a(2, timestamp);
                }
                if (deleted != null) {
                    output.a(3, deleted);
                }
                if (syncMethod != null) {
                    output.a(4, syncMethod);
                }
                if (transportReceiptId != null) {
                    output.a(5, transportReceiptId);
                }
                if (kuljetusEraId != null) {
                    output.a(6, kuljetusEraId);
                }
                if (pVT != null) {
                    output.a(7, pVT);
                }
                if (rivi != null) {
                    output.a(8, rivi);
                }
                if (resourceId != null) {
                    output.a(9, resourceId);
                }
                if (tSop != null) {
                    output.a(10, tSop);
                }
                if (tKoodi != null) {
                    output.a(11, tKoodi);
                }
                if (departureStorage != null) {
                    output.a(12, departureStorage);
                }
                if (amount != null) {
                    output.a(13, amount);
                }
                if (amountUnit != null) {
                    output.a(14, amountUnit);
                }
                if (weightInTons != null) {
                    output.a(15, weightInTons);
                }
                if (receiptDateTime != null) {
                    output.a(16, receiptDateTime);
                }
                if (originalToimPiste != null) {
                    output.a(17, originalToimPiste);
                }
                if (actualToimPiste != null) {
                    output.a(18, actualToimPiste);
                }
                if (mePa != null) {
                    output.a(19, mePa);
                }
                if (kilometres != null) {
                    output.a(20, kilometres);
                }
                if (price != null) {
                    output.a(21, price);
                }
                if (unitNumber != null) {
                    output.a(22, unitNumber);
                }
                if (vatNro != null) {
                    output.a(23, vatNro);
                }
                if (info != null) {
                    output.a(24, info);
                }
                if (isDeleted != null) {
                    output.a(25, isDeleted);
                }
                if (factoryAmount != null) {
                    output.a(26, factoryAmount);
                }
                if (hTapa != null) {
                    output.a(27, hTapa);
                }
                if (loadId != null) {
                    output.a(28, loadId);
                }
                if (loadNumber != null) {
                    output.a(29, loadNumber);
                }
                super.writeTo(output);
            }

            /**
             * Must list the same 29 fields, null checks and numbers as writeTo.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += b_2
                            .b(1, id);
                }
                if (timestamp != null) {
                    size += b_2
                            .b(2, timestamp);
                }
                if (deleted != null) {
                    size += b_2
                            .b(3, deleted);
                }
                if (syncMethod != null) {
                    size += b_2
                            .b(4, syncMethod);
                }
                if (transportReceiptId != null) {
                    size += b_2
                            .b(5, transportReceiptId);
                }
                if (kuljetusEraId != null) {
                    size += b_2
                            .b(6, kuljetusEraId);
                }
                if (pVT != null) {
                    size += b_2
                            .b(7, pVT);
                }
                if (rivi != null) {
                    size += b_2
                            .b(8, rivi);
                }
                if (resourceId != null) {
                    size += b_2
                            .b(9, resourceId);
                }
                if (tSop != null) {
                    size += b_2
                            .b(10, tSop);
                }
                if (tKoodi != null) {
                    size += b_2
                            .b(11, tKoodi);
                }
                if (departureStorage != null) {
                    size += b_2
                            .b(12, departureStorage);
                }
                if (amount != null) {
                    size += b_2
                            .b(13, amount);
                }
                if (amountUnit != null) {
                    size += b_2
                            .b(14, amountUnit);
                }
                if (weightInTons != null) {
                    size += b_2
                            .b(15, weightInTons);
                }
                if (receiptDateTime != null) {
                    size += b_2
                            .b(16, receiptDateTime);
                }
                if (originalToimPiste != null) {
                    size += b_2
                            .b(17, originalToimPiste);
                }
                if (actualToimPiste != null) {
                    size += b_2
                            .b(18, actualToimPiste);
                }
                if (mePa != null) {
                    size += b_2
                            .b(19, mePa);
                }
                if (kilometres != null) {
                    size += b_2
                            .b(20, kilometres);
                }
                if (price != null) {
                    size += b_2
                            .b(21, price);
                }
                if (unitNumber != null) {
                    size += b_2
                            .b(22, unitNumber);
                }
                if (vatNro != null) {
                    size += b_2
                            .b(23, vatNro);
                }
                if (info != null) {
                    size += b_2
                            .b(24, info);
                }
                if (isDeleted != null) {
                    size += b_2
                            .b(25, isDeleted);
                }
                if (factoryAmount != null) {
                    size += b_2
                            .b(26, factoryAmount);
                }
                if (hTapa != null) {
                    size += b_2
                            .b(27, hTapa);
                }
                if (loadId != null) {
                    size += b_2
                            .b(28, loadId);
                }
                if (loadNumber != null) {
                    size += b_2
                            .b(29, loadNumber);
                }
                return size;
            }

            /**
             * Same merge rules as the other records: nothing is cleared first, the last occurrence
             * of a field wins, and unmatched tags go to default.
             */
            @Override
            public TransportReceipt mergeFrom(
                    a_2 input) {
                while (true) {
                    // Tags are number * 8 + wire type. 98 is field 12 as a string (12 * 8 + 2),
                    // while 105 is field 13 as a double (13 * 8 + 1).
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.f();
                            break;
                        }
                        case 18: {
                            timestamp = input.f();
                            break;
                        }
                        case 24: {
                            deleted = input.e();
                            break;
                        }
                        case 34: {
                            syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            transportReceiptId = input.f();
                            break;
                        }
                        case 50: {
                            kuljetusEraId = input.f();
                            break;
                        }
                        case 58: {
                            pVT = input.f();
                            break;
                        }
                        case 66: {
                            rivi = input.f();
                            break;
                        }
                        case 74: {
                            resourceId = input.f();
                            break;
                        }
                        case 82: {
                            tSop = input.f();
                            break;
                        }
                        case 90: {
                            tKoodi = input.f();
                            break;
                        }
                        case 98: {
                            departureStorage = input.f();
                            break;
                        }
                        // 105 is field 13 with wire type 1 (13 * 8 + 1).
                        case 105: {
                            amount = input.c();
                            break;
                        }
                        case 114: {
                            amountUnit = input.f();
                            break;
                        }
                        // 121 is field 15 with wire type 1 (15 * 8 + 1).
                        case 121: {
                            weightInTons = input.c();
                            break;
                        }
                        // 130 is field 16 as a string (16 * 8 + 2). From here on every tag takes
                        // two varint bytes.
                        case 130: {
                            receiptDateTime = input.f();
                            break;
                        }
                        case 138: {
                            originalToimPiste = input.f();
                            break;
                        }
                        case 146: {
                            actualToimPiste = input.f();
                            break;
                        }
                        case 154: {
                            mePa = input.f();
                            break;
                        }
                        // kilometres is declared as a string, so its tag 162 (20 * 8 + 2) is
                        // length-delimited. A sender that writes field 20 with a numeric wire type
                        // does not match this case and goes to default.
                        case 162: {
                            kilometres = input.f();
                            break;
                        }
                        // 169 is field 21 with wire type 1 (21 * 8 + 1), read as a double into
                        // price.
                        case 169: {
                            price = input.c();
                            break;
                        }
                        case 178: {
                            unitNumber = input.f();
                            break;
                        }
                        case 186: {
                            vatNro = input.f();
                            break;
                        }
                        case 194: {
                            info = input.f();
                            break;
                        }
                        // 200 is field 25 with wire type 0 (25 * 8).
                        case 200: {
                            isDeleted = input.e();
                            break;
                        }
                        // 209 is field 26 with wire type 1 (26 * 8 + 1).
                        case 209: {
                            factoryAmount = input.c();
                            break;
                        }
                        case 218: {
                            hTapa = input.f();
                            break;
                        }
                        case 226: {
                            loadId = input.f();
                            break;
                        }
                        // 234 is field 29 as a string (29 * 8 + 2), the highest tag this class
                        // reads.
                        case 234: {
                            loadNumber = input.f();
                            break;
                        }
                    }
                }
            }

            /**
             * A new instance is filled, so fields missing from data stay null.
             */
            public static TransportReceipt parseFrom(
                    byte[] data)
            {
                return  e_2
                        .mergeFrom(new TransportReceipt(), data);
            }

            /**
             * Reads into a new instance until a tag of 0 or until default stops parsing.
             */
            public static TransportReceipt parseFrom(
                    a_2 input) {
                return new TransportReceipt()
                        .mergeFrom(input);
            }
        }

    }
}
