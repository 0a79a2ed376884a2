package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

/**
 * Holds the sync record types. Each nested class uses the same field numbers in writeTo,
 * computeSerializedSize, mergeFrom and clear, so those four must change together.
 */
public interface SyncDataProtobuf {
    /**
     * Outer holder for the record types below; it declares no fields of its own.
     */
    final class SyncData extends e_2 {
        private static volatile SyncData[] _emptyArray;

        /**
         * Every field is a nullable object, and null means the field is absent. writeTo skips a
         * null field and computeSerializedSize adds nothing for it.
         */
        public static final class Contact extends e_2{
            private static volatile Contact[] _emptyArray;

            public String id;
            public String timestamp;
            /**
             * Boxed so that a value never set (null) stays distinct from false.
             */
            public Boolean deleted;
            public String syncMethod;
            // Contact
            public String kayttajaId;
            public String nimi;
            public String etunimet;
            public String responsibilityArea;
            public String sahkoposti;
            public String phoneCell;
            public String phoneOffice;

            /**
             * Fields go out in ascending field number. The bytes written must match
             * computeSerializedSize exactly, so a field added here needs the same null check and
             * number there.
             */
            @Override
            public void writeTo(final b_2 output) throws b_2.a_2 {
                if (id != null)
                    output.a(1, id);
                if (timestamp != null)
                    output.a(2, timestamp);
                if (deleted != null)
                    output.a(3, deleted.booleanValue());
                if (syncMethod != null)
                    output.a(4, syncMethod);
                if (kayttajaId != null)
                    output.a(5, kayttajaId);
                if (nimi != null)
                    output.a(6, nimi);
                if (etunimet != null)
                    output.a(7, etunimet);
                if (responsibilityArea != null)
                    output.a(8, responsibilityArea);
                if (sahkoposti != null)
                    output.a(9, sahkoposti);
                if (phoneCell != null)
                    output.a(10, phoneCell);
                if (phoneOffice != null)
                    output.a(11, phoneOffice);
                // Runs after the own fields. computeSerializedSize starts from the superclass
                // size, so both methods count the same inherited part.
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null)
                    size += b_2.b(1, id);
                if (timestamp != null)
                    size += b_2.b(2, timestamp);
                if (deleted != null)
                    size += b_2.b(3, deleted.booleanValue());
                if (syncMethod != null)
                    size += b_2.b(4, syncMethod);
                if (kayttajaId != null)
                    size += b_2.b(5, kayttajaId);
                if (nimi != null)
                    size += b_2.b(6, nimi);
                if (etunimet != null)
                    size += b_2.b(7, etunimet);
                if (responsibilityArea != null)
                    size += b_2.b(8, responsibilityArea);
                if (sahkoposti != null)
                    size += b_2.b(9, sahkoposti);
                if (phoneCell != null)
                    size += b_2.b(10, phoneCell);
                if (phoneOffice != null)
                    size += b_2.b(11, phoneOffice);
                return size;
            }

            @Override
            public Contact mergeFrom(final a_2 input) {
                while (true) {
                    // Each case label is a protobuf key, the field number times 8 plus the wire
                    // type. For example, 10 = 1*8+2 (length-delimited string) and 24 = 3*8+0
                    // (varint boolean).
                    final int tag = input.a();
                    switch (tag) {
                        // Field numbers start at 1, so key 0 never names a field and ends the
                        // message.
                        case 0:
                            return this;
                        case 10:
                            this.id = input.f();
                            break;
                        case 18:
                            this.timestamp = input.f();
                            break;
                        case 24:
                            this.deleted = input.e();
                            break;
                        case 34:
                            syncMethod = input.f();
                            break;
                        case 42:
                            kayttajaId = input.f();
                            break;
                        case 50:
                            nimi = input.f();
                            break;
                        case 58:
                            etunimet = input.f();
                            break;
                        case 66:
                            responsibilityArea = input.f();
                            break;
                        case 74:
                            sahkoposti = input.f();
                            break;
                        case 82:
                            phoneCell = input.f();
                            break;
                        case 90:
                            phoneOffice = input.f();
                            break;
                        // Any key not listed above lands here. A false result from the helper
                        // stops parsing and returns the fields read so far.
                        default:
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            /**
             * Lazily creates one shared zero-length array. It has no elements, so every caller can
             * be handed the same instance.
             */
            public static Contact[] emptyArray() {
                // The field is volatile, so a thread that sees it non-null also sees the finished
                // array. The second check inside the lock stops two threads from each creating
                // one.
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null)
                            _emptyArray = new Contact[0];
                    }
                }
                return _emptyArray;
            }

            /**
             * Starts with every field null, so a new instance encodes to no more than the
             * superclass size.
             */
            public Contact() {
                clear();
            }

            public Contact clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                kayttajaId = null;
                nimi = null;
                etunimet = null;
                responsibilityArea = null;
                sahkoposti = null;
                phoneCell = null;
                phoneOffice = null;

                // Reset together with the fields, because the encoded size depends on which fields
                // are non-null.
                cachedSize = -1;
                return this;
            }

            /**
             * Decodes into a fresh instance, so any field absent from data stays null.
             */
            public static Contact parseFrom(final byte[] data) {
                return (Contact) Contact.mergeFrom(new Contact(), data);
            }

            /**
             * Same as above for a stream. Unlike calling mergeFrom on an existing object, no
             * earlier values survive.
             */
            public static Contact parseFrom(final a_2 input) {
                return (Contact) new Contact().mergeFrom(input);
            }
        }

        /**
         * Uses the same fields 1 to 4 as the other types here; the rest are numbered 5 to 22 in
         * declaration order.
         */
        public static final class ConsignmentContract extends e_2 {
            private static volatile ConsignmentContract[]_emptyArray;

            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            // Kuljetussopimus
            public String oKoodi;
            public String nimi;
            public String nimi2;
            public String lyTun;
            public String los;
            public String pno;
            public String ptp;
            public String maa;
            /**
             * These Booleans are boxed like deleted, so null (absent) differs from false and a
             * false value is still written.
             */
            public Boolean lepo;
            public Boolean lahetys;
            public Boolean pidatys;
            public String ostMemo;
            public String vLisaTxt;
            public Boolean tSopYrOsotteeks;
            public Boolean ostMemoMittTul;
            public String alkuPvm;
            public String loppuPvm;
            public Boolean kuljetusKielto;

            @Override
            public void writeTo(final b_2 output) throws b_2.a_2 {
                if (id != null)
                    output.a(1, id);
                if (timestamp != null)
                    output.a(2, timestamp);
                if (deleted != null)
                    output.a(3, deleted.booleanValue());
                if (syncMethod != null)
                    output.a(4, syncMethod);
                if (oKoodi != null)
                    output.a(5, oKoodi);
                if (nimi != null)
                    output.a(6, nimi);
                if (nimi2 != null)
                    output.a(7, nimi2);
                if (lyTun != null)
                    output.a(8, lyTun);
                if (los != null)
                    output.a(9, los);
                if (pno != null)
                    output.a(10, pno);
                if (ptp != null)
                    output.a(11, ptp);
                if (maa != null)
                    output.a(12, maa);
                if (lepo != null)
                    output.a(13, lepo.booleanValue());
                if (lahetys != null)
                    output.a(14, lahetys.booleanValue());
                if (pidatys != null)
                    output.a(15, pidatys.booleanValue());
                // From field 16 on, the protobuf key no longer fits in one byte (16*8+2 = 130,
                // above 127). Each of these fields therefore costs one more key byte in
                // computeSerializedSize.
                if (ostMemo != null)
                    output.a(16, ostMemo);
                if (vLisaTxt != null)
                    output.a(17, vLisaTxt);
                if (tSopYrOsotteeks != null)
                    output.a(18, tSopYrOsotteeks.booleanValue());
                if (ostMemoMittTul != null)
                    output.a(19, ostMemoMittTul.booleanValue());
                if (alkuPvm != null)
                    output.a(20, alkuPvm);
                if (loppuPvm != null)
                    output.a(21, loppuPvm);
                if (kuljetusKielto != null)
                    output.a(22, kuljetusKielto.booleanValue());
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null)
                    size += b_2.b(1, id);
                if (timestamp != null)
                    size += b_2.b(2, timestamp);
                if (deleted != null)
                    size += b_2.b(3, deleted.booleanValue());
                if (syncMethod != null)
                    size += b_2.b(4, syncMethod);
                if (oKoodi != null)
                    size += b_2.b(5, oKoodi);
                if (nimi != null)
                    size += b_2.b(6, nimi);
                if (nimi2 != null)
                    size += b_2.b(7, nimi2);
                if (lyTun != null)
                    size += b_2.b(8, lyTun);
                if (los != null)
                    size += b_2.b(9, los);
                if (pno != null)
                    size += b_2.b(10, pno);
                if (ptp != null)
                    size += b_2.b(11, ptp);
                if (maa != null)
                    size += b_2.b(12, maa);
                if (lepo != null)
                    size += b_2.b(13, lepo.booleanValue());
                if (lahetys != null)
                    size += b_2.b(14, lahetys.booleanValue());
                if (pidatys != null)
                    size += b_2.b(15, pidatys.booleanValue());
                if (ostMemo != null)
                    size += b_2.b(16, ostMemo);
                if (vLisaTxt != null)
                    size += b_2.b(17, vLisaTxt);
                if (tSopYrOsotteeks != null)
                    size += b_2.b(18, tSopYrOsotteeks.booleanValue());
                if (ostMemoMittTul != null)
                    size += b_2.b(19, ostMemoMittTul.booleanValue());
                if (alkuPvm != null)
                    size += b_2.b(20, alkuPvm);
                if (loppuPvm != null)
                    size += b_2.b(21, loppuPvm);
                if (kuljetusKielto != null)
                    size += b_2.b(22, kuljetusKielto.booleanValue());
                return size;
            }

            @Override
            public ConsignmentContract mergeFrom(final a_2 input) {
                // Same rules as Contact.mergeFrom. Key 0 ends the loop, absent fields keep their
                // values, and repeats overwrite.
                while (true) {
                    final int tag = input.a();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            this.id = input.f();
                            break;
                        case 18:
                            this.timestamp = input.f();
                            break;
                        case 24:
                            this.deleted = input.e();
                            break;
                        case 34:
                            syncMethod = input.f();
                            break;
                        case 42:
                            oKoodi = input.f();
                            break;
                        case 50:
                            nimi = input.f();
                            break;
                        case 58:
                            nimi2 = input.f();
                            break;
                        case 66:
                            lyTun = input.f();
                            break;
                        case 74:
                            los = input.f();
                            break;
                        case 82:
                            pno = input.f();
                            break;
                        case 90:
                            ptp = input.f();
                            break;
                        case 98:
                            maa = input.f();
                            break;
                        // Boolean fields use wire type 0: 104 = 13*8+0 and 176 = 22*8+0.
                        case 104:
                            lepo = input.e();
                            break;
                        case 112:
                            lahetys = input.e();
                            break;
                        case 120:
                            pidatys = input.e();
                            break;
                        // 130 = 16*8+2. The key takes two bytes on the wire, but the case label is
                        // still the plain key value.
                        case 130:
                            ostMemo = input.f();
                            break;
                        case 138:
                            vLisaTxt = input.f();
                            break;
                        case 144:
                            tSopYrOsotteeks = input.e();
                            break;
                        case 152:
                            ostMemoMittTul = input.e();
                            break;
                        case 162:
                            alkuPvm = input.f();
                            break;
                        case 170:
                            loppuPvm = input.f();
                            break;
                        case 176:
                            kuljetusKielto = input.e();
                            break;
                        // Keys not listed above stop the loop on a false result, as in Contact.
                        default:
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public static ConsignmentContract[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null)
                            _emptyArray = new ConsignmentContract[0];
                    }
                }
                return _emptyArray;
            }

            public ConsignmentContract() {
                clear();
            }

            /**
             * Must null every field declared above. A field skipped here would survive clear() and
             * still be written by writeTo.
             */
            public ConsignmentContract clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                oKoodi = null;
                nimi = null;
                nimi2 = null;
                lyTun = null;
                los = null;
                pno = null;
                ptp = null;
                maa = null;
                lepo = null;
                lahetys = null;
                pidatys = null;
                ostMemo = null;
                vLisaTxt = null;
                tSopYrOsotteeks = null;
                ostMemoMittTul = null;
                alkuPvm = null;
                loppuPvm = null;
                kuljetusKielto = null;

                cachedSize = -1;
                return this;
            }

            public static ConsignmentContract parseFrom(final byte[] data) {
                return (ConsignmentContract) ConsignmentContract.mergeFrom(new ConsignmentContract(), data);
            }

            public static ConsignmentContract parseFrom(final a_2 input) {
                return (ConsignmentContract) new ConsignmentContract().mergeFrom(input);
            }
        }

        /**
         * Uses the same fields 1 to 4 as the other types here, then fields 5 to 23, including two
         * Double values.
         */
        public static final class ConsignmentContractProduct extends e_2 {
            private static volatile ConsignmentContractProduct[] _emptyArray;

            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            // Kuljetussopimuksen tuote
            public String oKoodi;
            public String tuoteNo;
            public String ni;
            public String ni2;
            public String yks;
            public String yks2;
            /**
             * Boxed Double, so null means absent and a set 0.0 is still written.
             */
            public Double maara;
            public Double hinta;
            public String kp;
            public String kpTili;
            public String tPiste;
            public String jarj1;
            public String hakOhje;
            public String hakOhje2;
            public Boolean kuljetusKielto;
            public String hintaryhma;
            public String tRyhma;
            public Boolean active;
            public Boolean lepo;

            @Override
            public void writeTo(final b_2 output) throws b_2.a_2 {
                if (id != null)
                    output.a(1, id);
                if (timestamp != null)
                    output.a(2, timestamp);
                if (deleted != null)
                    output.a(3, deleted.booleanValue());
                if (syncMethod != null)
                    output.a(4, syncMethod);
                if (oKoodi != null)
                    output.a(5, oKoodi);
                if (tuoteNo != null)
                    output.a(6, tuoteNo);
                if (ni != null)
                    output.a(7, ni);
                if (ni2 != null)
                    output.a(8, ni2);
                if (yks != null)
                    output.a(9, yks);
                if (yks2 != null)
                    output.a(10, yks2);
                // Fields 11 and 12 use wire type 1 (fixed 64-bit). Each costs one key byte plus
                // eight value bytes, whatever the value.
                if (maara != null)
                    output.a(11, maara.doubleValue());
                if (hinta != null)
                    output.a(12, hinta.doubleValue());
                if (kp != null)
                    output.a(13, kp);
                if (kpTili != null)
                    output.a(14, kpTili);
                if (tPiste != null)
                    output.a(15, tPiste);
                if (jarj1 != null)
                    output.a(16, jarj1);
                if (hakOhje != null)
                    output.a(17, hakOhje);
                if (hakOhje2 != null)
                    output.a(18, hakOhje2);
                if (kuljetusKielto != null)
                    output.a(19, kuljetusKielto.booleanValue());
                if (hintaryhma != null)
                    output.a(20, hintaryhma);
                if (tRyhma != null)
                    output.a(21, tRyhma);
                if (active != null)
                    output.a(22, active.booleanValue());
                if (lepo != null)
                    output.a(23, lepo.booleanValue());
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null)
                    size += b_2.b(1, id);
                if (timestamp != null)
                    size += b_2.b(2, timestamp);
                if (deleted != null)
                    size += b_2.b(3, deleted.booleanValue());
                if (syncMethod != null)
                    size += b_2.b(4, syncMethod);
                if (oKoodi != null)
                    size += b_2.b(5, oKoodi);
                if (tuoteNo != null)
                    size += b_2.b(6, tuoteNo);
                if (ni != null)
                    size += b_2.b(7, ni);
                if (ni2 != null)
                    size += b_2.b(8, ni2);
                if (yks != null)
                    size += b_2.b(9, yks);
                if (yks2 != null)
                    size += b_2.b(10, yks2);
                if (maara != null)
                    size += b_2.b(11, maara.doubleValue());
                if (hinta != null)
                    size += b_2.b(12, hinta.doubleValue());
                if (kp != null)
                    size += b_2.b(13, kp);
                if (kpTili != null)
                    size += b_2.b(14, kpTili);
                if (tPiste != null)
                    size += b_2.b(15, tPiste);
                if (jarj1 != null)
                    size += b_2.b(16, jarj1);
                if (hakOhje != null)
                    size += b_2.b(17, hakOhje);
                if (hakOhje2 != null)
                    size += b_2.b(18, hakOhje2);
                if (kuljetusKielto != null)
                    size += b_2.b(19, kuljetusKielto.booleanValue());
                if (hintaryhma != null)
                    size += b_2.b(20, hintaryhma);
                if (tRyhma != null)
                    size += b_2.b(21, tRyhma);
                if (active != null)
                    size += b_2.b(22, active.booleanValue());
                if (lepo != null)
                    size += b_2.b(23, lepo.booleanValue());
                return size;
            }

            /**
             * Same rules as the other mergeFrom methods. Key 0 ends the loop, absent fields keep
             * their values, and repeats overwrite.
             */
            @Override
            public ConsignmentContractProduct mergeFrom(final a_2 input) {
                while (true) {
                    final int tag = input.a();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            this.id = input.f();
                            break;
                        case 18:
                            this.timestamp = input.f();
                            break;
                        case 24:
                            this.deleted = input.e();
                            break;
                        case 34:
                            syncMethod = input.f();
                            break;
                        case 42:
                            oKoodi = input.f();
                            break;
                        case 50:
                            tuoteNo = input.f();
                            break;
                        case 58:
                            ni = input.f();
                            break;
                        case 66:
                            ni2 = input.f();
                            break;
                        case 74:
                            yks = input.f();
                            break;
                        case 82:
                            yks2 = input.f();
                            break;
                        // 89 = 11*8+1 and 97 = 12*8+1. Wire type 1 is a 64-bit value, matching the
                        // Double fields in writeTo.
                        case 89:
                            maara = input.c();
                            break;
                        case 97:
                            hinta = input.c();
                            break;
                        case 106:
                            kp = input.f();
                            break;
                        case 114:
                            kpTili = input.f();
                            break;
                        case 122:
                            tPiste = input.f();
                            break;
                        // Keys from field 16 up are above 127 and take two bytes on the wire: 130
                        // = 16*8+2.
                        case 130:
                            jarj1 = input.f();
                            break;
                        case 138:
                            hakOhje = input.f();
                            break;
                        case 146:
                            hakOhje2 = input.f();
                            break;
                        case 152:
                            kuljetusKielto = input.e();
                            break;
                        case 162:
                            hintaryhma = input.f();
                            break;
                        case 170:
                            tRyhma = input.f();
                            break;
                        case 176:
                            active = input.e();
                            break;
                        // 184 = 23*8+0, the highest field number in this file.
                        case 184:
                            lepo = input.e();
                            break;
                        default:
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            /**
             * Same shared zero-length array pattern as Contact.emptyArray.
             */
            public static ConsignmentContractProduct[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null)
                            _emptyArray = new ConsignmentContractProduct[0];
                    }
                }
                return _emptyArray;
            }

            public ConsignmentContractProduct() {
                clear();
            }

            /**
             * Keep in step with the field list; all 23 fields must be reset here.
             */
            public ConsignmentContractProduct clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                oKoodi = null;
                tuoteNo = null;
                ni = null;
                ni2 = null;
                yks = null;
                yks2 = null;
                maara = null;
                hinta = null;
                kp = null;
                kpTili = null;
                tPiste = null;
                jarj1 = null;
                hakOhje = null;
                hakOhje2 = null;
                kuljetusKielto = null;
                hintaryhma = null;
                tRyhma = null;
                active = null;
                lepo = null;

                cachedSize = -1;
                return this;
            }

            public static ConsignmentContractProduct parseFrom(final byte[] data) {
                return (ConsignmentContractProduct) ConsignmentContractProduct.mergeFrom(new ConsignmentContractProduct(), data);
            }

            public static ConsignmentContractProduct parseFrom(final a_2 input) {
                return (ConsignmentContractProduct) new ConsignmentContractProduct().mergeFrom(input);
            }
        }
    }
}
