package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

/**
 * Holder for the sync message classes. Each nested class has its own field numbering, so a field
 * number means nothing outside its own class.
 */
public interface SyncDataProtobuf {
    /**
     * SyncData declares no fields of its own; the three nested classes are separate messages that
     * are encoded and parsed independently.
     */
    final class SyncData extends e_2 {
        private static volatile SyncData[] _emptyArray;
        public static final class KarttaselainCoreSetting extends e_2 {
            private static volatile KarttaselainCoreSetting[] _emptyArray;
            public String key;
            public String stringValue;
            public Integer intValue;
            public Boolean boolValue;
            /**
             * Returns one shared zero-length array, created on first use, so callers can hand out
             * an empty result without allocating a new one each time.
             */
            public static KarttaselainCoreSetting[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        // The second null check inside the lock keeps two racing threads from each
                        // creating an array. The volatile field makes the published reference
                        // visible to threads that skip the lock.
                        if (_emptyArray == null) {
                            _emptyArray = new KarttaselainCoreSetting[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Starting from clear() gives a new instance the same all-absent state as a reset one.
             */
            public KarttaselainCoreSetting() {
                clear();
            }

            public KarttaselainCoreSetting clear() {
                key = null;
                stringValue = null;
                intValue = null;
                boolValue = null;
                // The size is reset to -1 so a size computed before the reset is not reused after
                // the fields change.
                cachedSize = -1;
                return this;
            }

            /**
             * Only non-null fields are written, in ascending field-number order. A zero, false or
             * empty string is not null, so it is still written as a present field.
             */
            @Override
            public void writeTo(b_2 output) throws b_2.a_2 {
                if (key != null) {
                    output.a(1, key);
                }
                if (stringValue != null) {
                    output.a(2, stringValue);
                }
                if (intValue != null) {
                    output.a(3, intValue);
                }
                if (boolValue != null) {
                    output.a(4, boolValue);
                }
                // Base-class content is written after this class's own fields.
                // computeSerializedSize starts from the base size, so both methods count the same
                // bytes.
                super.writeTo(output);
            }

            /**
             * This must stay in step with writeTo: same fields, same null checks, same field
             * numbers. A field added to only one of them makes the computed size disagree with the
             * bytes actually written.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (key != null) {
                    size += b_2.b(1, key);
                }
                if (stringValue != null) {
                    size += b_2.b(2, stringValue);
                }
                if (intValue != null) {
                    size += b_2.b(3, intValue);
                }
                if (boolValue != null) {
                    size += b_2.b(4, boolValue);
                }
                return size;
            }

            /**
             * Merges into the current object. Fields absent from the input keep their previous
             * values, and a field that appears twice keeps the last value read.
             */
            @Override
            public KarttaselainCoreSetting mergeFrom(a_2 input) {
                while (true) {
                    int tag = input.a();
                    // Case labels are protobuf wire tags, computed as (field number << 3) | wire
                    // type. For example, 10 = 1<<3 | 2 is field 1, length-delimited.
                    switch (tag) {
                        // No field has number 0, so a tag of 0 ends the loop and returns what has
                        // been read so far.
                        case 0:
                            return this;
                        case 10:
                            key = input.f();
                            break;
                        case 18:
                            stringValue = input.f();
                            break;
                        // 24 = 3<<3 | 0, so field 3 is a varint. If the type of intValue changes,
                        // this label must change with it.
                        case 24:
                            intValue = input.d();
                            break;
                        case 32:
                            boolValue = input.e();
                            break;
                        default: {
                            // skip unknown fields; stop when one can't be skipped
                            if (!g.a(input, tag)) {
                                return this;
                            }
                        }
                    }
                }
            }

            /**
             * Always parses into a new, cleared instance, so nothing carries over from an earlier
             * message.
             */
            public static KarttaselainCoreSetting parseFrom(byte[] data) {
                return e_2.mergeFrom(new KarttaselainCoreSetting(), data);
            }

            public static KarttaselainCoreSetting parseFrom(a_2 input) {
                return new KarttaselainCoreSetting().mergeFrom(input);
            }
        }

        /**
         * deleted (field 3) and isDeleted (field 18) are separate fields. Each is written, sized
         * and read on its own, and neither is derived from the other.
         */
        public static final class Assortment extends e_2 {
            private static volatile Assortment[] _emptyArray;
            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String pVT;
            public String rivi;
            public String tSop;
            public String tKoodi;
            public String ni;
            public Double ptlM3;
            public String yks;
            public Double hinta;
            public String tJarj1;
            public String suunnTyopv;
            public String hTapa;
            public String varasto;
            public Double jaljellaM3;
            public Boolean isDeleted;
            public static Assortment[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new Assortment[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Assortment() {
                clear();
            }

            /**
             * After clear() every field is null, meaning absent, and nothing is written until a
             * field is set.
             */
            public Assortment clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                pVT = null;
                rivi = null;
                tSop = null;
                tKoodi = null;
                ni = null;
                ptlM3 = null;
                yks = null;
                hinta = null;
                tJarj1 = null;
                suunnTyopv = null;
                hTapa = null;
                varasto = null;
                jaljellaM3 = null;
                isDeleted = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(b_2 output) throws b_2.a_2 {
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
                if (pVT != null) {
                    output.a(5, pVT);
                }
                if (rivi != null) {
                    output.a(6, rivi);
                }
                if (tSop != null) {
                    output.a(7, tSop);
                }
                if (tKoodi != null) {
                    output.a(8, tKoodi);
                }
                if (ni != null) {
                    output.a(9, ni);
                }
                if (ptlM3 != null) {
                    output.a(10, ptlM3);
                }
                if (yks != null) {
                    output.a(11, yks);
                }
                if (hinta != null) {
                    output.a(12, hinta);
                }
                if (tJarj1 != null) {
                    output.a(13, tJarj1);
                }
                if (suunnTyopv != null) {
                    output.a(14, suunnTyopv);
                }
                if (hTapa != null) {
                    output.a(15, hTapa);
                }
                if (varasto != null) {
                    output.a(16, varasto);
                }
                if (jaljellaM3 != null) {
                    output.a(17, jaljellaM3);
                }
                if (isDeleted != null) {
                    output.a(18, isDeleted);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += b_2.b(1, id);
                }
                if (timestamp != null) {
                    size += b_2.b(2, timestamp);
                }
                if (deleted != null) {
                    size += b_2.b(3, deleted);
                }
                if (syncMethod != null) {
                    size += b_2.b(4, syncMethod);
                }
                if (pVT != null) {
                    size += b_2.b(5, pVT);
                }
                if (rivi != null) {
                    size += b_2.b(6, rivi);
                }
                if (tSop != null) {
                    size += b_2.b(7, tSop);
                }
                if (tKoodi != null) {
                    size += b_2.b(8, tKoodi);
                }
                if (ni != null) {
                    size += b_2.b(9, ni);
                }
                if (ptlM3 != null) {
                    size += b_2.b(10, ptlM3);
                }
                if (yks != null) {
                    size += b_2.b(11, yks);
                }
                if (hinta != null) {
                    size += b_2.b(12, hinta);
                }
                if (tJarj1 != null) {
                    size += b_2.b(13, tJarj1);
                }
                if (suunnTyopv != null) {
                    size += b_2.b(14, suunnTyopv);
                }
                if (hTapa != null) {
                    size += b_2.b(15, hTapa);
                }
                if (varasto != null) {
                    size += b_2.b(16, varasto);
                }
                if (jaljellaM3 != null) {
                    size += b_2.b(17, jaljellaM3);
                }
                if (isDeleted != null) {
                    size += b_2.b(18, isDeleted);
                }
                return size;
            }

            @Override
            public Assortment mergeFrom(a_2 input) {
                while (true) {
                    int tag = input.a();
                    // Wire type 2 is used for strings, 0 for booleans and 1 for the 64-bit
                    // doubles. Changing a field's Java type also changes its case label here.
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            id = input.f();
                            break;
                        case 18:
                            timestamp = input.f();
                            break;
                        case 24:
                            deleted = input.e();
                            break;
                        case 34:
                            syncMethod = input.f();
                            break;
                        case 42:
                            pVT = input.f();
                            break;
                        case 50:
                            rivi = input.f();
                            break;
                        case 58:
                            tSop = input.f();
                            break;
                        case 66:
                            tKoodi = input.f();
                            break;
                        case 74:
                            ni = input.f();
                            break;
                        // 81 = 10<<3 | 1, so field 10 is a fixed 64-bit value. The same applies to
                        // hinta: 97 = 12<<3 | 1.
                        case 81:
                            ptlM3 = input.c();
                            break;
                        case 90:
                            yks = input.f();
                            break;
                        case 97:
                            hinta = input.c();
                            break;
                        case 106:
                            tJarj1 = input.f();
                            break;
                        case 114:
                            suunnTyopv = input.f();
                            break;
                        case 122:
                            hTapa = input.f();
                            break;
                        // 130 = 16<<3 | 2. From field 16 upward the tag no longer fits in one
                        // varint byte and is encoded as the two bytes 0x82 0x01.
                        case 130:
                            varasto = input.f();
                            break;
                        // 137 = 17<<3 | 1, so field 17 is a fixed 64-bit double.
                        case 137:
                            jaljellaM3 = input.c();
                            break;
                        // 144 = 18<<3 | 0, so field 18 is a varint boolean.
                        case 144:
                            isDeleted = input.e();
                            break;
                        default: {
                            // skip unknown fields; stop when one can't be skipped
                            if (!g.a(input, tag)) {
                                return this;
                            }
                        }
                    }
                }
            }

            /**
             * Always parses into a new, cleared instance, so nothing carries over from an earlier
             * message.
             */
            public static Assortment parseFrom(byte[] data) {
                return e_2.mergeFrom(new Assortment(), data);
            }

            public static Assortment parseFrom(a_2 input) {
                return new Assortment().mergeFrom(input);
            }
        }

        /**
         * Several field names match Assortment but have different field numbers; for example,
         * isDeleted is 17 here and 18 there. Case labels and numbers must not be copied between
         * the two classes.
         */
        public static final class ForwardingReceipt extends e_2 {
            private static volatile ForwardingReceipt[] _emptyArray;
            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String forestryTransportReceiptId;
            public String lohkoResourceId;
            public String pVT;
            public String rivi;
            public String resourceId;
            public String tSop;
            public String tKoodi;
            public Double amount;
            public String amountUnit;
            public String transportDistance;
            public String receiptDateTime;
            public String info;
            public Boolean isDeleted;
            public String varasto;
            public String hTapa;
            public static ForwardingReceipt[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new ForwardingReceipt[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public ForwardingReceipt() {
                clear();
            }

            public ForwardingReceipt clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                forestryTransportReceiptId = null;
                lohkoResourceId = null;
                pVT = null;
                rivi = null;
                resourceId = null;
                tSop = null;
                tKoodi = null;
                amount = null;
                amountUnit = null;
                transportDistance = null;
                receiptDateTime = null;
                info = null;
                isDeleted = null;
                varasto = null;
                hTapa = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(b_2 output) throws b_2.a_2 {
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
                if (forestryTransportReceiptId != null) {
                    output.a(5, forestryTransportReceiptId);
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
                if (transportDistance != null) {
                    output.a(14, transportDistance);
                }
                if (receiptDateTime != null) {
                    output.a(15, receiptDateTime);
                }
                if (info != null) {
                    output.a(16, info);
                }
                if (isDeleted != null) {
                    output.a(17, isDeleted);
                }
                if (varasto != null) {
                    output.a(18, varasto);
                }
                if (hTapa != null) {
                    output.a(19, hTapa);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += b_2.b(1, id);
                }
                if (timestamp != null) {
                    size += b_2.b(2, timestamp);
                }
                if (deleted != null) {
                    size += b_2.b(3, deleted);
                }
                if (syncMethod != null) {
                    size += b_2.b(4, syncMethod);
                }
                if (forestryTransportReceiptId != null) {
                    size += b_2.b(5, forestryTransportReceiptId);
                }
                if (lohkoResourceId != null) {
                    size += b_2.b(6, lohkoResourceId);
                }
                if (pVT != null) {
                    size += b_2.b(7, pVT);
                }
                if (rivi != null) {
                    size += b_2.b(8, rivi);
                }
                if (resourceId != null) {
                    size += b_2.b(9, resourceId);
                }
                if (tSop != null) {
                    size += b_2.b(10, tSop);
                }
                if (tKoodi != null) {
                    size += b_2.b(11, tKoodi);
                }
                if (amount != null) {
                    size += b_2.b(12, amount);
                }
                if (amountUnit != null) {
                    size += b_2.b(13, amountUnit);
                }
                if (transportDistance != null) {
                    size += b_2.b(14, transportDistance);
                }
                if (receiptDateTime != null) {
                    size += b_2.b(15, receiptDateTime);
                }
                if (info != null) {
                    size += b_2.b(16, info);
                }
                if (isDeleted != null) {
                    size += b_2.b(17, isDeleted);
                }
                if (varasto != null) {
                    size += b_2.b(18, varasto);
                }
                if (hTapa != null) {
                    size += b_2.b(19, hTapa);
                }
                return size;
            }

            @Override
            public ForwardingReceipt mergeFrom(a_2 input) {
                while (true) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            id = input.f();
                            break;
                        case 18:
                            timestamp = input.f();
                            break;
                        case 24:
                            deleted = input.e();
                            break;
                        case 34:
                            syncMethod = input.f();
                            break;
                        case 42:
                            forestryTransportReceiptId = input.f();
                            break;
                        case 50:
                            lohkoResourceId = input.f();
                            break;
                        case 58:
                            pVT = input.f();
                            break;
                        case 66:
                            rivi = input.f();
                            break;
                        case 74:
                            resourceId = input.f();
                            break;
                        // 82 = 10<<3 | 2. In this class field 10 is a string, whereas in
                        // Assortment field 10 is a double with tag 81.
                        case 82:
                            tSop = input.f();
                            break;
                        case 90:
                            tKoodi = input.f();
                            break;
                        // 97 = 12<<3 | 1, so amount is a fixed 64-bit double.
                        case 97:
                            amount = input.c();
                            break;
                        case 106:
                            amountUnit = input.f();
                            break;
                        case 114:
                            transportDistance = input.f();
                            break;
                        case 122:
                            receiptDateTime = input.f();
                            break;
                        case 130:
                            info = input.f();
                            break;
                        // 136 = 17<<3 | 0, so field 17 is a varint boolean.
                        case 136:
                            isDeleted = input.e();
                            break;
                        // 146 = 18<<3 | 2 and 154 = 19<<3 | 2. Like every tag from field 16 on,
                        // each takes two bytes on the wire.
                        case 146:
                            varasto = input.f();
                            break;
                        case 154:
                            hTapa = input.f();
                            break;
                        default: {
                            // skip unknown fields; stop when one can't be skipped
                            if (!g.a(input, tag)) {
                                return this;
                            }
                        }
                    }
                }
            }

            /**
             * Always parses into a new, cleared instance, so nothing carries over from an earlier
             * message.
             */
            public static ForwardingReceipt parseFrom(byte[] data) {
                return e_2.mergeFrom(new ForwardingReceipt(), data);
            }

            public static ForwardingReceipt parseFrom(a_2 input) {
                return new ForwardingReceipt().mergeFrom(input);
            }
        }
    }
}
