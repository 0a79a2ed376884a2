package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

public interface SyncDataProtobuf {
    /**
     * Holds the nested Machine and StorageAmount message classes. Each nested class reads and
     * writes only its own fields.
     */
    final class SyncData extends e_2 {

        private static volatile SyncData[] _emptyArray;

        /**
         * One machine record. Fields 1 to 4 (id, timestamp, deleted, syncMethod) use the same
         * numbers and types as in StorageAmount. Fields 5 to 19 are all strings.
         */
        public static final class Machine extends e_2 {

            private static volatile Machine[] _emptyArray;
            public String id;
            public String timestamp;
            /**
             * Boolean is boxed so that null (not set, not written) differs from false. false is
             * non-null, so it is still written as field 3.
             */
            public Boolean deleted;
            public String syncMethod;
            public String machineId;
            public String resourceId;
            public String machineType;
            public String manufacturer;
            public String registrationNumber;
            public String weightCategory;
            public String carryingCapacityCategory;
            public String machineCapacity;
            public String capacityUnit;
            public String defaultWorkCode;
            public String brand;
            public String brandMark;
            public String vehicleIdNumber;
            public String personName;
            public String additionalInfo;

            public static Machine[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    // The second null check inside the lock keeps two threads from each creating
                    // an array. volatile makes the published array visible to other threads.
                    // Sharing one zero-length array is fine because it has no elements that could
                    // change.
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new Machine[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public Machine() {
                clear();
            }

            /**
             * Sets every field to null, so an empty Machine writes no fields. The constructor
             * calls this too, which is why a fresh instance starts with everything unset.
             */
            public Machine clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                machineId = null;
                resourceId = null;
                machineType = null;
                manufacturer = null;
                registrationNumber = null;
                weightCategory = null;
                carryingCapacityCategory = null;
                machineCapacity = null;
                capacityUnit = null;
                defaultWorkCode = null;
                brand = null;
                brandMark = null;
                vehicleIdNumber = null;
                personName = null;
                additionalInfo = null;
                // Set to -1 together with the fields. A size stored before clearing would describe
                // values that are no longer there.
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(b_2 output) throws b_2.a_2 {
                // A null field is left out of the output entirely. Fields are written in ascending
                // field-number order, 1 to 19. These numbers must stay in step with
                // computeSerializedSize and the tags in mergeFrom.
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
                if (machineId != null) {
                    output.a(5, machineId);
                }
                if (resourceId != null) {
                    output.a(6, resourceId);
                }
                if (machineType != null) {
                    output.a(7, machineType);
                }
                if (manufacturer != null) {
                    output.a(8, manufacturer);
                }
                if (registrationNumber != null) {
                    output.a(9, registrationNumber);
                }
                if (weightCategory != null) {
                    output.a(10, weightCategory);
                }
                if (carryingCapacityCategory != null) {
                    output.a(11, carryingCapacityCategory);
                }
                if (machineCapacity != null) {
                    output.a(12, machineCapacity);
                }
                if (capacityUnit != null) {
                    output.a(13, capacityUnit);
                }
                if (defaultWorkCode != null) {
                    output.a(14, defaultWorkCode);
                }
                if (brand != null) {
                    output.a(15, brand);
                }
                if (brandMark != null) {
                    output.a(16, brandMark);
                }
                if (vehicleIdNumber != null) {
                    output.a(17, vehicleIdNumber);
                }
                if (personName != null) {
                    output.a(18, personName);
                }
                if (additionalInfo != null) {
                    output.a(19, additionalInfo);
                }
                // super.writeTo runs only after all 19 fields, so its output follows them.
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // The size starts from the superclass total, and writeTo calls super.writeTo. Both
                // sides must include the superclass part together.
                int size = super.computeSerializedSize();
                // Each term here uses the same null check and field number as writeTo. That keeps
                // the computed size equal to the bytes writeTo produces. A field added to one
                // method but not the other would break that equality.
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
                if (machineId != null) {
                    size += b_2
                            .b(5, machineId);
                }
                if (resourceId != null) {
                    size += b_2
                            .b(6, resourceId);
                }
                if (machineType != null) {
                    size += b_2
                            .b(7, machineType);
                }
                if (manufacturer != null) {
                    size += b_2
                            .b(8, manufacturer);
                }
                if (registrationNumber != null) {
                    size += b_2
                            .b(9, registrationNumber);
                }
                if (weightCategory != null) {
                    size += b_2
                            .b(10, weightCategory);
                }
                if (carryingCapacityCategory != null) {
                    size += b_2
                            .b(11, carryingCapacityCategory);
                }
                if (machineCapacity != null) {
                    size += b_2
                            .b(12, machineCapacity);
                }
                if (capacityUnit != null) {
                    size += b_2
                            .b(13, capacityUnit);
                }
                if (defaultWorkCode != null) {
                    size += b_2
                            .b(14, defaultWorkCode);
                }
                if (brand != null) {
                    size += b_2
                            .b(15, brand);
                }
                if (brandMark != null) {
                    size += b_2
                            .b(16, brandMark);
                }
                if (vehicleIdNumber != null) {
                    size += b_2
                            .b(17, vehicleIdNumber);
                }
                if (personName != null) {
                    size += b_2
                            .b(18, personName);
                }
                if (additionalInfo != null) {
                    size += b_2
                            .b(19, additionalInfo);
                }
                return size;
            }

            /**
             * Reading assigns fields and never resets them first. A field missing from the input
             * keeps its current value. If a tag appears twice, the later value replaces the
             * earlier one.
             */
            @Override
            public Machine mergeFrom(a_2 input) {
                while (true) {
                    int tag = input.a();
                    // The case labels are full wire tags, not field numbers: each tag is (field
                    // number << 3) | wire type, with wire type 2 for strings and 0 for booleans. A
                    // field's number and Java type in writeTo must therefore match its case here,
                    // or the value is not recognised when read back.
                    switch (tag) {
                        // No field has number 0, so tag 0 can never name a field. It ends the loop
                        // and returns the message with whatever was read so far.
                        case 0:
                            return this;
                        // Tags with no case, such as fields unknown to this class, go to g.a. When
                        // it returns false, parsing stops and the fields already set are kept.
                        default: {
                            if (!g.a(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Tag 10 = (1 << 3) | 2, field 1 (id) as a length-delimited string. Tag 18
                        // below is field 2 the same way.
                        case 10: {
                            id = input.f();
                            break;
                        }
                        case 18: {
                            timestamp = input.f();
                            break;
                        }
                        // Tag 24 = (3 << 3) | 0, field 3 read as a varint boolean. Changing this
                        // field to a string would move it to tag 26.
                        case 24: {
                            deleted = input.e();
                            break;
                        }
                        case 34: {
                            syncMethod = input.f();
                            break;
                        }
                        case 42: {
                            machineId = input.f();
                            break;
                        }
                        case 50: {
                            resourceId = input.f();
                            break;
                        }
                        case 58: {
                            machineType = input.f();
                            break;
                        }
                        case 66: {
                            manufacturer = input.f();
                            break;
                        }
                        case 74: {
                            registrationNumber = input.f();
                            break;
                        }
                        case 82: {
                            weightCategory = input.f();
                            break;
                        }
                        case 90: {
                            carryingCapacityCategory = input.f();
                            break;
                        }
                        case 98: {
                            machineCapacity = input.f();
                            break;
                        }
                        case 106: {
                            capacityUnit = input.f();
                            break;
                        }
                        case 114: {
                            defaultWorkCode = input.f();
                            break;
                        }
                        case 122: {
                            brand = input.f();
                            break;
                        }
                        // Tag 130 = (16 << 3) | 2. From field 16 on, the tag no longer fits in one
                        // varint byte and takes two, so each of these fields costs one more byte.
                        case 130: {
                            brandMark = input.f();
                            break;
                        }
                        case 138: {
                            vehicleIdNumber = input.f();
                            break;
                        }
                        case 146: {
                            personName = input.f();
                            break;
                        }
                        case 154: {
                            additionalInfo = input.f();
                            break;
                        }
                    }
                }
            }

            /**
             * Parsing always starts from a new, cleared instance, so every field not present in
             * data stays null.
             */
            public static Machine parseFrom(byte[] data) {
                return e_2.mergeFrom(new Machine(), data);
            }

            /**
             * Same as the byte-array form: a new instance is merged from input, so earlier state
             * can never leak into the result.
             */
            public static Machine parseFrom(a_2 input) {
                return new Machine().mergeFrom(input);
            }
        }

        /**
         * One storage amount record with fields 1 to 33. Fields 1 to 4 match Machine. The rest mix
         * strings, booleans and doubles, so tags in mergeFrom are not evenly spaced.
         */
        public static final class StorageAmount extends e_2 {

            private static volatile StorageAmount[] _emptyArray;
            public String id;
            public String timestamp;
            public Boolean deleted;
            public String syncMethod;
            public String pVT;
            public String rivi;
            public String tSop;
            public String tKoodi;
            public String varasto;
            /**
             * Double is boxed so that null (absent) differs from 0.0. A value of 0.0 is still
             * written as field 10.
             */
            public Double korM3;
            public Boolean korOk;
            public String yks;
            public Boolean luovOk;
            public String lPiste;
            public String tJarj1;
            public String haketapv;
            public String haketaViimpv;
            public String kasat;
            public String peitto;
            public String tuoteLaatu;
            public String hTapa;
            public Boolean vapautaKuljetukseen;
            public String storageDryingClass;
            public String harvestingDate;
            public Double hinta;
            public Boolean kiinteaHinta;
            public Boolean kuljetusKielto;
            public Double varastollaM3;
            public Boolean varastollaOk;
            public Double ajettuM3;
            public Boolean ajettuOk;
            /**
             * Field 32 is separate from field 3 (deleted). Each is read, written and cleared on
             * its own, and neither is derived from the other.
             */
            public Boolean isDeleted;
            public Double ptlM3;

            public static StorageAmount[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    // Same double-checked creation as in Machine.emptyArray. Only one shared
                    // zero-length array is ever published.
                    synchronized (c_2.c) {
                        if (_emptyArray == null) {
                            _emptyArray = new StorageAmount[0];
                        }
                    }
                }
                return _emptyArray;
            }

            public StorageAmount() {
                clear();
            }

            /**
             * Resets all 33 fields to null, so a cleared instance writes nothing and has size zero
             * apart from the superclass part.
             */
            public StorageAmount clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                pVT = null;
                rivi = null;
                tSop = null;
                tKoodi = null;
                varasto = null;
                korM3 = null;
                korOk = null;
                yks = null;
                luovOk = null;
                lPiste = null;
                tJarj1 = null;
                haketapv = null;
                haketaViimpv = null;
                kasat = null;
                peitto = null;
                tuoteLaatu = null;
                hTapa = null;
                vapautaKuljetukseen = null;
                storageDryingClass = null;
                harvestingDate = null;
                hinta = null;
                kiinteaHinta = null;
                kuljetusKielto = null;
                varastollaM3 = null;
                varastollaOk = null;
                ajettuM3 = null;
                ajettuOk = null;
                isDeleted = null;
                ptlM3 = null;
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
                if (varasto != null) {
                    output.a(9, varasto);
                }
                if (korM3 != null) {
                    // The explicit unboxing cannot throw here, because the null check just above
                    // has already ruled out null.
                    output.a(10, korM3.doubleValue());
                }
                if (korOk != null) {
                    output.a(11, korOk);
                }
                if (yks != null) {
                    output.a(12, yks);
                }
                if (luovOk != null) {
                    output.a(13, luovOk);
                }
                if (lPiste != null) {
                    output.a(14, lPiste);
                }
                if (tJarj1 != null) {
                    output.a(15, tJarj1);
                }
                if (haketapv != null) {
                    output.a(16, haketapv);
                }
                if (haketaViimpv != null) {
                    output.a(17, haketaViimpv);
                }
                if (kasat != null) {
                    output.a(18, kasat);
                }
                if (peitto != null) {
                    output.a(19, peitto);
                }
                if (tuoteLaatu != null) {
                    output.a(20, tuoteLaatu);
                }
                if (hTapa != null) {
                    output.a(21, hTapa);
                }
                if (vapautaKuljetukseen != null) {
                    output.a(22, vapautaKuljetukseen);
                }
                if (storageDryingClass != null) {
                    output.a(23, storageDryingClass);
                }
                if (harvestingDate != null) {
                    output.a(24, harvestingDate);
                }
                if (hinta != null) {
                    output.a(25, hinta.doubleValue());
                }
                if (kiinteaHinta != null) {
                    output.a(26, kiinteaHinta);
                }
                if (kuljetusKielto != null) {
                    output.a(27, kuljetusKielto);
                }
                if (varastollaM3 != null) {
                    output.a(28, varastollaM3.doubleValue());
                }
                if (varastollaOk != null) {
                    output.a(29, varastollaOk);
                }
                if (ajettuM3 != null) {
                    output.a(30, ajettuM3.doubleValue());
                }
                if (ajettuOk != null) {
                    output.a(31, ajettuOk);
                }
                if (isDeleted != null) {
                    output.a(32, isDeleted);
                }
                if (ptlM3 != null) {
                    output.a(33, ptlM3.doubleValue());
                }
                // Runs after field 33, matching super.computeSerializedSize at the start of the
                // size calculation.
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Uses the same null checks and field numbers 1 to 33 as writeTo, keeping the size
                // equal to what is written.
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
                if (rivi != null) {
                    size += b_2
                            .b(6, rivi);
                }
                if (tSop != null) {
                    size += b_2
                            .b(7, tSop);
                }
                if (tKoodi != null) {
                    size += b_2
                            .b(8, tKoodi);
                }
                if (varasto != null) {
                    size += b_2
                            .b(9, varasto);
                }
                if (korM3 != null) {
                    size += b_2
                            .b(10, korM3);
                }
                if (korOk != null) {
                    size += b_2
                            .b(11, korOk);
                }
                if (yks != null) {
                    size += b_2
                            .b(12, yks);
                }
                if (luovOk != null) {
                    size += b_2
                            .b(13, luovOk);
                }
                if (lPiste != null) {
                    size += b_2
                            .b(14, lPiste);
                }
                if (tJarj1 != null) {
                    size += b_2
                            .b(15, tJarj1);
                }
                if (haketapv != null) {
                    size += b_2
                            .b(16, haketapv);
                }
                if (haketaViimpv != null) {
                    size += b_2
                            .b(17, haketaViimpv);
                }
                if (kasat != null) {
                    size += b_2
                            .b(18, kasat);
                }
                if (peitto != null) {
                    size += b_2
                            .b(19, peitto);
                }
                if (tuoteLaatu != null) {
                    size += b_2
                            .b(20, tuoteLaatu);
                }
                if (hTapa != null) {
                    size += b_2
                            .b(21, hTapa);
                }
                if (vapautaKuljetukseen != null) {
                    size += b_2
                            .b(22, vapautaKuljetukseen);
                }
                if (storageDryingClass != null) {
                    size += b_2
                            .b(23, storageDryingClass);
                }
                if (harvestingDate != null) {
                    size += b_2
                            .b(24, harvestingDate);
                }
                if (hinta != null) {
                    size += b_2
                            .b(25, hinta);
                }
                if (kiinteaHinta != null) {
                    size += b_2
                            .b(26, kiinteaHinta);
                }
                if (kuljetusKielto != null) {
                    size += b_2
                            .b(27, kuljetusKielto);
                }
                if (varastollaM3 != null) {
                    size += b_2
                            .b(28, varastollaM3);
                }
                if (varastollaOk != null) {
                    size += b_2
                            .b(29, varastollaOk);
                }
                if (ajettuM3 != null) {
                    size += b_2
                            .b(30, ajettuM3);
                }
                if (ajettuOk != null) {
                    size += b_2
                            .b(31, ajettuOk);
                }
                if (isDeleted != null) {
                    size += b_2
                            .b(32, isDeleted);
                }
                if (ptlM3 != null) {
                    size += b_2
                            .b(33, ptlM3);
                }
                return size;
            }

            /**
             * Same merge rules as Machine.mergeFrom: absent fields are left untouched, and a
             * repeated tag keeps its last value. Booleans use input.e() and doubles use input.c(),
             * matching their wire types.
             */
            @Override
            public StorageAmount mergeFrom(a_2 input) {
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
                            pVT = input.f();
                            break;
                        }
                        case 50: {
                            rivi = input.f();
                            break;
                        }
                        case 58: {
                            tSop = input.f();
                            break;
                        }
                        case 66: {
                            tKoodi = input.f();
                            break;
                        }
                        case 74: {
                            varasto = input.f();
                            break;
                        }
                        // Tag 81 = (10 << 3) | 1. The doubles use wire type 1, a fixed 64-bit
                        // value, so their tags are odd. This one is 81, not the 82 a string in
                        // field 10 would use.
                        case 81: {
                            korM3 = input.c();
                            break;
                        }
                        case 88: {
                            korOk = input.e();
                            break;
                        }
                        case 98: {
                            yks = input.f();
                            break;
                        }
                        case 104: {
                            luovOk = input.e();
                            break;
                        }
                        case 114: {
                            lPiste = input.f();
                            break;
                        }
                        case 122: {
                            tJarj1 = input.f();
                            break;
                        }
                        case 130: {
                            haketapv = input.f();
                            break;
                        }
                        case 138: {
                            haketaViimpv = input.f();
                            break;
                        }
                        case 146: {
                            kasat = input.f();
                            break;
                        }
                        case 154: {
                            peitto = input.f();
                            break;
                        }
                        case 162: {
                            tuoteLaatu = input.f();
                            break;
                        }
                        case 170: {
                            hTapa = input.f();
                            break;
                        }
                        case 176: {
                            vapautaKuljetukseen = input.e();
                            break;
                        }
                        case 186: {
                            storageDryingClass = input.f();
                            break;
                        }
                        case 194: {
                            harvestingDate = input.f();
                            break;
                        }
                        case 201: {
                            hinta = input.c();
                            break;
                        }
                        case 208: {
                            kiinteaHinta = input.e();
                            break;
                        }
                        case 216: {
                            kuljetusKielto = input.e();
                            break;
                        }
                        case 225: {
                            varastollaM3 = input.c();
                            break;
                        }
                        case 232: {
                            varastollaOk = input.e();
                            break;
                        }
                        case 241: {
                            ajettuM3 = input.c();
                            break;
                        }
                        case 248: {
                            ajettuOk = input.e();
                            break;
                        }
                        // Tag 256 = (32 << 3) | 0 for the boolean isDeleted. Tag 265 below = (33
                        // << 3) | 1 for the double ptlM3.
                        case 256: {
                            isDeleted = input.e();
                            break;
                        }
                        case 265: {
                            ptlM3 = input.c();
                            break;
                        }
                    }
                }
            }

            /**
             * Starts from a new, cleared instance, so fields missing from data stay null.
             */
            public static StorageAmount parseFrom(byte[] data) {
                return e_2.mergeFrom(new StorageAmount(), data);
            }

            public static StorageAmount parseFrom(a_2 input) {
                return new StorageAmount().mergeFrom(input);
            }
        }
    }
}
