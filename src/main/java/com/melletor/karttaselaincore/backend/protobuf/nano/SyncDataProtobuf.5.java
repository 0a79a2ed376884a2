package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.BaseMessage;
import com.google.c.a.Guards;
import com.google.c.a.ProtoInput;
import com.google.c.a.ProtoOutput;
import com.google.c.a.WireFormat;

/**
 * Holds only nested message types. The interface declares no methods of its own.
 */
public interface SyncDataProtobuf {
    /**
     * Container for the three synced record types below. Each record follows the same pattern:
     * every field is nullable, and a null field means absent. A null field is not written, not
     * counted in the size, and not changed by input that lacks it.
     */
    public static final class SyncData extends BaseMessage {
        private static volatile SyncData[] _emptyArray;

        /**
         * Field numbers 1 to 4 (id, timestamp, deleted, syncMethod) carry the same numbers and
         * wire types in Product, Stand and Worksite. This lets the first four tags be read the
         * same way in all three types.
         */
        public static final class Product extends BaseMessage {
            private static volatile Product[] _emptyArray;
            public Double alv;
            public Boolean deleted;
            public Boolean eritOk;
            public Double hinta;
            public String hintaryhma;
            public String id;
            public Boolean isEnergy;
            public String kp;
            public String kpTili;
            public String mTluokka;
            public String ni;
            public String ni2;
            public String syncMethod;
            public String tJarj1;
            public String tRyhma;
            public String timestamp;
            public String tuoteNo;
            public Boolean vakiotuote;
            public String veroKoodi;
            public String yks;
            public String yks2;

            /**
             * Lazily creates one shared zero-length array, using double-checked locking on the
             * volatile field. A zero-length array has no elements that anyone could change, so
             * every caller can be handed the same instance.
             */
            public static Product[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (Guards.LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Product[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Starts from the cleared state, so a new instance has every field null.
             */
            public Product() {
                clear();
            }

            /**
             * Resets every field to absent and returns this, so calls can be chained. Any field
             * added later must also be nulled here, or a reused instance keeps the old value.
             */
            public Product clear() {
                this.id = null;
                this.timestamp = null;
                this.deleted = null;
                this.syncMethod = null;
                this.tuoteNo = null;
                this.ni = null;
                this.ni2 = null;
                this.yks = null;
                this.yks2 = null;
                this.hinta = null;
                this.alv = null;
                this.kp = null;
                this.kpTili = null;
                this.veroKoodi = null;
                this.vakiotuote = null;
                this.tRyhma = null;
                this.tJarj1 = null;
                this.mTluokka = null;
                this.eritOk = null;
                this.isEnergy = null;
                this.hintaryhma = null;
                // Set to -1 so that a size computed before the reset is not reused for the
                // now-empty message.
                this.cachedSize = -1;
                return this;
            }

            /**
             * Writes the present fields in ascending field-number order. Each field's number and
             * wire type must match its case in mergeFrom. The set of fields written must also
             * match computeSerializedSize exactly, because the precomputed length has to equal the
             * bytes actually written.
             */
            @Override
            public void writeTo(ProtoOutput output) throws ProtoOutput.WriteException {
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.timestamp != null) {
                    output.writeString(2, this.timestamp);
                }
                // Boxed Boolean: false is still written when non-null. Only null leaves the field
                // out, so "false" and "unset" stay distinct on the wire.
                if (this.deleted != null) {
                    output.writeBool(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    output.writeString(4, this.syncMethod);
                }
                if (this.tuoteNo != null) {
                    output.writeString(5, this.tuoteNo);
                }
                if (this.ni != null) {
                    output.writeString(6, this.ni);
                }
                if (this.ni2 != null) {
                    output.writeString(7, this.ni2);
                }
                if (this.yks != null) {
                    output.writeString(8, this.yks);
                }
                if (this.yks2 != null) {
                    output.writeString(9, this.yks2);
                }
                // A double is always written as a fixed 8-byte value plus its tag. Field 10 has
                // tag 81, which fits in one byte, so this field costs 9 bytes whatever its value.
                if (this.hinta != null) {
                    output.writeDouble(10, this.hinta.doubleValue());
                }
                if (this.alv != null) {
                    output.writeDouble(11, this.alv.doubleValue());
                }
                if (this.kp != null) {
                    output.writeString(12, this.kp);
                }
                if (this.kpTili != null) {
                    output.writeString(13, this.kpTili);
                }
                if (this.veroKoodi != null) {
                    output.writeString(14, this.veroKoodi);
                }
                if (this.vakiotuote != null) {
                    output.writeBool(15, this.vakiotuote.booleanValue());
                }
                if (this.tRyhma != null) {
                    output.writeString(16, this.tRyhma);
                }
                if (this.tJarj1 != null) {
                    output.writeString(17, this.tJarj1);
                }
                if (this.mTluokka != null) {
                    output.writeString(18, this.mTluokka);
                }
                if (this.eritOk != null) {
                    output.writeBool(19, this.eritOk.booleanValue());
                }
                if (this.isEnergy != null) {
                    output.writeBool(20, this.isEnergy.booleanValue());
                }
                if (this.hintaryhma != null) {
                    output.writeString(21, this.hintaryhma);
                }
                // Called after the own fields. computeSerializedSize adds the parent's size first,
                // so both methods cover the same parent content.
                super.writeTo(output);
            }

            /**
             * Must count exactly the bytes writeTo produces. A string costs tag bytes, plus a
             * varint length, plus its UTF-8 bytes. For example, id "abc" on field 1 costs 1 + 1 +
             * 3 = 5 bytes, and an empty string on field 1 costs 2 bytes.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += ProtoOutput.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += ProtoOutput.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += ProtoOutput.computeBoolSize(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    size += ProtoOutput.computeStringSize(4, this.syncMethod);
                }
                if (this.tuoteNo != null) {
                    size += ProtoOutput.computeStringSize(5, this.tuoteNo);
                }
                if (this.ni != null) {
                    size += ProtoOutput.computeStringSize(6, this.ni);
                }
                if (this.ni2 != null) {
                    size += ProtoOutput.computeStringSize(7, this.ni2);
                }
                if (this.yks != null) {
                    size += ProtoOutput.computeStringSize(8, this.yks);
                }
                if (this.yks2 != null) {
                    size += ProtoOutput.computeStringSize(9, this.yks2);
                }
                if (this.hinta != null) {
                    size += ProtoOutput.computeDoubleSize(10, this.hinta.doubleValue());
                }
                if (this.alv != null) {
                    size += ProtoOutput.computeDoubleSize(11, this.alv.doubleValue());
                }
                if (this.kp != null) {
                    size += ProtoOutput.computeStringSize(12, this.kp);
                }
                if (this.kpTili != null) {
                    size += ProtoOutput.computeStringSize(13, this.kpTili);
                }
                if (this.veroKoodi != null) {
                    size += ProtoOutput.computeStringSize(14, this.veroKoodi);
                }
                if (this.vakiotuote != null) {
                    size += ProtoOutput.computeBoolSize(15, this.vakiotuote.booleanValue());
                }
                if (this.tRyhma != null) {
                    size += ProtoOutput.computeStringSize(16, this.tRyhma);
                }
                if (this.tJarj1 != null) {
                    size += ProtoOutput.computeStringSize(17, this.tJarj1);
                }
                if (this.mTluokka != null) {
                    size += ProtoOutput.computeStringSize(18, this.mTluokka);
                }
                if (this.eritOk != null) {
                    size += ProtoOutput.computeBoolSize(19, this.eritOk.booleanValue());
                }
                if (this.isEnergy != null) {
                    // Field numbers 16 and above need a two-byte tag. Field 20 has tag 160, so
                    // this boolean costs 2 + 1 = 3 bytes.
                    size += ProtoOutput.computeBoolSize(20, this.isEnergy.booleanValue());
                }
                // The last field is folded into the return. Adding a new field means moving this
                // into an if block like the others.
                return this.hintaryhma != null ? size + ProtoOutput.computeStringSize(21, this.hintaryhma) : size;
            }

            /**
             * Reads tags until the input ends. A tag is the field number shifted left by 3, ORed
             * with the wire type. For example, 10 = (1 << 3) | 2 is field 1 as a length-delimited
             * string, 24 = (3 << 3) | 0 is field 3 as a varint, and 81 = (10 << 3) | 1 is field 10
             * as a fixed 64-bit value. Fields missing from the input keep their current values. A
             * field that appears twice ends up with the last value read.
             */
            @Override
            public Product mergeFrom(ProtoInput input) {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // No field uses number 0, so a zero tag ends the loop and the method
                        // returns what has been read.
                        case 0:
                            return this;
                        case 10:
                            this.id = input.readString();
                            break;
                        case 18:
                            this.timestamp = input.readString();
                            break;
                        case 24:
                            this.deleted = input.readBool();
                            break;
                        case 34:
                            this.syncMethod = input.readString();
                            break;
                        case 42:
                            this.tuoteNo = input.readString();
                            break;
                        case 50:
                            this.ni = input.readString();
                            break;
                        case 58:
                            this.ni2 = input.readString();
                            break;
                        case 66:
                            this.yks = input.readString();
                            break;
                        case 74:
                            this.yks2 = input.readString();
                            break;
                        // The case value depends on the wire type as well as the number. If hinta
                        // were written with a different type, its tag would no longer be 81 and it
                        // would fall to the default branch and be skipped.
                        case 81:
                            this.hinta = Double.valueOf(input.readDouble());
                            break;
                        case 89:
                            this.alv = Double.valueOf(input.readDouble());
                            break;
                        case 98:
                            this.kp = input.readString();
                            break;
                        case 106:
                            this.kpTili = input.readString();
                            break;
                        case 114:
                            this.veroKoodi = input.readString();
                            break;
                        case 120:
                            this.vakiotuote = Boolean.valueOf(input.readBool());
                            break;
                        // Two-byte tags from here on. 130 = (16 << 3) | 2.
                        case 130:
                            this.tRyhma = input.readString();
                            break;
                        case 138:
                            this.tJarj1 = input.readString();
                            break;
                        case 146:
                            this.mTluokka = input.readString();
                            break;
                        case 152:
                            this.eritOk = Boolean.valueOf(input.readBool());
                            break;
                        case 160:
                            this.isEnergy = Boolean.valueOf(input.readBool());
                            break;
                        case 170:
                            this.hintaryhma = input.readString();
                            break;
                        // Tags not listed above, including known numbers that arrive with an
                        // unexpected wire type, are skipped. Their values are not stored in any
                        // field. When skipField reports that reading cannot go on, the message
                        // parsed so far is returned.
                        default:
                            if (WireFormat.skipField(input, tag)) {
                                break;
                            }
                            return this;
                    }
                }
            }

            /**
             * Parses a complete byte array into a new, fully cleared instance.
             */
            public static Product parseFrom(byte[] data) {
                return BaseMessage.mergeFrom(new Product(), data);
            }

            /**
             * Reads from the current position of the stream. It stops at a zero tag or wherever
             * skipField stops it.
             */
            public static Product parseFrom(ProtoInput input) {
                return new Product().mergeFrom(input);
            }
        }

        /**
         * Stand reuses numbers 1 to 4 like the other types. Its doubles sit on fields 9, 11 and
         * 19, so its tags differ from Product's at the same numbers.
         */
        public static final class Stand extends BaseMessage {
            private static volatile Stand[] _emptyArray;
            public String asn;
            public Boolean deleted;
            public String erTElin;
            public String erTeksti;
            public String erTeksti2;
            public String erToim1;
            public String erToim2;
            public String hOhjaus;
            public String hankenum;
            public String htapa;
            public String huomautus;
            public String id;
            public String kehlk;
            public Double kuvio;
            public String lohko;
            public String mlKunta;
            public String muuLKohde;
            public String paapuu;
            public Double pala;
            public Double poistuma;
            public String suojaM;
            public String syncMethod;
            public String timestamp;
            public String tuhoLaatu;
            public String workInfo;

            /**
             * Same shared zero-length array pattern as in Product.
             */
            public static Stand[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (Guards.LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Stand[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Stand() {
                clear();
            }

            /**
             * Every field must be nulled here, or a reused instance carries stale values into the
             * next parse.
             */
            public Stand clear() {
                this.id = null;
                this.timestamp = null;
                this.deleted = null;
                this.syncMethod = null;
                this.hankenum = null;
                this.mlKunta = null;
                this.asn = null;
                this.lohko = null;
                this.kuvio = null;
                this.htapa = null;
                this.pala = null;
                this.hOhjaus = null;
                this.paapuu = null;
                this.kehlk = null;
                this.huomautus = null;
                this.erTElin = null;
                this.muuLKohde = null;
                this.workInfo = null;
                this.poistuma = null;
                this.erTeksti = null;
                this.erTeksti2 = null;
                this.erToim1 = null;
                this.erToim2 = null;
                this.tuhoLaatu = null;
                this.suojaM = null;
                // Set to -1 so that a size computed before the reset is not reused.
                this.cachedSize = -1;
                return this;
            }

            /**
             * Field order and wire types must stay in step with computeSerializedSize and with the
             * cases in mergeFrom.
             */
            @Override
            public void writeTo(ProtoOutput output) throws ProtoOutput.WriteException {
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.timestamp != null) {
                    output.writeString(2, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    output.writeString(4, this.syncMethod);
                }
                if (this.hankenum != null) {
                    output.writeString(5, this.hankenum);
                }
                if (this.mlKunta != null) {
                    output.writeString(6, this.mlKunta);
                }
                if (this.asn != null) {
                    output.writeString(7, this.asn);
                }
                if (this.lohko != null) {
                    output.writeString(8, this.lohko);
                }
                // Field 9 is a double here, not a string as in Product and Worksite, so it is
                // written with tag 73 = (9 << 3) | 1.
                if (this.kuvio != null) {
                    output.writeDouble(9, this.kuvio.doubleValue());
                }
                if (this.htapa != null) {
                    output.writeString(10, this.htapa);
                }
                if (this.pala != null) {
                    output.writeDouble(11, this.pala.doubleValue());
                }
                if (this.hOhjaus != null) {
                    output.writeString(12, this.hOhjaus);
                }
                if (this.paapuu != null) {
                    output.writeString(13, this.paapuu);
                }
                if (this.kehlk != null) {
                    output.writeString(14, this.kehlk);
                }
                if (this.huomautus != null) {
                    output.writeString(15, this.huomautus);
                }
                if (this.erTElin != null) {
                    output.writeString(16, this.erTElin);
                }
                if (this.muuLKohde != null) {
                    output.writeString(17, this.muuLKohde);
                }
                if (this.workInfo != null) {
                    output.writeString(18, this.workInfo);
                }
                // A double on field 19 has a two-byte tag, so 153 = (19 << 3) | 1 costs 2 + 8 = 10
                // bytes.
                if (this.poistuma != null) {
                    output.writeDouble(19, this.poistuma.doubleValue());
                }
                if (this.erTeksti != null) {
                    output.writeString(20, this.erTeksti);
                }
                if (this.erTeksti2 != null) {
                    output.writeString(21, this.erTeksti2);
                }
                if (this.erToim1 != null) {
                    output.writeString(22, this.erToim1);
                }
                if (this.erToim2 != null) {
                    output.writeString(23, this.erToim2);
                }
                if (this.tuhoLaatu != null) {
                    output.writeString(24, this.tuhoLaatu);
                }
                if (this.suojaM != null) {
                    output.writeString(25, this.suojaM);
                }
                super.writeTo(output);
            }

            /**
             * Must total exactly what writeTo emits. The parent's size is added first and then
             * each non-null field.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += ProtoOutput.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += ProtoOutput.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += ProtoOutput.computeBoolSize(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    size += ProtoOutput.computeStringSize(4, this.syncMethod);
                }
                if (this.hankenum != null) {
                    size += ProtoOutput.computeStringSize(5, this.hankenum);
                }
                if (this.mlKunta != null) {
                    size += ProtoOutput.computeStringSize(6, this.mlKunta);
                }
                if (this.asn != null) {
                    size += ProtoOutput.computeStringSize(7, this.asn);
                }
                if (this.lohko != null) {
                    size += ProtoOutput.computeStringSize(8, this.lohko);
                }
                if (this.kuvio != null) {
                    size += ProtoOutput.computeDoubleSize(9, this.kuvio.doubleValue());
                }
                if (this.htapa != null) {
                    size += ProtoOutput.computeStringSize(10, this.htapa);
                }
                if (this.pala != null) {
                    size += ProtoOutput.computeDoubleSize(11, this.pala.doubleValue());
                }
                if (this.hOhjaus != null) {
                    size += ProtoOutput.computeStringSize(12, this.hOhjaus);
                }
                if (this.paapuu != null) {
                    size += ProtoOutput.computeStringSize(13, this.paapuu);
                }
                if (this.kehlk != null) {
                    size += ProtoOutput.computeStringSize(14, this.kehlk);
                }
                if (this.huomautus != null) {
                    size += ProtoOutput.computeStringSize(15, this.huomautus);
                }
                if (this.erTElin != null) {
                    size += ProtoOutput.computeStringSize(16, this.erTElin);
                }
                if (this.muuLKohde != null) {
                    size += ProtoOutput.computeStringSize(17, this.muuLKohde);
                }
                if (this.workInfo != null) {
                    size += ProtoOutput.computeStringSize(18, this.workInfo);
                }
                if (this.poistuma != null) {
                    size += ProtoOutput.computeDoubleSize(19, this.poistuma.doubleValue());
                }
                if (this.erTeksti != null) {
                    size += ProtoOutput.computeStringSize(20, this.erTeksti);
                }
                if (this.erTeksti2 != null) {
                    size += ProtoOutput.computeStringSize(21, this.erTeksti2);
                }
                if (this.erToim1 != null) {
                    size += ProtoOutput.computeStringSize(22, this.erToim1);
                }
                if (this.erToim2 != null) {
                    size += ProtoOutput.computeStringSize(23, this.erToim2);
                }
                if (this.tuhoLaatu != null) {
                    size += ProtoOutput.computeStringSize(24, this.tuhoLaatu);
                }
                // The last field is folded into the return. A new field means moving this into an
                // if block.
                return this.suojaM != null ? size + ProtoOutput.computeStringSize(25, this.suojaM) : size;
            }

            /**
             * Same loop as Product.mergeFrom. Absent fields are left as they were, and repeated
             * tags overwrite earlier values.
             */
            @Override
            public Stand mergeFrom(ProtoInput input) {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            this.id = input.readString();
                            break;
                        case 18:
                            this.timestamp = input.readString();
                            break;
                        case 24:
                            this.deleted = input.readBool();
                            break;
                        case 34:
                            this.syncMethod = input.readString();
                            break;
                        case 42:
                            this.hankenum = input.readString();
                            break;
                        case 50:
                            this.mlKunta = input.readString();
                            break;
                        case 58:
                            this.asn = input.readString();
                            break;
                        case 66:
                            this.lohko = input.readString();
                            break;
                        // 73 is field 9 with fixed 64-bit wire type. A string on field 9 would
                        // instead carry tag 74 and be skipped by the default branch.
                        case 73:
                            this.kuvio = Double.valueOf(input.readDouble());
                            break;
                        // 82 = (10 << 3) | 2 is a string, where Product uses tag 81 for a double
                        // on the same field number.
                        case 82:
                            this.htapa = input.readString();
                            break;
                        case 89:
                            this.pala = Double.valueOf(input.readDouble());
                            break;
                        case 98:
                            this.hOhjaus = input.readString();
                            break;
                        case 106:
                            this.paapuu = input.readString();
                            break;
                        case 114:
                            this.kehlk = input.readString();
                            break;
                        case 122:
                            this.huomautus = input.readString();
                            break;
                        case 130:
                            this.erTElin = input.readString();
                            break;
                        case 138:
                            this.muuLKohde = input.readString();
                            break;
                        case 146:
                            this.workInfo = input.readString();
                            break;
                        // 153 = (19 << 3) | 1 is the first double that needs a two-byte tag.
                        case 153:
                            this.poistuma = Double.valueOf(input.readDouble());
                            break;
                        case 162:
                            this.erTeksti = input.readString();
                            break;
                        case 170:
                            this.erTeksti2 = input.readString();
                            break;
                        case 178:
                            this.erToim1 = input.readString();
                            break;
                        case 186:
                            this.erToim2 = input.readString();
                            break;
                        case 194:
                            this.tuhoLaatu = input.readString();
                            break;
                        case 202:
                            this.suojaM = input.readString();
                            break;
                        // Unlisted tags are skipped without being stored. Parsing stops when
                        // skipField cannot continue.
                        default:
                            if (WireFormat.skipField(input, tag)) {
                                break;
                            }
                            return this;
                    }
                }
            }

            /**
             * Returns a new instance that holds only the fields present in data.
             */
            public static Stand parseFrom(byte[] data) {
                return BaseMessage.mergeFrom(new Stand(), data);
            }

            /**
             * Reads from the stream's current position until a zero tag, or until skipField stops
             * it.
             */
            public static Stand parseFrom(ProtoInput input) {
                return new Stand().mergeFrom(input);
            }
        }

        /**
         * Worksite has only string fields apart from the boolean deleted. All tags from field 5 up
         * are therefore length-delimited: 42, 50, and so on in steps of 8, up to 122.
         */
        public static final class Worksite extends BaseMessage {
            private static volatile Worksite[] _emptyArray;
            public Boolean deleted;
            public String hankenum;
            public String id;
            public String los;
            public String nimi1A;
            public String nimi1B;
            public String omNumero;
            public String pno;
            public String ptp;
            public String puhKoti;
            public String puhMatka;
            public String puhTyo;
            public String syncMethod;
            public String timestamp;
            public String vastuu;

            /**
             * Same shared zero-length array pattern as in Product.
             */
            public static Worksite[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (Guards.LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new Worksite[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Worksite() {
                clear();
            }

            /**
             * A field added to Worksite must be nulled here as well as handled in writeTo,
             * computeSerializedSize and mergeFrom.
             */
            public Worksite clear() {
                this.id = null;
                this.timestamp = null;
                this.deleted = null;
                this.syncMethod = null;
                this.hankenum = null;
                this.vastuu = null;
                this.nimi1A = null;
                this.nimi1B = null;
                this.los = null;
                this.pno = null;
                this.ptp = null;
                this.puhKoti = null;
                this.puhTyo = null;
                this.puhMatka = null;
                this.omNumero = null;
                // Set to -1 so that a size computed before the reset is not reused.
                this.cachedSize = -1;
                return this;
            }

            /**
             * All field numbers are below 16, so every tag fits in one byte. A string field
             * therefore costs 2 bytes plus its UTF-8 length, as long as that length is under 128.
             */
            @Override
            public void writeTo(ProtoOutput output) throws ProtoOutput.WriteException {
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.timestamp != null) {
                    output.writeString(2, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    output.writeString(4, this.syncMethod);
                }
                if (this.hankenum != null) {
                    output.writeString(5, this.hankenum);
                }
                if (this.vastuu != null) {
                    output.writeString(6, this.vastuu);
                }
                if (this.nimi1A != null) {
                    output.writeString(7, this.nimi1A);
                }
                if (this.nimi1B != null) {
                    output.writeString(8, this.nimi1B);
                }
                if (this.los != null) {
                    output.writeString(9, this.los);
                }
                if (this.pno != null) {
                    output.writeString(10, this.pno);
                }
                if (this.ptp != null) {
                    output.writeString(11, this.ptp);
                }
                if (this.puhKoti != null) {
                    output.writeString(12, this.puhKoti);
                }
                if (this.puhTyo != null) {
                    output.writeString(13, this.puhTyo);
                }
                if (this.puhMatka != null) {
                    output.writeString(14, this.puhMatka);
                }
                if (this.omNumero != null) {
                    output.writeString(15, this.omNumero);
                }
                super.writeTo(output);
            }

            /**
             * Must stay in step with writeTo, field for field.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (this.id != null) {
                    size += ProtoOutput.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += ProtoOutput.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += ProtoOutput.computeBoolSize(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    size += ProtoOutput.computeStringSize(4, this.syncMethod);
                }
                if (this.hankenum != null) {
                    size += ProtoOutput.computeStringSize(5, this.hankenum);
                }
                if (this.vastuu != null) {
                    size += ProtoOutput.computeStringSize(6, this.vastuu);
                }
                if (this.nimi1A != null) {
                    size += ProtoOutput.computeStringSize(7, this.nimi1A);
                }
                if (this.nimi1B != null) {
                    size += ProtoOutput.computeStringSize(8, this.nimi1B);
                }
                if (this.los != null) {
                    size += ProtoOutput.computeStringSize(9, this.los);
                }
                if (this.pno != null) {
                    size += ProtoOutput.computeStringSize(10, this.pno);
                }
                if (this.ptp != null) {
                    size += ProtoOutput.computeStringSize(11, this.ptp);
                }
                if (this.puhKoti != null) {
                    size += ProtoOutput.computeStringSize(12, this.puhKoti);
                }
                if (this.puhTyo != null) {
                    size += ProtoOutput.computeStringSize(13, this.puhTyo);
                }
                if (this.puhMatka != null) {
                    size += ProtoOutput.computeStringSize(14, this.puhMatka);
                }
                // The last field is folded into the return. A new field means moving this into an
                // if block.
                return this.omNumero != null ? size + ProtoOutput.computeStringSize(15, this.omNumero) : size;
            }

            /**
             * Same loop as Product.mergeFrom: zero tag ends it, fields not present are kept, and a
             * later value for the same tag wins.
             */
            @Override
            public Worksite mergeFrom(ProtoInput input) {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            this.id = input.readString();
                            break;
                        case 18:
                            this.timestamp = input.readString();
                            break;
                        case 24:
                            this.deleted = input.readBool();
                            break;
                        case 34:
                            this.syncMethod = input.readString();
                            break;
                        case 42:
                            this.hankenum = input.readString();
                            break;
                        case 50:
                            this.vastuu = input.readString();
                            break;
                        case 58:
                            this.nimi1A = input.readString();
                            break;
                        case 66:
                            this.nimi1B = input.readString();
                            break;
                        case 74:
                            this.los = input.readString();
                            break;
                        case 82:
                            this.pno = input.readString();
                            break;
                        case 90:
                            this.ptp = input.readString();
                            break;
                        case 98:
                            this.puhKoti = input.readString();
                            break;
                        case 106:
                            this.puhTyo = input.readString();
                            break;
                        case 114:
                            this.puhMatka = input.readString();
                            break;
                        case 122:
                            this.omNumero = input.readString();
                            break;
                        // Unlisted tags, or known numbers with another wire type, are skipped.
                        // Parsing stops when skipField cannot continue.
                        default:
                            if (WireFormat.skipField(input, tag)) {
                                break;
                            }
                            return this;
                    }
                }
            }

            /**
             * Returns a new instance that holds only the fields present in data.
             */
            public static Worksite parseFrom(byte[] data) {
                return BaseMessage.mergeFrom(new Worksite(), data);
            }

            /**
             * Reads from the stream's current position until a zero tag, or until skipField stops
             * it.
             */
            public static Worksite parseFrom(ProtoInput input) {
                return new Worksite().mergeFrom(input);
            }
        }
    }
}
