package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

/**
 * Nested classes declared in an interface are implicitly public and static, so each message can be
 * used without an instance of anything else.
 */
public interface SyncDataProtobuf {
    final class SyncData extends e_2 {
        private static volatile SyncData[] _emptyArray;

        /**
         * Transportation message. Every field is boxed so that null means "not present", which is
         * different from an empty string or false. Field numbers 1 to 19 appear in writeTo,
         * computeSerializedSize and mergeFrom, and any renumbering must change all three together.
         */
        public static final class Transportation extends e_2 {
            private static volatile Transportation[] _emptyArray;
            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String kuljetusEraId;
            public String pVT;
            public String rivi;
            public String resourceId;
            public String workStartDate;
            public String workEndDate;
            public Boolean published;
            public String publishedDate;
            public String toimPiste;
            public String mePa;
            public String mePaKuljetusEraId;
            public Boolean transportable;
            public Boolean transportDone;
            public Boolean deliveredToBuyer;
            public String kuljetusEraNumero;

            public static Transportation[] emptyArray() {
                // Lazily initializes the empty array

                if (_emptyArray == null) {
                    // Double-checked locking. The volatile field lets a later caller see the
                    // finished array without taking the lock, and the inner check stops two
                    // threads from each creating one. Every caller gets the same zero-length
                    // instance.
                    synchronized (c_2.c) {

                        if (_emptyArray == null) {
                            _emptyArray = new Transportation[0];

                        }
                    }
                }
                return _emptyArray;
            }


            /**
             * Construction goes through clear, so a new message starts with every field null and
             * the size cache reset.
             */
            public Transportation() {
                clear();
            }

            /**
             * Clear the message.
             */
            public Transportation clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                kuljetusEraId = null;
                pVT = null;
                rivi = null;
                resourceId = null;
                workStartDate = null;
                workEndDate = null;
                published = null;
                publishedDate = null;
                toimPiste = null;
                mePa = null;
                mePaKuljetusEraId = null;
                transportable = null;
                transportDone = null;
                deliveredToBuyer = null;
                kuljetusEraNumero = null;

                // The size cache is reset along with the fields. A size computed before clear
                // would describe the old contents.
                cachedSize = -1;
                return this;
            }
            @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2 {
                // Fields are written in ascending field-number order and only when non-null. An
                // empty string or false is still written, but null is left out. These null tests
                // must match computeSerializedSize, or the computed size and the written bytes
                // will disagree.
                if (this.id != null) {
                    output.a(1, this.id);
                }
                if (this.timestamp != null) {
                    output.a(2, this.timestamp);
                }
                if (this.deleted != null) {
                    output.a(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.a(4, this.syncMethod);
                }
                if (this.kuljetusEraId != null) {
                    output.a(5, this.kuljetusEraId);
                }
                if (this.pVT != null) {
                    output.a(6, this.pVT);
                }
                if (this.rivi != null) {
                    output.a(7, this.rivi);
                }
                if (this.resourceId != null) {
                    output.a(8, this.resourceId);
                }
                if (this.workStartDate != null) {
                    output.a(9, this.workStartDate);
                }
                if (this.workEndDate != null) {
                    output.a(10, this.workEndDate);
                }
                if (this.published != null) {
                    output.a(11, this.published);
                }
                if (this.publishedDate != null) {
                    output.a(12, this.publishedDate);
                }
                if (this.toimPiste != null) {
                    output.a(13, this.toimPiste);
                }
                if (this.mePa != null) {
                    output.a(14, this.mePa);
                }
                if (this.mePaKuljetusEraId != null) {
                    output.a(15, this.mePaKuljetusEraId);
                }
                if (this.transportable != null) {
                    output.a(16, this.transportable);
                }
                if (this.transportDone != null) {
                    output.a(17, this.transportDone);
                }
                if (this.deliveredToBuyer != null) {
                    output.a(18, this.deliveredToBuyer);
                }
                if (this.kuljetusEraNumero != null) {
                    output.a(19, this.kuljetusEraNumero);
                }
                // Runs after the declared fields, so whatever the base class writes comes last.
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Starts from the base class size and adds exactly the fields writeTo emits, under
                // the same null tests.
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += b_2.b(1, this.id);
                }
                if (this.timestamp != null) {
                    size += b_2.b(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += b_2.b(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += b_2.b(4, this.syncMethod);
                }
                if (this.kuljetusEraId != null) {
                    size += b_2.b(5, this.kuljetusEraId);
                }
                if (this.pVT != null) {
                    size += b_2.b(6, this.pVT);
                }
                if (this.rivi != null) {
                    size += b_2.b(7, this.rivi);
                }
                if (this.resourceId != null) {
                    size += b_2.b(8, this.resourceId);
                }
                if (this.workStartDate != null) {
                    size += b_2.b(9, this.workStartDate);
                }
                if (this.workEndDate != null) {
                    size += b_2.b(10, this.workEndDate);
                }
                if (this.published != null) {
                    size += b_2.b(11, this.published);
                }
                if (this.publishedDate != null) {
                    size += b_2.b(12, this.publishedDate);
                }
                if (this.toimPiste != null) {
                    size += b_2.b(13, this.toimPiste);
                }
                if (this.mePa != null) {
                    size += b_2.b(14, this.mePa);
                }
                if (this.mePaKuljetusEraId != null) {
                    size += b_2.b(15, this.mePaKuljetusEraId);
                }
                if (this.transportable != null) {
                    size += b_2.b(16, this.transportable);
                }
                if (this.transportDone != null) {
                    size += b_2.b(17, this.transportDone);
                }
                if (this.deliveredToBuyer != null) {
                    size += b_2.b(18, this.deliveredToBuyer);
                }
                if (this.kuljetusEraNumero != null) {
                    size += b_2.b(19, this.kuljetusEraNumero);
                }
                return size;
            }

            @Override
            public Transportation mergeFrom(
                    a_2 input) {
                // Each tag packs the field number and wire type as (number << 3) | type. Strings
                // use type 2 and booleans use type 0. For example, field 1 as a string gives 10,
                // field 3 as a boolean gives 24, field 16 as a boolean gives 128, and field 19 as
                // a string gives 154.
                while (true) {
                    int tag = input.a();
                    switch (tag) {
                        // Field numbers start at 1, so a tag of 0 names no field and ends the
                        // parse.
                        case 0:
                            return this;
                        // If a tag repeats, the later value overwrites the earlier one, so the
                        // last occurrence wins. Fields that never appear keep whatever value they
                        // held before, because mergeFrom does not clear them.
                        case 10: {
                            this.id = input.f();
                            break;
                        }
                        case 18: {
                            this.timestamp = input.f();
                            break;
                        }
                        case 24: {
                            this.deleted = input.e();
                            break;
                        }
                        case 34: {
                            this.syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            this.kuljetusEraId = input.f();
                            break;
                        }
                        case 50: {
                            this.pVT = input.f();
                            break;
                        }
                        case 58: {
                            this.rivi = input.f();
                            break;
                        }
                        case 66: {
                            this.resourceId = input.f();
                            break;
                        }
                        case 74: {
                            this.workStartDate = input.f();
                            break;
                        }
                        case 82: {
                            this.workEndDate = input.f();
                            break;
                        }
                        case 88: {
                            this.published = input.e();
                            break;
                        }
                        case 98: {
                            this.publishedDate = input.f();
                            break;
                        }
                        case 106: {
                            this.toimPiste = input.f();
                            break;
                        }
                        case 114: {
                            this.mePa = input.f();
                            break;
                        }
                        case 122: {
                            this.mePaKuljetusEraId = input.f();
                            break;
                        }
                        case 128: {
                            this.transportable = input.e();
                            break;
                        }
                        case 136: {
                            this.transportDone = input.e();
                            break;
                        }
                        case 144: {
                            this.deliveredToBuyer = input.e();
                            break;
                        }
                        case 154: {
                            this.kuljetusEraNumero = input.f();
                            break;
                        }
                        // Any other tag lands here, including a known field number sent with an
                        // unexpected wire type. For example, field 1 as a varint would be tag 8. A
                        // false result stops parsing and returns the message as filled so far.
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static Transportation parseFrom(byte[] data)
                    {
                // Starting from a fresh instance means any field missing from data stays null.
                return e_2.mergeFrom(new Transportation(), data);
            }

            public static Transportation parseFrom(
                    a_2 input)  {
                // Reads until a tag of 0 arrives or the default branch stops the loop.
                return new Transportation().mergeFrom(input);
            }
        }

        /**
         * Storage message. Its field numbers are independent of Transportation's: pVT is field 5
         * here but field 6 there, and field 8 here is a boolean. The same number can therefore
         * carry a different tag in each message. All 21 numbers must stay in step across writeTo,
         * computeSerializedSize and mergeFrom.
         */
        public static final class Storage extends e_2 {
            private static volatile Storage[] _emptyArray;
            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String pVT;
            public String vKoodi;
            public String vSeli;
            public Boolean kaantoOk;
            public String kuljKelp;
            public String alkaenPv;
            public String vMemo;
            public Boolean valiVarOk;
            public String kulkalu;
            public Boolean aurausOk;
            public String varsuunta;
            public String varlaatu;
            public Boolean kuljetusKielto;
            public String varastoitavatJakeet;
            public String turningPlace;
            public Boolean varastoPainorajoitus;
            public String painorajoitus;

            public static Storage[] emptyArray() {
                // Lazily initializes the empty array

                if (_emptyArray == null) {
                    // Same lazy pattern as Transportation.emptyArray, using the same monitor.
                    synchronized (c_2.c) {

                        if (_emptyArray == null) {
                            _emptyArray = new Storage[0];

                        }
                    }
                }
                return _emptyArray;
            }

            public Storage() {
                clear();
            }

            /**
             * Clear the message.
             */
            public Storage clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                pVT = null;
                vKoodi = null;
                vSeli = null;
                kaantoOk = null;
                kuljKelp = null;
                alkaenPv = null;
                vMemo = null;
                valiVarOk = null;
                kulkalu = null;
                aurausOk = null;
                varsuunta = null;
                varlaatu = null;
                kuljetusKielto = null;
                varastoitavatJakeet = null;
                turningPlace = null;
                varastoPainorajoitus = null;
                painorajoitus = null;

                // The size cache is reset together with the fields, so no size from the old
                // contents survives.
                cachedSize = -1;
                return this;
            }

                @Override
            public void writeTo(b_2 output)
                    throws b_2.a_2 {
                // Same rules as in Transportation: ascending field number, null fields skipped,
                // and empty strings or false still written.
                if (this.id != null) {
                    output.a(1, this.id);
                }
                if (this.timestamp != null) {
                    output.a(2, this.timestamp);
                }
                if (this.deleted != null) {
                    output.a(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.a(4, this.syncMethod);
                }
                if (this.pVT != null) {
                    output.a(5, this.pVT);
                }
                if (this.vKoodi != null) {
                    output.a(6, this.vKoodi);
                }
                if (this.vSeli != null) {
                    output.a(7, this.vSeli);
                }
                if (this.kaantoOk != null) {
                    output.a(8, this.kaantoOk);
                }
                if (this.kuljKelp != null) {
                    output.a(9, this.kuljKelp);
                }
                if (this.alkaenPv != null) {
                    output.a(10, this.alkaenPv);
                }
                if (this.vMemo != null) {
                    output.a(11, this.vMemo);
                }
                if (this.valiVarOk != null) {
                    output.a(12, this.valiVarOk);
                }
                if (this.kulkalu != null) {
                    output.a(13, this.kulkalu);
                }
                if (this.aurausOk != null) {
                    output.a(14, this.aurausOk);
                }
                if (this.varsuunta != null) {
                    output.a(15, this.varsuunta);
                }
                if (this.varlaatu != null) {
                    output.a(16, this.varlaatu);
                }
                if (this.kuljetusKielto != null) {
                    output.a(17, this.kuljetusKielto);
                }
                if (this.varastoitavatJakeet != null) {
                    output.a(18, this.varastoitavatJakeet);
                }
                if (this.turningPlace != null) {
                    output.a(19, this.turningPlace);
                }
                if (this.varastoPainorajoitus != null) {
                    output.a(20, this.varastoPainorajoitus);
                }
                if (this.painorajoitus != null) {
                    output.a(21, this.painorajoitus);
                }
                // Base class output follows the declared fields.
                super.writeTo(output);
            }

                @Override
            protected int computeSerializedSize() {
                // Must use the same fields and null tests as writeTo, or the computed size will
                // not match the written bytes.
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += b_2.b(1, this.id);
                }
                if (this.timestamp != null) {
                    size += b_2.b(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += b_2.b(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += b_2.b(4, this.syncMethod);
                }
                if (this.pVT != null) {
                    size += b_2.b(5, this.pVT);
                }
                if (this.vKoodi != null) {
                    size += b_2.b(6, this.vKoodi);
                }
                if (this.vSeli != null) {
                    size += b_2.b(7, this.vSeli);
                }
                if (this.kaantoOk != null) {
                    size += b_2.b(8, this.kaantoOk);
                }
                if (this.kuljKelp != null) {
                    size += b_2.b(9, this.kuljKelp);
                }
                if (this.alkaenPv != null) {
                    size += b_2.b(10, this.alkaenPv);
                }
                if (this.vMemo != null) {
                    size += b_2.b(11, this.vMemo);
                }
                if (this.valiVarOk != null) {
                    size += b_2.b(12, this.valiVarOk);
                }
                if (this.kulkalu != null) {
                    size += b_2.b(13, this.kulkalu);
                }
                if (this.aurausOk != null) {
                    size += b_2.b(14, this.aurausOk);
                }
                if (this.varsuunta != null) {
                    size += b_2.b(15, this.varsuunta);
                }
                if (this.varlaatu != null) {
                    size += b_2.b(16, this.varlaatu);
                }
                if (this.kuljetusKielto != null) {
                    size += b_2.b(17, this.kuljetusKielto);
                }
                if (this.varastoitavatJakeet != null) {
                    size += b_2.b(18, this.varastoitavatJakeet);
                }
                if (this.turningPlace != null) {
                    size += b_2.b(19, this.turningPlace);
                }
                if (this.varastoPainorajoitus != null) {
                    size += b_2.b(20, this.varastoPainorajoitus);
                }
                if (this.painorajoitus != null) {
                    size += b_2.b(21, this.painorajoitus);
                }
                return size;
            }

                @Override
            public Storage mergeFrom(
                    a_2 input) {
                // Tags use the same (number << 3) | type rule. For example, field 8 as a boolean
                // gives 64, field 16 as a string gives 130, field 20 as a boolean gives 160, and
                // field 21 as a string gives 170.
                while (true) {
                    int tag = input.a();
                    switch (tag) {
                        // A tag of 0 names no field and ends the parse.
                        case 0:
                            return this;
                        // A repeated tag overwrites the earlier value. Fields that never appear
                        // keep their prior value.
                        case 10: {
                            this.id = input.f();
                            break;
                        }
                        case 18: {
                            this.timestamp = input.f();
                            break;
                        }
                        case 24: {
                            this.deleted = input.e();
                            break;
                        }
                        case 34: {
                            this.syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            this.pVT = input.f();
                            break;
                        }
                        case 50: {
                            this.vKoodi = input.f();
                            break;
                        }
                        case 58: {
                            this.vSeli = input.f();
                            break;
                        }
                        case 64: {
                            this.kaantoOk = input.e();
                            break;
                        }
                        case 74: {
                            this.kuljKelp = input.f();
                            break;
                        }
                        case 82: {
                            this.alkaenPv = input.f();
                            break;
                        }
                        case 90: {
                            this.vMemo = input.f();
                            break;
                        }
                        case 96: {
                            this.valiVarOk = input.e();
                            break;
                        }
                        case 106: {
                            this.kulkalu = input.f();
                            break;
                        }
                        case 112: {
                            this.aurausOk = input.e();
                            break;
                        }
                        case 122: {
                            this.varsuunta = input.f();
                            break;
                        }
                        case 130: {
                            this.varlaatu = input.f();
                            break;
                        }
                        case 136: {
                            this.kuljetusKielto = input.e();
                            break;
                        }
                        case 146: {
                            this.varastoitavatJakeet = input.f();
                            break;
                        }
                        case 154: {
                            this.turningPlace = input.f();
                            break;
                        }
                        case 160: {
                            this.varastoPainorajoitus = input.e();
                            break;
                        }
                        case 170: {
                            this.painorajoitus = input.f();
                            break;
                        }
                        // Unmatched tags, including a known number with the wrong wire type, land
                        // here. A false result stops parsing with the message as filled so far.
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static Storage parseFrom(byte[] data)
                    {
                // Starting from a fresh instance leaves every absent field null.
                return e_2.mergeFrom(new Storage(), data);
            }

            public static Storage parseFrom(
                    a_2 input)  {
                // Reads until a tag of 0 arrives or the default branch stops the loop.
                return new Storage().mergeFrom(input);
            }
        }
    }
}
