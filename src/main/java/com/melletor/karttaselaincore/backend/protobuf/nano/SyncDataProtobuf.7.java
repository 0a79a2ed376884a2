package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

/**
 * Container for the sync message types. It declares no members of its own; the messages are the
 * nested classes.
 */
public interface SyncDataProtobuf {

    /**
     * Wraps the two sync record messages, Lohko and LohkoResource. Each of them reads and writes
     * its own fields independently of the other.
     */
    public static final class SyncData extends
            e_2 {

        private static volatile SyncData[] _emptyArray;


        /**
         * One Lohko record with 48 optional fields, numbered 1 to 48 in declaration order. Every
         * field is a nullable object, so null means "not set": such a field is never written and
         * never counted in the size.
         */
        public static final class Lohko extends
                e_2 {

            private static volatile Lohko[] _emptyArray;

            /**
             * Returns one shared zero-length array, built lazily the first time it is asked for.
             */
            public static Lohko[] emptyArray() {
                // The first check runs without the lock, so calls after the array exists do not
                // synchronize.
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        // This second check is needed because another thread may have created the
                        // array while this one waited for the lock. The volatile field makes that
                        // array visible here.
                        if (_emptyArray == null) {
                            _emptyArray = new Lohko[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Clearing in the constructor makes every field start as null ("not set"), not as an
             * empty string or false.
             */
            public Lohko() {
                clear();
            }

            /**
             * Resets every field to null and returns this so calls can be chained. A cleared Lohko
             * writes none of its own fields.
             */
            public Lohko clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                pVT = null;
                hankeTun = null;
                korjLohko = null;
                vaNum = null;
                pvm = null;
                asTun = null;
                myyNimi1 = null;
                myyNim2 = null;
                los = null;
                pno = null;
                ptp = null;
                maa = null;
                omNum = null;
                kaupTapa = null;
                huom = null;
                korjPv = null;
                korjKesto = null;
                korjSuor = null;
                korjOk = null;
                lahikPv = null;
                lahikKesto = null;
                lahiKSuor = null;
                lahikOk = null;
                pValmis = null;
                tilaNimi = null;
                kunta = null;
                kyla = null;
                talo = null;
                tila = null;
                mala = null;
                korjKelp = null;
                tmKuvaus = null;
                uusiTMaa = null;
                mKIlmPvm = null;
                hOikeusPvm = null;
                ennakRaiv = null;
                metsanOmistajaInfo = null;
                hakkuukoneInfo = null;
                ajokoneInfo = null;
                kaukokuljHaketusInfo = null;
                kLohkontila = null;
                hakkuutapa = null;
                kuljetusKielto = null;
                puh = null;
                // Set to -1 together with the fields, since any size held before described the old
                // contents.
                cachedSize = -1;
                return this;
            }

            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String pVT;
            public String hankeTun;
            public String korjLohko;
            public String vaNum;
            public String pvm;
            public String asTun;
            public String myyNimi1;
            public String myyNim2;
            public String los;
            public String pno;
            public String ptp;
            public String maa;
            public String omNum;
            public String kaupTapa;
            public String huom;
            public String korjPv;
            public String korjKesto;
            public String korjSuor;
            public Boolean korjOk;
            public String lahikPv;
            public String lahikKesto;
            public String lahiKSuor;
            public Boolean lahikOk;
            public Boolean pValmis;
            public String tilaNimi;
            public String kunta;
            public String kyla;
            public String talo;
            public String tila;
            public String mala;
            public String korjKelp;
            public String tmKuvaus;
            public Boolean uusiTMaa;
            public String mKIlmPvm;
            public String hOikeusPvm;
            public Boolean ennakRaiv;
            public String metsanOmistajaInfo;
            public String hakkuukoneInfo;
            public String ajokoneInfo;
            public String kaukokuljHaketusInfo;
            public String kLohkontila;
            public String hakkuutapa;
            public Boolean kuljetusKielto;
            public String puh;

            /**
             * Writes the set fields in ascending field number, from 1 to 48. The null tests here
             * must match the ones in computeSerializedSize. If they differ, the size computed
             * beforehand no longer matches the bytes written.
             */
            @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2 {
                // Only null is skipped. An empty string is still written, with a key and a zero
                // length.
                if (id != null) {
                    output.a(1, id);
                }
                if (timestamp != null) {
                    output.a(2, timestamp);
                }
                // The Boolean is boxed so that "not set" differs from false. False is written, and
                // only null is left out.
                if (deleted != null) {
                    output.a(3, deleted);
                }
                if (syncMethod != null) {
                    output.a(4, syncMethod);
                }
                if (pVT != null) {
                    output.a(5, pVT);
                }
                if (hankeTun != null) {
                    output.a(6, hankeTun);
                }
                if (korjLohko != null) {
                    output.a(7, korjLohko);
                }
                if (vaNum != null) {
                    output.a(8, vaNum);
                }
                if (pvm != null) {
                    output.a(9, pvm);
                }
                if (asTun != null) {
                    output.a(10, asTun);
                }
                if (myyNimi1 != null) {
                    output.a(11, myyNimi1);
                }
                if (myyNim2 != null) {
                    output.a(12, myyNim2);
                }
                if (los != null) {
                    output.a(13, los);
                }
                if (pno != null) {
                    output.a(14, pno);
                }
                if (ptp != null) {
                    output.a(15, ptp);
                }
                // From field 16 on, the protobuf key is above 127 and takes two bytes instead of
                // one. For example, field 16 as a string has key 16<<3|2 = 130.
                if (maa != null) {
                    output.a(16, maa);
                }
                if (omNum != null) {
                    output.a(17, omNum);
                }
                if (kaupTapa != null) {
                    output.a(18, kaupTapa);
                }
                if (huom != null) {
                    output.a(19, huom);
                }
                if (korjPv != null) {
                    output.a(20, korjPv);
                }
                if (korjKesto != null) {
                    output.a(21, korjKesto);
                }
                if (korjSuor != null) {
                    output.a(22, korjSuor);
                }
                if (korjOk != null) {
                    output.a(23, korjOk);
                }
                if (lahikPv != null) {
                    output.a(24, lahikPv);
                }
                if (lahikKesto != null) {
                    output.a(25, lahikKesto);
                }
                if (lahiKSuor != null) {
                    output.a(26, lahiKSuor);
                }
                if (lahikOk != null) {
                    output.a(27, lahikOk);
                }
                if (pValmis != null) {
                    output.a(28, pValmis);
                }
                if (tilaNimi != null) {
                    output.a(29, tilaNimi);
                }
                if (kunta != null) {
                    output.a(30, kunta);
                }
                if (kyla != null) {
                    output.a(31, kyla);
                }
                if (talo != null) {
                    output.a(32, talo);
                }
                if (tila != null) {
                    output.a(33, tila);
                }
                if (mala != null) {
                    output.a(34, mala);
                }
                if (korjKelp != null) {
                    output.a(35, korjKelp);
                }
                if (tmKuvaus != null) {
                    output.a(36, tmKuvaus);
                }
                if (uusiTMaa != null) {
                    output.a(37, uusiTMaa);
                }
                if (mKIlmPvm != null) {
                    output.a(38, mKIlmPvm);
                }
                if (hOikeusPvm != null) {
                    output.a(39, hOikeusPvm);
                }
                if (ennakRaiv != null) {
                    output.a(40, ennakRaiv);
                }
                if (metsanOmistajaInfo != null) {
                    output.a(41, metsanOmistajaInfo);
                }
                if (hakkuukoneInfo != null) {
                    output.a(42, hakkuukoneInfo);
                }
                if (ajokoneInfo != null) {
                    output.a(43, ajokoneInfo);
                }
                if (kaukokuljHaketusInfo != null) {
                    output.a(44, kaukokuljHaketusInfo);
                }
                if (kLohkontila != null) {
                    output.a(45, kLohkontila);
                }
                if (hakkuutapa != null) {
                    output.a(46, hakkuutapa);
                }
                if (kuljetusKielto != null) {
                    output.a(47, kuljetusKielto);
                }
                if (puh != null) {
                    output.a(48, puh);
                }
                // Whatever the superclass writes comes after all 48 fields. Its size is likewise
                // included at the start of computeSerializedSize.
                super.writeTo(output);
            }

            /**
             * Must mirror writeTo field for field: the same field numbers, the same values and the
             * same null tests. Renumbering a field in only one of the two methods breaks the
             * agreement between size and output.
             */
            @Override
            protected int computeSerializedSize() {
                // Starts from the superclass size, because writeTo ends by writing the superclass
                // part too.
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
                if (pVT != null) {
                    size += b_2
                            .b(5, pVT);
                }
                if (hankeTun != null) {
                    size += b_2
                            .b(6, hankeTun);
                }
                if (korjLohko != null) {
                    size += b_2
                            .b(7, korjLohko);
                }
                if (vaNum != null) {
                    size += b_2
                            .b(8, vaNum);
                }
                if (pvm != null) {
                    size += b_2
                            .b(9, pvm);
                }
                if (asTun != null) {
                    size += b_2
                            .b(10, asTun);
                }
                if (myyNimi1 != null) {
                    size += b_2
                            .b(11, myyNimi1);
                }
                if (myyNim2 != null) {
                    size += b_2
                            .b(12, myyNim2);
                }
                if (los != null) {
                    size += b_2
                            .b(13, los);
                }
                if (pno != null) {
                    size += b_2
                            .b(14, pno);
                }
                if (ptp != null) {
                    size += b_2
                            .b(15, ptp);
                }
                // Field 16 counts a two-byte key, while fields 1 to 15 count one byte. The
                // boundary is 15<<3|2 = 122 versus 16<<3|2 = 130.
                if (maa != null) {
                    size += b_2
                            .b(16, maa);
                }
                if (omNum != null) {
                    size += b_2
                            .b(17, omNum);
                }
                if (kaupTapa != null) {
                    size += b_2
                            .b(18, kaupTapa);
                }
                if (huom != null) {
                    size += b_2
                            .b(19, huom);
                }
                if (korjPv != null) {
                    size += b_2
                            .b(20, korjPv);
                }
                if (korjKesto != null) {
                    size += b_2
                            .b(21, korjKesto);
                }
                if (korjSuor != null) {
                    size += b_2
                            .b(22, korjSuor);
                }
                if (korjOk != null) {
                    size += b_2
                            .b(23, korjOk);
                }
                if (lahikPv != null) {
                    size += b_2
                            .b(24, lahikPv);
                }
                if (lahikKesto != null) {
                    size += b_2
                            .b(25, lahikKesto);
                }
                if (lahiKSuor != null) {
                    size += b_2
                            .b(26, lahiKSuor);
                }
                if (lahikOk != null) {
                    size += b_2
                            .b(27, lahikOk);
                }
                if (pValmis != null) {
                    size += b_2
                            .b(28, pValmis);
                }
                if (tilaNimi != null) {
                    size += b_2
                            .b(29, tilaNimi);
                }
                if (kunta != null) {
                    size += b_2
                            .b(30, kunta);
                }
                if (kyla != null) {
                    size += b_2
                            .b(31, kyla);
                }
                if (talo != null) {
                    size += b_2
                            .b(32, talo);
                }
                if (tila != null) {
                    size += b_2
                            .b(33, tila);
                }
                if (mala != null) {
                    size += b_2
                            .b(34, mala);
                }
                if (korjKelp != null) {
                    size += b_2
                            .b(35, korjKelp);
                }
                if (tmKuvaus != null) {
                    size += b_2
                            .b(36, tmKuvaus);
                }
                if (uusiTMaa != null) {
                    size += b_2
                            .b(37, uusiTMaa);
                }
                if (mKIlmPvm != null) {
                    size += b_2
                            .b(38, mKIlmPvm);
                }
                if (hOikeusPvm != null) {
                    size += b_2
                            .b(39, hOikeusPvm);
                }
                if (ennakRaiv != null) {
                    size += b_2
                            .b(40, ennakRaiv);
                }
                if (metsanOmistajaInfo != null) {
                    size += b_2
                            .b(41, metsanOmistajaInfo);
                }
                if (hakkuukoneInfo != null) {
                    size += b_2
                            .b(42, hakkuukoneInfo);
                }
                if (ajokoneInfo != null) {
                    size += b_2
                            .b(43, ajokoneInfo);
                }
                if (kaukokuljHaketusInfo != null) {
                    size += b_2
                            .b(44, kaukokuljHaketusInfo);
                }
                if (kLohkontila != null) {
                    size += b_2
                            .b(45, kLohkontila);
                }
                if (hakkuutapa != null) {
                    size += b_2
                            .b(46, hakkuutapa);
                }
                if (kuljetusKielto != null) {
                    size += b_2
                            .b(47, kuljetusKielto);
                }
                if (puh != null) {
                    size += b_2
                            .b(48, puh);
                }
                return size;
            }

            /**
             * Reads fields into this object without clearing it first. Fields missing from the
             * input keep their current values. A field that appears twice ends up with the last
             * value read.
             */
            @Override
            public Lohko mergeFrom(
                    a_2 input) {
                while (true) {
                    // Each case label is a protobuf key, (field number << 3) | wire type. Wire
                    // type 2 is used for the string fields and 0 for the Boolean fields.
                    int tag = input.a();
                    switch (tag) {
                        // Zero is not a valid protobuf key, since no field has number 0, so it
                        // ends the loop and returns the object as filled so far.
                        case 0:
                            return this;
                        // The position of default among the cases does not matter in a Java
                        // switch. It is taken only for keys that no case below lists, including a
                        // known field number arriving with a different wire type. When g.a returns
                        // false, parsing stops and keeps what has been read.
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // 1<<3|2 = 10: field 1 (id), wire type 2.
                        case 10: {
                            id = input.f();
                            break;
                        }
                        case 18: {
                            timestamp = input.f();
                            break;
                        }
                        // 3<<3|0 = 24: field 3 (deleted), wire type 0, matching its Boolean type.
                        case 24: {
                            deleted = input.e();
                            break;
                        }
                        case 34: {
                            syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            pVT = input.f();
                            break;
                        }
                        case 50: {
                            hankeTun = input.f();
                            break;
                        }
                        case 58: {
                            korjLohko = input.f();
                            break;
                        }
                        case 66: {
                            vaNum = input.f();
                            break;
                        }
                        case 74: {
                            pvm = input.f();
                            break;
                        }
                        case 82: {
                            asTun = input.f();
                            break;
                        }
                        case 90: {
                            myyNimi1 = input.f();
                            break;
                        }
                        case 98: {
                            myyNim2 = input.f();
                            break;
                        }
                        case 106: {
                            los = input.f();
                            break;
                        }
                        case 114: {
                            pno = input.f();
                            break;
                        }
                        case 122: {
                            ptp = input.f();
                            break;
                        }
                        // 16<<3|2 = 130. This is the first key that needs two bytes on the wire.
                        case 130: {
                            maa = input.f();
                            break;
                        }
                        case 138: {
                            omNum = input.f();
                            break;
                        }
                        case 146: {
                            kaupTapa = input.f();
                            break;
                        }
                        case 154: {
                            huom = input.f();
                            break;
                        }
                        case 162: {
                            korjPv = input.f();
                            break;
                        }
                        case 170: {
                            korjKesto = input.f();
                            break;
                        }
                        case 178: {
                            korjSuor = input.f();
                            break;
                        }
                        case 184: {
                            korjOk = input.e();
                            break;
                        }
                        case 194: {
                            lahikPv = input.f();
                            break;
                        }
                        case 202: {
                            lahikKesto = input.f();
                            break;
                        }
                        case 210: {
                            lahiKSuor = input.f();
                            break;
                        }
                        case 216: {
                            lahikOk = input.e();
                            break;
                        }
                        case 224: {
                            pValmis = input.e();
                            break;
                        }
                        case 234: {
                            tilaNimi = input.f();
                            break;
                        }
                        case 242: {
                            kunta = input.f();
                            break;
                        }
                        case 250: {
                            kyla = input.f();
                            break;
                        }
                        case 258: {
                            talo = input.f();
                            break;
                        }
                        case 266: {
                            tila = input.f();
                            break;
                        }
                        case 274: {
                            mala = input.f();
                            break;
                        }
                        case 282: {
                            korjKelp = input.f();
                            break;
                        }
                        case 290: {
                            tmKuvaus = input.f();
                            break;
                        }
                        case 296: {
                            uusiTMaa = input.e();
                            break;
                        }
                        case 306: {
                            mKIlmPvm = input.f();
                            break;
                        }
                        case 314: {
                            hOikeusPvm = input.f();
                            break;
                        }
                        case 320: {
                            ennakRaiv = input.e();
                            break;
                        }
                        case 330: {
                            metsanOmistajaInfo = input.f();
                            break;
                        }
                        case 338: {
                            hakkuukoneInfo = input.f();
                            break;
                        }
                        case 346: {
                            ajokoneInfo = input.f();
                            break;
                        }
                        case 354: {
                            kaukokuljHaketusInfo = input.f();
                            break;
                        }
                        case 362: {
                            kLohkontila = input.f();
                            break;
                        }
                        case 370: {
                            hakkuutapa = input.f();
                            break;
                        }
                        // 47<<3|0 = 376. A Boolean field, so wire type 0.
                        case 376: {
                            kuljetusKielto = input.e();
                            break;
                        }
                        // 48<<3|2 = 386. The highest key in Lohko. A new field 49 as a string
                        // would need 49<<3|2 = 394 here, plus matching entries in writeTo and
                        // computeSerializedSize.
                        case 386: {
                            puh = input.f();
                            break;
                        }
                    }
                }
            }

            /**
             * Parses into a fresh, cleared Lohko, so fields absent from the data stay null.
             */
            public static Lohko parseFrom(byte[] data)
                    {
                return e_2
                        .mergeFrom(new Lohko(), data);
            }

            /**
             * Reads from the stream into a new, cleared Lohko. Reuse mergeFrom on an existing
             * object to keep its earlier values.
             */
            public static Lohko parseFrom(
                    a_2 input) {
                return new Lohko().mergeFrom(input);
            }
        }

        /**
         * Per-resource record with 14 optional fields. Fields 1 to 4 (id, timestamp, deleted,
         * syncMethod) use the same numbers as in Lohko. From 5 on the numbering differs: pVT is
         * field 6 here but field 5 in Lohko. Each message must be read with its own class.
         */
        public static final class LohkoResource extends
                e_2 {

            private static volatile LohkoResource[] _emptyArray;

            /**
             * Same lazy shared zero-length array as in Lohko, with the same double null check
             * under the lock.
             */
            public static LohkoResource[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new LohkoResource[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public LohkoResource() {
                clear();
            }

            /**
             * Resets all 14 fields to null and returns this. A cleared LohkoResource writes none
             * of its own fields.
             */
            public LohkoResource clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                lohkoResourceId = null;
                pVT = null;
                resourceId = null;
                workStartDate = null;
                workEndDate = null;
                workDone = null;
                workState = null;
                published = null;
                publishedDate = null;
                locked = null;
                cachedSize = -1;
                return this;
            }

            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String lohkoResourceId;
            public String pVT;
            public String resourceId;
            public String workStartDate;
            public String workEndDate;
            public Boolean workDone;
            public String workState;
            public Boolean published;
            public String publishedDate;
            public Boolean locked;

            /**
             * Writes the set fields in ascending field number from 1 to 14, then the superclass
             * part. The null tests must stay the same as in computeSerializedSize.
             */
            @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2 {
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
                // Field 5 in this message is lohkoResourceId, not pVT as in Lohko.
                if (lohkoResourceId != null) {
                    output.a(5, lohkoResourceId);
                }
                if (pVT != null) {
                    output.a(6, pVT);
                }
                if (resourceId != null) {
                    output.a(7, resourceId);
                }
                if (workStartDate != null) {
                    output.a(8, workStartDate);
                }
                if (workEndDate != null) {
                    output.a(9, workEndDate);
                }
                // The Boolean fields are boxed so that false is still written and only null is
                // left out.
                if (workDone != null) {
                    output.a(10, workDone);
                }
                if (workState != null) {
                    output.a(11, workState);
                }
                if (published != null) {
                    output.a(12, published);
                }
                if (publishedDate != null) {
                    output.a(13, publishedDate);
                }
                if (locked != null) {
                    output.a(14, locked);
                }
                super.writeTo(output);
            }

            /**
             * Mirrors writeTo: the same field numbers and null tests, starting from the superclass
             * size. All 14 fields fit one-byte keys, because the largest is 14<<3|0 = 112.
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
                if (lohkoResourceId != null) {
                    size += b_2
                            .b(5, lohkoResourceId);
                }
                if (pVT != null) {
                    size += b_2
                            .b(6, pVT);
                }
                if (resourceId != null) {
                    size += b_2
                            .b(7, resourceId);
                }
                if (workStartDate != null) {
                    size += b_2
                            .b(8, workStartDate);
                }
                if (workEndDate != null) {
                    size += b_2
                            .b(9, workEndDate);
                }
                if (workDone != null) {
                    size += b_2
                            .b(10, workDone);
                }
                if (workState != null) {
                    size += b_2
                            .b(11, workState);
                }
                if (published != null) {
                    size += b_2
                            .b(12, published);
                }
                if (publishedDate != null) {
                    size += b_2
                            .b(13, publishedDate);
                }
                if (locked != null) {
                    size += b_2
                            .b(14, locked);
                }
                return size;
            }

            /**
             * Merges into this object as Lohko.mergeFrom does. Absent fields keep their values, a
             * repeated field keeps the last one read, key 0 stops parsing, and unlisted keys go to
             * g.a.
             */
            @Override
            public LohkoResource mergeFrom(
                    a_2 input) {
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
                        // 5<<3|2 = 42: lohkoResourceId here. The same key means pVT in Lohko.
                        case 42: {
                            lohkoResourceId = input.f();
                            break;
                        }
                        // 6<<3|2 = 50: pVT in this message.
                        case 50: {
                            pVT = input.f();
                            break;
                        }
                        case 58: {
                            resourceId = input.f();
                            break;
                        }
                        case 66: {
                            workStartDate = input.f();
                            break;
                        }
                        case 74: {
                            workEndDate = input.f();
                            break;
                        }
                        // 10<<3|0 = 80: workDone, a Boolean read with wire type 0.
                        case 80: {
                            workDone = input.e();
                            break;
                        }
                        case 90: {
                            workState = input.f();
                            break;
                        }
                        case 96: {
                            published = input.e();
                            break;
                        }
                        case 106: {
                            publishedDate = input.f();
                            break;
                        }
                        // 14<<3|0 = 112: locked, the highest field number in this message.
                        case 112: {
                            locked = input.e();
                            break;
                        }
                    }
                }
            }

            /**
             * Parses into a fresh, cleared LohkoResource, so fields absent from the data stay
             * null.
             */
            public static LohkoResource parseFrom(byte[] data)
                    {
                return e_2
                        .mergeFrom(new LohkoResource(), data);
            }

            /**
             * Reads from the stream into a new, cleared LohkoResource rather than merging into an
             * existing one.
             */
            public static LohkoResource parseFrom(
                    a_2 input) {
                return new LohkoResource().mergeFrom(input);
            }
        }

    }
}
