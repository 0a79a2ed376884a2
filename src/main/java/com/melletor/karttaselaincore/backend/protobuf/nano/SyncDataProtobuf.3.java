package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

/**
 * Message types exchanged for sync. The field numbers passed to writeTo and matched in mergeFrom
 * are part of the protobuf wire format, so renumbering a field makes data written earlier decode
 * into the wrong field.
 */
public interface SyncDataProtobuf {

    public final static class SyncData extends e_2 {

        private static volatile SyncData[] _emptyArray;

        /**
         * Message with twelve optional fields. A null field is treated as absent: it is neither
         * written nor counted in the size.
         */
        public static final class LohkoStand extends e_2 {

            private static volatile LohkoStand[] _emptyArray;
            /**
             * Boxed Boolean and Double let null mean "not set". This keeps it apart from false or
             * 0.0, which are still written when set.
             */
            public Boolean deleted;
            public Double kuvio;
            public String id, asn, hankeNum, lohko, mlKunta, workingSiteId,
                    standId, syncMethod, timestamp, pVT;

            public LohkoStand() {
                clear();
            }

            /**
             * Returns one shared zero-length array. It has no elements to change, so the same
             * instance can go to every caller.
             */
            public static LohkoStand[] emptyArray() {
                // Double-checked creation. The volatile field makes the array visible to other
                // threads once it is assigned. All four message classes lock on the same c_2.c
                // object.
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new LohkoStand[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Resets every field to null, so a cleared object writes none of its own fields.
             * Returns this so the call can be chained.
             */
            public LohkoStand clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                workingSiteId = null;
                hankeNum = null;
                mlKunta = null;
                asn = null;
                lohko = null;
                kuvio = null;
                standId = null;
                pVT = null;
                // Also resets the inherited cachedSize, so a size cached from the earlier field
                // values is not kept.
                cachedSize = -1;
                return this;
            }

            /**
             * Writes the set fields in ascending field-number order, followed by whatever
             * super.writeTo adds. The field numbers and null checks here must match
             * computeSerializedSize exactly.
             */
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
                if (workingSiteId != null) {
                    output.a(5, workingSiteId);
                }
                if (hankeNum != null) {
                    output.a(6, hankeNum);
                }
                if (mlKunta != null) {
                    output.a(7, mlKunta);
                }
                if (asn != null) {
                    output.a(8, asn);
                }
                if (lohko != null) {
                    output.a(9, lohko);
                }
                if (kuvio != null) {
                    output.a(10, kuvio);
                }
                if (standId != null) {
                    output.a(11, standId);
                }
                if (pVT != null) {
                    output.a(12, pVT);
                }
                // The superclass output comes after all of this message's own fields.
                super.writeTo(output);
            }

            /**
             * Must mirror writeTo: same fields, same null checks, same field numbers. Otherwise
             * the computed size differs from the bytes actually written.
             */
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
                if (workingSiteId != null) {
                    size += b_2.b(5, workingSiteId);
                }
                if (hankeNum != null) {
                    size += b_2.b(6, hankeNum);
                }
                if (mlKunta != null) {
                    size += b_2.b(7, mlKunta);
                }
                if (asn != null) {
                    size += b_2.b(8, asn);
                }
                if (lohko != null) {
                    size += b_2.b(9, lohko);
                }
                if (kuvio != null) {
                    size += b_2.b(10, kuvio);
                }
                if (standId != null) {
                    size += b_2.b(11, standId);
                }
                if (pVT != null) {
                    size += b_2.b(12, pVT);
                }
                return size;
            }

            /**
             * Fills this object from input and leaves fields that do not appear in the input
             * unchanged. If a field occurs more than once, the plain assignment keeps the last
             * value.
             */
            @Override
            public LohkoStand mergeFrom(a_2 input) {
                while (true) {
                    // Each case value is a protobuf tag: field number * 8 + wire type. Wire type 2
                    // is length-delimited (strings, bytes), 0 is varint (bool) and 1 is 64-bit
                    // (double).
                    int tag = input.a();
                    switch (tag) {
                        // Tag 0 ends the loop. Field number 0 is not valid in protobuf, so it
                        // cannot collide with a real field.
                        case 0:
                            return this;
                        // Any tag not listed below goes to g.a. When that call returns false,
                        // parsing stops and the fields read so far are kept.
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Tag 10 = 1 * 8 + 2, which is field 1 (id) as a length-delimited value.
                        case 10: {
                            id = input.f();
                            break;
                        }
                        case 18: {
                            timestamp = input.f();
                            break;
                        }
                        // Tag 24 = 3 * 8 + 0, which is field 3 (deleted) as a varint.
                        case 24: {
                            deleted = input.e();
                            break;
                        }
                        case 34: {
                            syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            workingSiteId = input.f();
                            break;
                        }
                        case 50: {
                            hankeNum = input.f();
                            break;
                        }
                        case 58: {
                            mlKunta = input.f();
                            break;
                        }
                        case 66: {
                            asn = input.f();
                            break;
                        }
                        case 74: {
                            lohko = input.f();
                            break;
                        }
                        // Tag 81 = 10 * 8 + 1, field 10 as a 64-bit value. Here kuvio is a Double;
                        // in WorksiteGeometry the field of the same name is a String under field
                        // 11.
                        case 81: {
                            kuvio = input.c();
                            break;
                        }
                        case 90: {
                            standId = input.f();
                            break;
                        }
                        case 98: {
                            pVT = input.f();
                            break;
                        }
                    }
                }
            }

            /**
             * Parses a whole byte array into a new LohkoStand.
             */
            public static LohkoStand parseFrom(byte[] data) {
                return e_2.mergeFrom(new LohkoStand(), data);
            }

            /**
             * Reads into a fresh instance, so no earlier values can carry over.
             */
            public static LohkoStand parseFrom(a_2 input) {
                return new LohkoStand().mergeFrom(input);
            }
        }

        /**
         * Five optional string fields with no timestamp or deleted flag. Because of that,
         * syncMethod sits at field 5 here instead of field 4 as in the other messages.
         */
        public static final class ConsignmentContractDeliveryPoint extends e_2 {

            private static volatile ConsignmentContractDeliveryPoint[] _emptyArray;
            public String id, oKoodi, tuoteNo, tPiste, syncMethod;

            public ConsignmentContractDeliveryPoint() {
                clear();
            }

            public static ConsignmentContractDeliveryPoint[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new ConsignmentContractDeliveryPoint[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public ConsignmentContractDeliveryPoint clear() {
                id = null;
                oKoodi = null;
                tuoteNo = null;
                tPiste = null;
                syncMethod = null;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(b_2 output) throws b_2.a_2 {
                if (id != null) {
                    output.a(1, id);
                }
                if (oKoodi != null) {
                    output.a(2, oKoodi);
                }
                if (tuoteNo != null) {
                    output.a(3, tuoteNo);
                }
                if (tPiste != null) {
                    output.a(4, tPiste);
                }
                if (syncMethod != null) {
                    output.a(5, syncMethod);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += b_2.b(1, id);
                }
                if (oKoodi != null) {
                    size += b_2.b(2, oKoodi);
                }
                if (tuoteNo != null) {
                    size += b_2.b(3, tuoteNo);
                }
                if (tPiste != null) {
                    size += b_2.b(4, tPiste);
                }
                if (syncMethod != null) {
                    size += b_2.b(5, syncMethod);
                }
                return size;
            }

            @Override
            public ConsignmentContractDeliveryPoint mergeFrom(a_2 input) {
                while (true) {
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
                            oKoodi = input.f();
                            break;
                        }
                        // Tag 26 = 3 * 8 + 2. Field 3 is a string here, whereas the other messages
                        // use field 3 for the deleted flag under tag 24.
                        case 26: {
                            tuoteNo = input.f();
                            break;
                        }
                        case 34: {
                            tPiste = input.f();
                            break;
                        }
                        // Tag 42 = 5 * 8 + 2, field 5 (syncMethod). Tag constants cannot be copied
                        // between these classes, because the same name has a different number in
                        // each one.
                        case 42: {
                            syncMethod = input.f();
                            break;
                        }
                    }
                }
            }

            public static ConsignmentContractDeliveryPoint parseFrom(byte[] data) {
                return e_2.mergeFrom(new ConsignmentContractDeliveryPoint(), data);
            }

            public static ConsignmentContractDeliveryPoint parseFrom(a_2 input) {
                return new ConsignmentContractDeliveryPoint().mergeFrom(input);
            }
        }

        /**
         * Largest message, with fields 1 to 24. It shares fields 1 to 4 (id, timestamp, deleted,
         * syncMethod) with LohkoStand and DeliveryDestination under the same numbers.
         */
        public static final class WorksiteGeometry extends e_2 {

            private static volatile WorksiteGeometry[] _emptyArray;
            public Boolean deleted;
            public Double pintaAla;
            public String alakuvio, aika, alue, id, kunta, kuvio, luokka, lohko, mts, ogcFid,
                    organizationid, ryhma, silvagisStyle, syncMethod, teksti, timestamp, tunnus,
                    pvt, vkoodi, style, resourceId;
            /**
             * Raw bytes written as field 23. A null array is skipped in the same way as the other
             * unset fields.
             */
            public byte[] wkbGeometry;

            public WorksiteGeometry() {
                clear();
            }

            public static WorksiteGeometry[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new WorksiteGeometry[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Clears all 24 fields. A field added to the class must also be nulled here, or a
             * cleared object will still write it.
             */
            public WorksiteGeometry clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                ogcFid = null;
                tunnus = null;
                kunta = null;
                alue = null;
                lohko = null;
                mts = null;
                kuvio = null;
                alakuvio = null;
                pintaAla = null;
                ryhma = null;
                luokka = null;
                aika = null;
                teksti = null;
                organizationid = null;
                silvagisStyle = null;
                vkoodi = null;
                pvt = null;
                style = null;
                wkbGeometry = null;
                resourceId = null;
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
                if (ogcFid != null) {
                    output.a(5, ogcFid);
                }
                if (tunnus != null) {
                    output.a(6, tunnus);
                }
                if (kunta != null) {
                    output.a(7, kunta);
                }
                if (alue != null) {
                    output.a(8, alue);
                }
                if (lohko != null) {
                    output.a(9, lohko);
                }
                if (mts != null) {
                    output.a(10, mts);
                }
                if (kuvio != null) {
                    output.a(11, kuvio);
                }
                if (alakuvio != null) {
                    output.a(12, alakuvio);
                }
                if (pintaAla != null) {
                    output.a(13, pintaAla);
                }
                if (ryhma != null) {
                    output.a(14, ryhma);
                }
                if (luokka != null) {
                    output.a(15, luokka);
                }
                if (aika != null) {
                    output.a(16, aika);
                }
                if (teksti != null) {
                    output.a(17, teksti);
                }
                if (organizationid != null) {
                    output.a(18, organizationid);
                }
                if (silvagisStyle != null) {
                    output.a(19, silvagisStyle);
                }
                if (vkoodi != null) {
                    output.a(20, vkoodi);
                }
                if (pvt != null) {
                    output.a(21, pvt);
                }
                if (style != null) {
                    output.a(22, style);
                }
                if (wkbGeometry != null) {
                    output.a(23, wkbGeometry);
                }
                if (resourceId != null) {
                    output.a(24, resourceId);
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
                if (ogcFid != null) {
                    size += b_2.b(5, ogcFid);
                }
                if (tunnus != null) {
                    size += b_2.b(6, tunnus);
                }
                if (kunta != null) {
                    size += b_2.b(7, kunta);
                }
                if (alue != null) {
                    size += b_2.b(8, alue);
                }
                if (lohko != null) {
                    size += b_2.b(9, lohko);
                }
                if (mts != null) {
                    size += b_2.b(10, mts);
                }
                if (kuvio != null) {
                    size += b_2.b(11, kuvio);
                }
                if (alakuvio != null) {
                    size += b_2.b(12, alakuvio);
                }
                if (pintaAla != null) {
                    size += b_2.b(13, pintaAla);
                }
                if (ryhma != null) {
                    size += b_2.b(14, ryhma);
                }
                if (luokka != null) {
                    size += b_2.b(15, luokka);
                }
                if (aika != null) {
                    size += b_2.b(16, aika);
                }
                if (teksti != null) {
                    size += b_2.b(17, teksti);
                }
                if (organizationid != null) {
                    size += b_2.b(18, organizationid);
                }
                if (silvagisStyle != null) {
                    size += b_2.b(19, silvagisStyle);
                }
                if (vkoodi != null) {
                    size += b_2.b(20, vkoodi);
                }
                if (pvt != null) {
                    size += b_2.b(21, pvt);
                }
                if (style != null) {
                    size += b_2.b(22, style);
                }
                if (wkbGeometry != null) {
                    size += b_2.b(23, wkbGeometry);
                }
                if (resourceId != null) {
                    size += b_2.b(24, resourceId);
                }
                return size;
            }

            @Override
            public WorksiteGeometry mergeFrom(a_2 input) {
                while (true) {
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
                            ogcFid = input.f();
                            break;
                        }
                        case 50: {
                            tunnus = input.f();
                            break;
                        }
                        case 58: {
                            kunta = input.f();
                            break;
                        }
                        case 66: {
                            alue = input.f();
                            break;
                        }
                        case 74: {
                            lohko = input.f();
                            break;
                        }
                        case 82: {
                            mts = input.f();
                            break;
                        }
                        case 90: {
                            kuvio = input.f();
                            break;
                        }
                        case 98: {
                            alakuvio = input.f();
                            break;
                        }
                        // Tag 105 = 13 * 8 + 1, field 13 (pintaAla) as a 64-bit double.
                        case 105: {
                            pintaAla = input.c();
                            break;
                        }
                        case 114: {
                            ryhma = input.f();
                            break;
                        }
                        case 122: {
                            luokka = input.f();
                            break;
                        }
                        // From field 16 onward the tag is 128 or more, so it takes two varint
                        // bytes on the wire. Here 130 = 16 * 8 + 2 (aika).
                        case 130: {
                            aika = input.f();
                            break;
                        }
                        case 138: {
                            teksti = input.f();
                            break;
                        }
                        case 146: {
                            organizationid = input.f();
                            break;
                        }
                        case 154: {
                            silvagisStyle = input.f();
                            break;
                        }
                        case 162: {
                            vkoodi = input.f();
                            break;
                        }
                        case 170: {
                            pvt = input.f();
                            break;
                        }
                        case 178: {
                            style = input.f();
                            break;
                        }
                        // Tag 186 = 23 * 8 + 2, field 23 read as length-delimited bytes into
                        // wkbGeometry.
                        case 186: {
                            wkbGeometry = input.g();
                            break;
                        }
                        // Tag 194 = 24 * 8 + 2, the highest field number in this message
                        // (resourceId).
                        case 194: {
                            resourceId = input.f();
                            break;
                        }
                    }
                }
            }

            public static WorksiteGeometry parseFrom(byte[] data) {
                return e_2.mergeFrom(new WorksiteGeometry(), data);
            }

            public static WorksiteGeometry parseFrom(a_2 input) {
                return new WorksiteGeometry().mergeFrom(input);
            }
        }

        /**
         * Message with six string fields and three Boolean flags, all optional.
         */
        public static final class DeliveryDestination extends e_2 {

            private static volatile DeliveryDestination[] _emptyArray;
            /**
             * Each flag is boxed, so an unset flag is left out of the output rather than written
             * as false.
             */
            public Boolean deleted, kuljetusKielto, vakio;
            public String id, tPNmi, tPNmi2, timestamp, toimPiste, syncMethod;

            public DeliveryDestination() {
                clear();
            }

            public static DeliveryDestination[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new DeliveryDestination[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public DeliveryDestination clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                toimPiste = null;
                tPNmi = null;
                tPNmi2 = null;
                vakio = null;
                kuljetusKielto = null;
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
                if (toimPiste != null) {
                    output.a(5, toimPiste);
                }
                if (tPNmi != null) {
                    output.a(6, tPNmi);
                }
                if (tPNmi2 != null) {
                    output.a(7, tPNmi2);
                }
                if (vakio != null) {
                    output.a(8, vakio);
                }
                if (kuljetusKielto != null) {
                    output.a(9, kuljetusKielto);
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
                if (toimPiste != null) {
                    size += b_2.b(5, toimPiste);
                }
                if (tPNmi != null) {
                    size += b_2.b(6, tPNmi);
                }
                if (tPNmi2 != null) {
                    size += b_2.b(7, tPNmi2);
                }
                if (vakio != null) {
                    size += b_2.b(8, vakio);
                }
                if (kuljetusKielto != null) {
                    size += b_2.b(9, kuljetusKielto);
                }
                return size;
            }

            @Override
            public DeliveryDestination mergeFrom(a_2 input) {
                while (true) {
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
                            toimPiste = input.f();
                            break;
                        }
                        case 50: {
                            tPNmi = input.f();
                            break;
                        }
                        case 58: {
                            tPNmi2 = input.f();
                            break;
                        }
                        // Tag 64 = 8 * 8 + 0, field 8 (vakio) as a varint. Tag 72 below = 9 * 8 +
                        // 0, field 9 (kuljetusKielto).
                        case 64: {
                            vakio = input.e();
                            break;
                        }
                        case 72: {
                            kuljetusKielto = input.e();
                            break;
                        }
                    }
                }
            }

            public static DeliveryDestination parseFrom(byte[] data) {
                return e_2.mergeFrom(new DeliveryDestination(), data);
            }

            /**
             * Builds a new object and reads input until tag 0 or until an unlisted tag makes g.a
             * return false.
             */
            public static DeliveryDestination parseFrom(a_2 input) {
                return new DeliveryDestination().mergeFrom(input);
            }
        }

    }

}
