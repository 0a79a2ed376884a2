package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * Container for one sync payload. Each public array is a repeated message field, and its wire
 * field number is the literal passed to writeMessage and computeMessageSize for that array.
 */
public interface SyncDataProtobuf {
    public static final class SyncData extends MessageNano {
        /**
         * Volatile so that the double-checked null test in emptyArray() never hands out a
         * reference before the array is fully published.
         */
        private static volatile SyncData[] _emptyArray;
        public Assortment[] assortments;
        public ConsignmentContractDeliveryPoint[] consignmentContractDeliveryPoints;
        public ConsignmentContractProduct[] consignmentContractProducts;
        public ConsignmentContract[] consignmentContracts;
        public Contact[] contacts;
        public DeliveryDestination[] deliveryDestinations;
        public ForwardingReceipt[] forwardingReceipts;
        public HarvestingReceipt[] harvestingReceipts;
        public KarttaselainCoreSetting[] kscoresettings;
        public LohkoResource[] lohkoResources;
        public LohkoStand[] lohkoStands;
        public Lohko[] lohkos;
        public Machine[] machines;
        public Product[] products;
        public RecordedRoute[] recordedRoutes;
        public Stand[] stands;
        public StorageAmount[] storageAmounts;
        public Storage[] storages;
        public TransportBundle[] transportBundles;
        public TransportReceipt[] transportReceipts;
        public Transportation[] transportations;
        public WorksiteGeometry[] worksiteGeometries;
        public Worksite[] worksites;

        /**
         * Returns one shared zero-length array. An empty array has no elements to change, so every
         * caller can share the same instance instead of allocating a new one.
         */
        public static SyncData[] emptyArray() {
            if (_emptyArray == null) {
                // Locks on the library's shared lazy-init lock. The second null check inside the
                // lock stops two threads that both saw null from each creating their own array.
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (_emptyArray == null) {
                        _emptyArray = new SyncData[0];
                    }
                }
            }
            return _emptyArray;
        }

        /**
         * Starts every field at an empty array rather than null, so a fresh instance serializes to
         * zero bytes of its own.
         */
        public SyncData() {
            clear();
        }

        /**
         * Resets every repeated field to its type's shared empty array and returns this so calls
         * can be chained. Assigning a new array replaces the old one; element objects are not
         * cleared or reused.
         */
        public SyncData clear() {
            kscoresettings = KarttaselainCoreSetting.emptyArray();
            assortments = Assortment.emptyArray();
            forwardingReceipts = ForwardingReceipt.emptyArray();
            harvestingReceipts = HarvestingReceipt.emptyArray();
            transportReceipts = TransportReceipt.emptyArray();
            transportBundles = TransportBundle.emptyArray();
            storageAmounts = StorageAmount.emptyArray();
            machines = Machine.emptyArray();
            lohkoResources = LohkoResource.emptyArray();
            lohkos = Lohko.emptyArray();
            storages = Storage.emptyArray();
            transportations = Transportation.emptyArray();
            worksites = Worksite.emptyArray();
            worksiteGeometries = WorksiteGeometry.emptyArray();
            stands = Stand.emptyArray();
            deliveryDestinations = DeliveryDestination.emptyArray();
            products = Product.emptyArray();
            contacts = Contact.emptyArray();
            consignmentContracts = ConsignmentContract.emptyArray();
            consignmentContractProducts = ConsignmentContractProduct.emptyArray();
            consignmentContractDeliveryPoints = ConsignmentContractDeliveryPoint.emptyArray();
            lohkoStands = LohkoStand.emptyArray();
            recordedRoutes = RecordedRoute.emptyArray();
            // -1 means the size has not been computed yet. The next size request recomputes it
            // instead of reusing a value from before the reset.
            cachedSize = -1;
            return this;
        }

        /**
         * Writes fields in ascending field-number order, and within each array in element order.
         * Each element goes out as its own length-delimited record under the same field number,
         * which is the standard protobuf encoding of a repeated message field. Changing any field
         * number makes existing serialized data decode into the wrong field.
         */
        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
            int i = 0;
            // The null test covers callers that assign null to a field directly; clear() itself
            // never stores null. An empty array writes nothing.
            if (kscoresettings != null && kscoresettings.length > 0) {
                for (KarttaselainCoreSetting setting : kscoresettings) {
                    // Null elements are skipped with no placeholder, so a reader sees fewer
                    // elements than the array holds. computeSerializedSize skips exactly the same
                    // elements, and the two methods must keep matching filters or the computed
                    // size will disagree with the bytes written.
                    if (setting != null) {
                        output.writeMessage(1, setting);
                    }
                }
            }
            if (assortments != null && assortments.length > 0) {
                for (Assortment assortment : assortments) {
                    if (assortment != null) {
                        output.writeMessage(2, assortment);
                    }
                }
            }
            if (forwardingReceipts != null && forwardingReceipts.length > 0) {
                for (ForwardingReceipt receipt : forwardingReceipts) {
                    if (receipt != null) {
                        output.writeMessage(3, receipt);
                    }
                }
            }
            if (harvestingReceipts != null && harvestingReceipts.length > 0) {
                for (HarvestingReceipt receipt : harvestingReceipts) {
                    if (receipt != null) {
                        output.writeMessage(4, receipt);
                    }
                }
            }
            if (transportReceipts != null && transportReceipts.length > 0) {
                for (TransportReceipt receipt : transportReceipts) {
                    if (receipt != null) {
                        output.writeMessage(5, receipt);
                    }
                }
            }
            if (transportBundles != null && transportBundles.length > 0) {
                for (TransportBundle bundle : transportBundles) {
                    if (bundle != null) {
                        output.writeMessage(6, bundle);
                    }
                }
            }
            if (storageAmounts != null && storageAmounts.length > 0) {
                for (StorageAmount amount : storageAmounts) {
                    if (amount != null) {
                        output.writeMessage(7, amount);
                    }
                }
            }
            if (machines != null && machines.length > 0) {
                for (Machine machine : machines) {
                    if (machine != null) {
                        output.writeMessage(8, machine);
                    }
                }
            }
            if (lohkoResources != null && lohkoResources.length > 0) {
                for (LohkoResource resource : lohkoResources) {
                    if (resource != null) {
                        output.writeMessage(9, resource);
                    }
                }
            }
            if (lohkos != null && lohkos.length > 0) {
                for (Lohko lohko : lohkos) {
                    if (lohko != null) {
                        output.writeMessage(10, lohko);
                    }
                }
            }
            if (storages != null && storages.length > 0) {
                for (Storage storage : storages) {
                    if (storage != null) {
                        output.writeMessage(11, storage);
                    }
                }
            }
            if (transportations != null && transportations.length > 0) {
                for (Transportation transportation : transportations) {
                    if (transportation != null) {
                        output.writeMessage(12, transportation);
                    }
                }
            }
            if (worksites != null && worksites.length > 0) {
                for (Worksite worksite : worksites) {
                    if (worksite != null) {
                        output.writeMessage(13, worksite);
                    }
                }
            }
            if (worksiteGeometries != null && worksiteGeometries.length > 0) {
                for (WorksiteGeometry geometry : worksiteGeometries) {
                    if (geometry != null) {
                        output.writeMessage(14, geometry);
                    }
                }
            }
            if (stands != null && stands.length > 0) {
                for (Stand stand : stands) {
                    if (stand != null) {
                        output.writeMessage(15, stand);
                    }
                }
            }
            if (deliveryDestinations != null && deliveryDestinations.length > 0) {
                for (DeliveryDestination destination : deliveryDestinations) {
                    if (destination != null) {
                        output.writeMessage(16, destination);
                    }
                }
            }
            if (products != null && products.length > 0) {
                for (Product product : products) {
                    if (product != null) {
                        output.writeMessage(17, product);
                    }
                }
            }
            if (contacts != null && contacts.length > 0) {
                for (Contact contact : contacts) {
                    if (contact != null) {
                        output.writeMessage(18, contact);
                    }
                }
            }
            if (consignmentContracts != null && consignmentContracts.length > 0) {
                for (ConsignmentContract contract : consignmentContracts) {
                    if (contract != null) {
                        output.writeMessage(19, contract);
                    }
                }
            }
            if (consignmentContractProducts != null && consignmentContractProducts.length > 0) {
                for (ConsignmentContractProduct product : consignmentContractProducts) {
                    if (product != null) {
                        output.writeMessage(20, product);
                    }
                }
            }
            if (consignmentContractDeliveryPoints != null && consignmentContractDeliveryPoints.length > 0) {
                for (ConsignmentContractDeliveryPoint point : consignmentContractDeliveryPoints) {
                    if (point != null) {
                        output.writeMessage(21, point);
                    }
                }
            }
            if (lohkoStands != null && lohkoStands.length > 0) {
                for (LohkoStand stand : lohkoStands) {
                    if (stand != null) {
                        output.writeMessage(22, stand);
                    }
                }
            }
            if (recordedRoutes != null && recordedRoutes.length > 0) {
                // Same per-element pattern as the loops above, with an index counter instead of
                // for-each. Field 23 is written last.
                while (i < recordedRoutes.length) {
                    RecordedRoute route = recordedRoutes[i];
                    if (route != null) {
                        output.writeMessage(23, route);
                    }
                    i++;
                }
            }
            // Base-class output is appended after all 23 fields.
            super.writeTo(output);
        }

        /**
         * Must mirror writeTo exactly: the same fields, the same field numbers and the same null
         * skipping. Any difference makes the size disagree with what writeTo emits.
         */
        @Override
        protected int computeSerializedSize() {
            // Starts from the base-class contribution, which matches the super.writeTo call at the
            // end of writeTo.
            int size = super.computeSerializedSize();
            int i = 0;
            if (kscoresettings != null && kscoresettings.length > 0) {
                for (KarttaselainCoreSetting setting : kscoresettings) {
                    if (setting != null) {
                        // Each element costs a tag, a varint length prefix and the message body.
                        // The tag is (field number << 3) | 2. For fields 1 to 15 that value is
                        // below 128 and takes one byte; field 15 gives 122. For fields 16 to 23 it
                        // takes two bytes; field 16 gives 130. Example: a 10-byte message under
                        // field 1 costs 1 + 1 + 10 = 12 bytes, while the same message under field
                        // 16 costs 2 + 1 + 10 = 13.
                        size += CodedOutputByteBufferNano.computeMessageSize(1, setting);
                    }
                }
            }
            if (assortments != null && assortments.length > 0) {
                for (Assortment assortment : assortments) {
                    if (assortment != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(2, assortment);
                    }
                }
            }
            if (forwardingReceipts != null && forwardingReceipts.length > 0) {
                for (ForwardingReceipt receipt : forwardingReceipts) {
                    if (receipt != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(3, receipt);
                    }
                }
            }
            if (harvestingReceipts != null && harvestingReceipts.length > 0) {
                for (HarvestingReceipt receipt : harvestingReceipts) {
                    if (receipt != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(4, receipt);
                    }
                }
            }
            if (transportReceipts != null && transportReceipts.length > 0) {
                for (TransportReceipt receipt : transportReceipts) {
                    if (receipt != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(5, receipt);
                    }
                }
            }
            if (transportBundles != null && transportBundles.length > 0) {
                for (TransportBundle bundle : transportBundles) {
                    if (bundle != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(6, bundle);
                    }
                }
            }
            if (storageAmounts != null && storageAmounts.length > 0) {
                for (StorageAmount amount : storageAmounts) {
                    if (amount != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(7, amount);
                    }
                }
            }
            if (machines != null && machines.length > 0) {
                for (Machine machine : machines) {
                    if (machine != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(8, machine);
                    }
                }
            }
            if (lohkoResources != null && lohkoResources.length > 0) {
                for (LohkoResource resource : lohkoResources) {
                    if (resource != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(9, resource);
                    }
                }
            }
            if (lohkos != null && lohkos.length > 0) {
                for (Lohko lohko : lohkos) {
                    if (lohko != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(10, lohko);
                    }
                }
            }
            if (storages != null && storages.length > 0) {
                for (Storage storage : storages) {
                    if (storage != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(11, storage);
                    }
                }
            }
            if (transportations != null && transportations.length > 0) {
                for (Transportation transportation : transportations) {
                    if (transportation != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(12, transportation);
                    }
                }
            }
            if (worksites != null && worksites.length > 0) {
                for (Worksite worksite : worksites) {
                    if (worksite != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(13, worksite);
                    }
                }
            }
            if (worksiteGeometries != null && worksiteGeometries.length > 0) {
                for (WorksiteGeometry geometry : worksiteGeometries) {
                    if (geometry != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(14, geometry);
                    }
                }
            }
            if (stands != null && stands.length > 0) {
                for (Stand stand : stands) {
                    if (stand != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(15, stand);
                    }
                }
            }
            if (deliveryDestinations != null && deliveryDestinations.length > 0) {
                for (DeliveryDestination destination : deliveryDestinations) {
                    if (destination != null) {
                        // From field 16 onward every element carries a two-byte tag, as in the
                        // worked example above.
                        size += CodedOutputByteBufferNano.computeMessageSize(16, destination);
                    }
                }
            }
            if (products != null && products.length > 0) {
                for (Product product : products) {
                    if (product != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(17, product);
                    }
                }
            }
            if (contacts != null && contacts.length > 0) {
                for (Contact contact : contacts) {
                    if (contact != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(18, contact);
                    }
                }
            }
            if (consignmentContracts != null && consignmentContracts.length > 0) {
                for (ConsignmentContract contract : consignmentContracts) {
                    if (contract != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(19, contract);
                    }
                }
            }
            if (consignmentContractProducts != null && consignmentContractProducts.length > 0) {
                for (ConsignmentContractProduct product : consignmentContractProducts) {
                    if (product != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(20, product);
                    }
                }
            }
            if (consignmentContractDeliveryPoints != null && consignmentContractDeliveryPoints.length > 0) {
                for (ConsignmentContractDeliveryPoint point : consignmentContractDeliveryPoints) {
                    if (point != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(21, point);
                    }
                }
            }
            if (lohkoStands != null && lohkoStands.length > 0) {
                for (LohkoStand stand : lohkoStands) {
                    if (stand != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(22, stand);
                    }
                }
            }
            if (recordedRoutes != null && recordedRoutes.length > 0) {
                // Uses the same index-based loop shape as the field-23 block in writeTo. The
                // counter is declared at the top of the method and is first used here.
                while (i < recordedRoutes.length) {
                    RecordedRoute route = recordedRoutes[i];
                    if (route != null) {
                        size += CodedOutputByteBufferNano.computeMessageSize(23, route);
                    }
                    i++;
                }
            }
            // The summed size is returned without storing it in cachedSize; the caller of
            // computeSerializedSize decides whether to cache it.
            return size;
        }

        @Override
        public SyncData mergeFrom(CodedInputByteBufferNano input) throws IOException {
            // Repeated fields append rather than replace. Merging two inputs into one instance
            // concatenates their lists in the order read.
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    // Protobuf never assigns field number 0, so a tag of 0 cannot belong to a
                    // field and ends the merge.
                    case 0:
                        return this;
                    // Tag 10 = (1 << 3) | 2, field 1, kscoresettings.
                    case 10: {
                        // The element after the loop is always written, so this case needs
                        // arrayLength of at least one.
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                        // Starting i at the current length is what makes this an append. For
                        // example, 3 existing settings plus 2 read gives a new array of 5, with
                        // indices 3 and 4 filled here.
                        int i = kscoresettings == null ? 0 : kscoresettings.length;
                        KarttaselainCoreSetting[] newArray = new KarttaselainCoreSetting[i + arrayLength];
                        // When the field is still null, i is 0 and the copy is skipped.
                        // System.arraycopy would throw on a null source.
                        if (i != 0) {
                            System.arraycopy(kscoresettings, 0, newArray, 0, i);
                        }
                        // The bound stops one short of the end. Each element but the last is
                        // followed by the same no-argument call that opens the outer loop. Leaving
                        // that call off the last one hands it back to the outer loop, so it is
                        // made exactly once per element.
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new KarttaselainCoreSetting();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new KarttaselainCoreSetting();
                        input.readMessage(newArray[i]);
                        // The field is replaced only after every element has been read. If reading
                        // an element throws, the field still holds its old array.
                        kscoresettings = newArray;
                        break;
                    }
                    // Tag 18 = (2 << 3) | 2, field 2. Same append pattern as field 1.
                    case 18: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 18);
                        int i = this.assortments == null ? 0 : this.assortments.length;
                        Assortment[] newArray = new Assortment[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.assortments, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Assortment();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Assortment();
                        input.readMessage(newArray[i]);
                        this.assortments = newArray;
                        break;
                    }
                    // Tag 26, field 3.
                    case 26: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 26);
                        int i = forwardingReceipts == null ? 0 : forwardingReceipts.length;
                        ForwardingReceipt[] newArray = new ForwardingReceipt[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(forwardingReceipts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ForwardingReceipt();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new ForwardingReceipt();
                        input.readMessage(newArray[i]);
                        forwardingReceipts = newArray;
                        break;
                    }
                    // Tag 34, field 4.
                    case 34: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 34);
                        int i = harvestingReceipts == null ? 0 : harvestingReceipts.length;
                        HarvestingReceipt[] newArray = new HarvestingReceipt[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(harvestingReceipts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new HarvestingReceipt();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new HarvestingReceipt();
                        input.readMessage(newArray[i]);
                        harvestingReceipts = newArray;
                        break;
                    }
                    // Tag 42, field 5.
                    case 42: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 42);
                        int i = transportReceipts == null ? 0 : transportReceipts.length;
                        TransportReceipt[] newArray = new TransportReceipt[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(transportReceipts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new TransportReceipt();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new TransportReceipt();
                        input.readMessage(newArray[i]);
                        transportReceipts = newArray;
                        break;
                    }
                    // Tag 50, field 6.
                    case 50: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 50);
                        int i = transportBundles == null ? 0 : transportBundles.length;
                        TransportBundle[] newArray = new TransportBundle[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(transportBundles, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new TransportBundle();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new TransportBundle();
                        input.readMessage(newArray[i]);
                        transportBundles = newArray;
                        break;
                    }
                    // Tag 58, field 7.
                    case 58: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 58);
                        int i = storageAmounts == null ? 0 : storageAmounts.length;
                        StorageAmount[] newArray = new StorageAmount[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(storageAmounts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new StorageAmount();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new StorageAmount();
                        input.readMessage(newArray[i]);
                        storageAmounts = newArray;
                        break;
                    }
                    // Tag 66, field 8.
                    case 66: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 66);
                        int i = this.machines == null ? 0 : this.machines.length;
                        Machine[] newArray = new Machine[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.machines, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Machine();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Machine();
                        input.readMessage(newArray[i]);
                        this.machines = newArray;
                        break;
                    }
                    // Tag 74, field 9.
                    case 74: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 74);
                        int i = lohkoResources == null ? 0 : lohkoResources.length;
                        LohkoResource[] newArray = new LohkoResource[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(lohkoResources, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new LohkoResource();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new LohkoResource();
                        input.readMessage(newArray[i]);
                        lohkoResources = newArray;
                        break;
                    }
                    // Tag 82, field 10.
                    case 82: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 82);
                        int i = this.lohkos == null ? 0 : this.lohkos.length;
                        Lohko[] newArray = new Lohko[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.lohkos, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Lohko();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Lohko();
                        input.readMessage(newArray[i]);
                        this.lohkos = newArray;
                        break;
                    }
                    // Tag 90, field 11.
                    case 90: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 90);
                        int i = this.storages == null ? 0 : this.storages.length;
                        Storage[] newArray = new Storage[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.storages, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Storage();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Storage();
                        input.readMessage(newArray[i]);
                        this.storages = newArray;
                        break;
                    }
                    // Tag 98, field 12.
                    case 98: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 98);
                        int i = this.transportations == null ? 0 : this.transportations.length;
                        Transportation[] newArray = new Transportation[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.transportations, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Transportation();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Transportation();
                        input.readMessage(newArray[i]);
                        this.transportations = newArray;
                        break;
                    }
                    // Tag 106, field 13.
                    case 106: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 106);
                        int i = this.worksites == null ? 0 : this.worksites.length;
                        Worksite[] newArray = new Worksite[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.worksites, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Worksite();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Worksite();
                        input.readMessage(newArray[i]);
                        this.worksites = newArray;
                        break;
                    }
                    // Tag 114, field 14.
                    case 114: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 114);
                        int i = worksiteGeometries == null ? 0 : worksiteGeometries.length;
                        WorksiteGeometry[] newArray = new WorksiteGeometry[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(worksiteGeometries, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new WorksiteGeometry();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new WorksiteGeometry();
                        input.readMessage(newArray[i]);
                        worksiteGeometries = newArray;
                        break;
                    }
                    // Tag 122, field 15. This is the last tag below 128, so it is the last one
                    // that fits in a single varint byte.
                    case 122: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 122);
                        int i = this.stands == null ? 0 : this.stands.length;
                        Stand[] newArray = new Stand[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.stands, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Stand();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Stand();
                        input.readMessage(newArray[i]);
                        this.stands = newArray;
                        break;
                    }
                    // Tag 130 = (16 << 3) | 2, field 16. From here on the tag is over 127 and
                    // takes two varint bytes on the wire.
                    case 130: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 130);
                        int i = deliveryDestinations == null ? 0 : deliveryDestinations.length;
                        DeliveryDestination[] newArray = new DeliveryDestination[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(deliveryDestinations, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DeliveryDestination();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new DeliveryDestination();
                        input.readMessage(newArray[i]);
                        deliveryDestinations = newArray;
                        break;
                    }
                    // Tag 138, field 17.
                    case 138: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 138);
                        int i = this.products == null ? 0 : this.products.length;
                        Product[] newArray = new Product[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.products, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Product();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Product();
                        input.readMessage(newArray[i]);
                        this.products = newArray;
                        break;
                    }
                    // Tag 146, field 18.
                    case 146: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 146);
                        int i = this.contacts == null ? 0 : this.contacts.length;
                        Contact[] newArray = new Contact[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.contacts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Contact();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new Contact();
                        input.readMessage(newArray[i]);
                        this.contacts = newArray;
                        break;
                    }
                    // Tag 154, field 19.
                    case 154: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 154);
                        int i = consignmentContracts == null ? 0 : consignmentContracts.length;
                        ConsignmentContract[] newArray = new ConsignmentContract[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(consignmentContracts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ConsignmentContract();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new ConsignmentContract();
                        input.readMessage(newArray[i]);
                        consignmentContracts = newArray;
                        break;
                    }
                    // Tag 162, field 20.
                    case 162: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 162);
                        int i = consignmentContractProducts == null ? 0 : consignmentContractProducts.length;
                        ConsignmentContractProduct[] newArray = new ConsignmentContractProduct[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(consignmentContractProducts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ConsignmentContractProduct();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new ConsignmentContractProduct();
                        input.readMessage(newArray[i]);
                        consignmentContractProducts = newArray;
                        break;
                    }
                    // Tag 170, field 21.
                    case 170: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 170);
                        int i = consignmentContractDeliveryPoints == null ? 0 : consignmentContractDeliveryPoints.length;
                        ConsignmentContractDeliveryPoint[] newArray = new ConsignmentContractDeliveryPoint[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(consignmentContractDeliveryPoints, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ConsignmentContractDeliveryPoint();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new ConsignmentContractDeliveryPoint();
                        input.readMessage(newArray[i]);
                        consignmentContractDeliveryPoints = newArray;
                        break;
                    }
                    // Tag 178, field 22.
                    case 178: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 178);
                        int i = lohkoStands == null ? 0 : lohkoStands.length;
                        LohkoStand[] newArray = new LohkoStand[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(lohkoStands, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new LohkoStand();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new LohkoStand();
                        input.readMessage(newArray[i]);
                        lohkoStands = newArray;
                        break;
                    }
                    // Tag 186 = (23 << 3) | 2, field 23, the highest field read here.
                    case 186: {
                        int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 186);
                        int i = recordedRoutes == null ? 0 : recordedRoutes.length;
                        RecordedRoute[] newArray = new RecordedRoute[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(recordedRoutes, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new RecordedRoute();
                            input.readMessage(newArray[i]);
                            input.readTag();
                        }
                        // Last one without readTag.
                        newArray[i] = new RecordedRoute();
                        input.readMessage(newArray[i]);
                        recordedRoutes = newArray;
                        break;
                    }
                    // Any tag not listed above goes to parseUnknownField. A false result ends the merge, keeping
                    // everything read so far.
                    default: {
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                    }
                }
            }
        }

        /**
         * Starts from a fresh instance, so the result holds only what data contains.
         */
        public static SyncData parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new SyncData(), data);
        }

        /**
         * Also starts from a fresh instance. To append to existing lists, call mergeFrom on that
         * instance instead.
         */
        public static SyncData parseFrom(CodedInputByteBufferNano input) throws IOException {
            return new SyncData().mergeFrom(input);
        }

        public static final class KarttaselainCoreSetting extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (key != null) {
                    output.writeString(1, key);
                }
                if (stringValue != null) {
                    output.writeString(2, stringValue);
                }
                if (intValue != null) {
                    output.writeInt32(3, intValue);
                }
                if (boolValue != null) {
                    output.writeBool(4, boolValue);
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, key);
                }
                if (stringValue != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, stringValue);
                }
                if (intValue != null) {
                    size += CodedOutputByteBufferNano.computeInt32Size(3, intValue);
                }
                if (boolValue != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(4, boolValue);
                }
                return size;
            }

            /**
             * Merges into the current object. Fields absent from the input keep their previous
             * values, and a field that appears twice keeps the last value read.
             */
            @Override
            public KarttaselainCoreSetting mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    // Case labels are protobuf wire tags, computed as (field number << 3) | wire
                    // type. For example, 10 = 1<<3 | 2 is field 1, length-delimited.
                    switch (tag) {
                        // No field has number 0, so a tag of 0 ends the loop and returns what has
                        // been read so far.
                        case 0:
                            return this;
                        case 10:
                            key = input.readString();
                            break;
                        case 18:
                            stringValue = input.readString();
                            break;
                        // 24 = 3<<3 | 0, so field 3 is a varint. If the type of intValue changes,
                        // this label must change with it.
                        case 24:
                            intValue = input.readInt32();
                            break;
                        case 32:
                            boolValue = input.readBool();
                            break;
                        default: {
                            // skip unknown fields; stop when one can't be skipped
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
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
            public static KarttaselainCoreSetting parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new KarttaselainCoreSetting(), data);
            }

            public static KarttaselainCoreSetting parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new KarttaselainCoreSetting().mergeFrom(input);
            }
        }

        /**
         * deleted (field 3) and isDeleted (field 18) are separate fields. Each is written, sized
         * and read on its own, and neither is derived from the other.
         */
        public static final class Assortment extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (pVT != null) {
                    output.writeString(5, pVT);
                }
                if (rivi != null) {
                    output.writeString(6, rivi);
                }
                if (tSop != null) {
                    output.writeString(7, tSop);
                }
                if (tKoodi != null) {
                    output.writeString(8, tKoodi);
                }
                if (ni != null) {
                    output.writeString(9, ni);
                }
                if (ptlM3 != null) {
                    output.writeDouble(10, ptlM3);
                }
                if (yks != null) {
                    output.writeString(11, yks);
                }
                if (hinta != null) {
                    output.writeDouble(12, hinta);
                }
                if (tJarj1 != null) {
                    output.writeString(13, tJarj1);
                }
                if (suunnTyopv != null) {
                    output.writeString(14, suunnTyopv);
                }
                if (hTapa != null) {
                    output.writeString(15, hTapa);
                }
                if (varasto != null) {
                    output.writeString(16, varasto);
                }
                if (jaljellaM3 != null) {
                    output.writeDouble(17, jaljellaM3);
                }
                if (isDeleted != null) {
                    output.writeBool(18, isDeleted);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, pVT);
                }
                if (rivi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, rivi);
                }
                if (tSop != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, tSop);
                }
                if (tKoodi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, tKoodi);
                }
                if (ni != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, ni);
                }
                if (ptlM3 != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(10, ptlM3);
                }
                if (yks != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, yks);
                }
                if (hinta != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(12, hinta);
                }
                if (tJarj1 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, tJarj1);
                }
                if (suunnTyopv != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, suunnTyopv);
                }
                if (hTapa != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, hTapa);
                }
                if (varasto != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, varasto);
                }
                if (jaljellaM3 != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(17, jaljellaM3);
                }
                if (isDeleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(18, isDeleted);
                }
                return size;
            }

            @Override
            public Assortment mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    // Wire type 2 is used for strings, 0 for booleans and 1 for the 64-bit
                    // doubles. Changing a field's Java type also changes its case label here.
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            id = input.readString();
                            break;
                        case 18:
                            timestamp = input.readString();
                            break;
                        case 24:
                            deleted = input.readBool();
                            break;
                        case 34:
                            syncMethod = input.readString();
                            break;
                        case 42:
                            pVT = input.readString();
                            break;
                        case 50:
                            rivi = input.readString();
                            break;
                        case 58:
                            tSop = input.readString();
                            break;
                        case 66:
                            tKoodi = input.readString();
                            break;
                        case 74:
                            ni = input.readString();
                            break;
                        // 81 = 10<<3 | 1, so field 10 is a fixed 64-bit value. The same applies to
                        // hinta: 97 = 12<<3 | 1.
                        case 81:
                            ptlM3 = input.readDouble();
                            break;
                        case 90:
                            yks = input.readString();
                            break;
                        case 97:
                            hinta = input.readDouble();
                            break;
                        case 106:
                            tJarj1 = input.readString();
                            break;
                        case 114:
                            suunnTyopv = input.readString();
                            break;
                        case 122:
                            hTapa = input.readString();
                            break;
                        // 130 = 16<<3 | 2. From field 16 upward the tag no longer fits in one
                        // varint byte and is encoded as the two bytes 0x82 0x01.
                        case 130:
                            varasto = input.readString();
                            break;
                        // 137 = 17<<3 | 1, so field 17 is a fixed 64-bit double.
                        case 137:
                            jaljellaM3 = input.readDouble();
                            break;
                        // 144 = 18<<3 | 0, so field 18 is a varint boolean.
                        case 144:
                            isDeleted = input.readBool();
                            break;
                        default: {
                            // skip unknown fields; stop when one can't be skipped
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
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
            public static Assortment parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Assortment(), data);
            }

            public static Assortment parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Assortment().mergeFrom(input);
            }
        }

        /**
         * Several field names match Assortment but have different field numbers; for example,
         * isDeleted is 17 here and 18 there. Case labels and numbers must not be copied between
         * the two classes.
         */
        public static final class ForwardingReceipt extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (forestryTransportReceiptId != null) {
                    output.writeString(5, forestryTransportReceiptId);
                }
                if (lohkoResourceId != null) {
                    output.writeString(6, lohkoResourceId);
                }
                if (pVT != null) {
                    output.writeString(7, pVT);
                }
                if (rivi != null) {
                    output.writeString(8, rivi);
                }
                if (resourceId != null) {
                    output.writeString(9, resourceId);
                }
                if (tSop != null) {
                    output.writeString(10, tSop);
                }
                if (tKoodi != null) {
                    output.writeString(11, tKoodi);
                }
                if (amount != null) {
                    output.writeDouble(12, amount);
                }
                if (amountUnit != null) {
                    output.writeString(13, amountUnit);
                }
                if (transportDistance != null) {
                    output.writeString(14, transportDistance);
                }
                if (receiptDateTime != null) {
                    output.writeString(15, receiptDateTime);
                }
                if (info != null) {
                    output.writeString(16, info);
                }
                if (isDeleted != null) {
                    output.writeBool(17, isDeleted);
                }
                if (varasto != null) {
                    output.writeString(18, varasto);
                }
                if (hTapa != null) {
                    output.writeString(19, hTapa);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                }
                if (forestryTransportReceiptId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, forestryTransportReceiptId);
                }
                if (lohkoResourceId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, lohkoResourceId);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, pVT);
                }
                if (rivi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, rivi);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, resourceId);
                }
                if (tSop != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, tSop);
                }
                if (tKoodi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, tKoodi);
                }
                if (amount != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(12, amount);
                }
                if (amountUnit != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, amountUnit);
                }
                if (transportDistance != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, transportDistance);
                }
                if (receiptDateTime != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, receiptDateTime);
                }
                if (info != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, info);
                }
                if (isDeleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(17, isDeleted);
                }
                if (varasto != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(18, varasto);
                }
                if (hTapa != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(19, hTapa);
                }
                return size;
            }

            @Override
            public ForwardingReceipt mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 10:
                            id = input.readString();
                            break;
                        case 18:
                            timestamp = input.readString();
                            break;
                        case 24:
                            deleted = input.readBool();
                            break;
                        case 34:
                            syncMethod = input.readString();
                            break;
                        case 42:
                            forestryTransportReceiptId = input.readString();
                            break;
                        case 50:
                            lohkoResourceId = input.readString();
                            break;
                        case 58:
                            pVT = input.readString();
                            break;
                        case 66:
                            rivi = input.readString();
                            break;
                        case 74:
                            resourceId = input.readString();
                            break;
                        // 82 = 10<<3 | 2. In this class field 10 is a string, whereas in
                        // Assortment field 10 is a double with tag 81.
                        case 82:
                            tSop = input.readString();
                            break;
                        case 90:
                            tKoodi = input.readString();
                            break;
                        // 97 = 12<<3 | 1, so amount is a fixed 64-bit double.
                        case 97:
                            amount = input.readDouble();
                            break;
                        case 106:
                            amountUnit = input.readString();
                            break;
                        case 114:
                            transportDistance = input.readString();
                            break;
                        case 122:
                            receiptDateTime = input.readString();
                            break;
                        case 130:
                            info = input.readString();
                            break;
                        // 136 = 17<<3 | 0, so field 17 is a varint boolean.
                        case 136:
                            isDeleted = input.readBool();
                            break;
                        // 146 = 18<<3 | 2 and 154 = 19<<3 | 2. Like every tag from field 16 on,
                        // each takes two bytes on the wire.
                        case 146:
                            varasto = input.readString();
                            break;
                        case 154:
                            hTapa = input.readString();
                            break;
                        default: {
                            // skip unknown fields; stop when one can't be skipped
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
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
            public static ForwardingReceipt parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new ForwardingReceipt(), data);
            }

            public static ForwardingReceipt parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new ForwardingReceipt().mergeFrom(input);
            }
        }

        /**
         * One harvesting receipt record for sync. Field numbers 1 to 19 are its identity on the
         * wire: renumbering or reusing one breaks reading data written under the old numbers.
         */
        public static final class HarvestingReceipt extends  MessageNano {
            private static volatile HarvestingReceipt[] _emptyArray;

            /**
             * Double-checked locking. The volatile field makes the second check and the handoff of
             * the new array visible across threads, and the lock on LAZY_INIT_LOCK keeps two threads from
             * each creating one. After the first call the same zero-length array is always
             * returned; it has no elements, so sharing it exposes nothing that can change.
             */
            public static HarvestingReceipt[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException{
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (harvestReceiptId != null) {
                    output.writeString(5, harvestReceiptId);
                }
                if (lohkoResourceId != null) {
                    output.writeString(6, lohkoResourceId);
                }
                if (pVT != null) {
                    output.writeString(7, pVT);
                }
                if (rivi != null) {
                    output.writeString(8, rivi);
                }
                if (resourceId != null) {
                    output.writeString(9, resourceId);
                }
                if (tSop != null) {
                    output.writeString(10, tSop);
                }
                if (tKoodi != null) {
                    output.writeString(11, tKoodi);
                }
                if (amount != null) {
                    output.writeDouble(12, amount);
                }
                if (amountUnit != null) {
                    output.writeString(13, amountUnit);
                }
                if (receiptDateTime != null) {
                    output.writeString(14, receiptDateTime);
                }
                if (actualHtapa != null) {
                    output.writeString(15, actualHtapa);
                }
                if (info != null) {
                    output.writeString(16, info);
                }
                if (harvestPrdId != null) {
                    output.writeString(17, harvestPrdId);
                }
                if (isDeleted != null) {
                    output.writeBool(18, isDeleted);
                }
                if (varasto != null) {
                    output.writeString(19, varasto);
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (harvestReceiptId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, harvestReceiptId);
                }
                if (lohkoResourceId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, lohkoResourceId);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, pVT);
                }
                if (rivi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, rivi);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(9, resourceId);
                }
                if (tSop != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(10, tSop);
                }
                if (tKoodi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(11, tKoodi);
                }
                if (amount != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(12, amount);
                }
                if (amountUnit != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(13, amountUnit);
                }
                if (receiptDateTime != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(14, receiptDateTime);
                }
                if (actualHtapa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(15, actualHtapa);
                }
                if (info != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(16, info);
                }
                if (harvestPrdId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(17, harvestPrdId);
                }
                if (isDeleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(18, isDeleted);
                }
                if (varasto != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(19, varasto);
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
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // Each tag packs the field number and wire type as number * 8 + type, the
                    // protobuf rule. Type 2 is length-delimited, 0 is a varint and 1 is a fixed
                    // 64-bit value, so 10 is field 1 as a string and 154 is field 19 as a string
                    // (19 * 8 + 2).
                    int tag = input.readTag();
                    switch (tag) {
                        // Field number 0 is never valid in protobuf, so a tag of 0 ends the loop
                        // and returns the message with whatever fields were read up to then.
                        case 0:
                            return this;
                        // Every tag not listed below lands here. That includes a known field
                        // number sent with a wire type other than the one matched, such as amount
                        // arriving as anything but a 64-bit value. When parseUnknownField returns false, parsing
                        // stops and the fields read so far are kept. Java lets default come before
                        // the cases; it still runs only when no case matches.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        // 24 is field 3 with wire type 0 (3 * 8 + 0).
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            harvestReceiptId = input.readString();
                            break;
                        }
                        case 50: {
                            lohkoResourceId = input.readString();
                            break;
                        }
                        case 58: {
                            pVT = input.readString();
                            break;
                        }
                        case 66: {
                            rivi = input.readString();
                            break;
                        }
                        case 74: {
                            resourceId = input.readString();
                            break;
                        }
                        case 82: {
                            tSop = input.readString();
                            break;
                        }
                        case 90: {
                            tKoodi = input.readString();
                            break;
                        }
                        // 97 is field 12 with wire type 1 (12 * 8 + 1), the fixed 64-bit form a
                        // double takes.
                        case 97: {
                            amount = input.readDouble();
                            break;
                        }
                        case 106: {
                            amountUnit = input.readString();
                            break;
                        }
                        case 114: {
                            receiptDateTime = input.readString();
                            break;
                        }
                        case 122: {
                            actualHtapa = input.readString();
                            break;
                        }
                        // From field 16 on, the tag no longer fits in seven bits: 130 is 16 * 8 +
                        // 2, which takes two bytes as a varint.
                        case 130: {
                            info = input.readString();
                            break;
                        }
                        case 138: {
                            harvestPrdId = input.readString();
                            break;
                        }
                        // 144 is field 18 with wire type 0 (18 * 8).
                        case 144: {
                            isDeleted = input.readBool();
                            break;
                        }
                        case 154: {
                            varasto = input.readString();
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
                    byte[] data) throws IOException
            {
                return  MessageNano
                        .mergeFrom(new HarvestingReceipt(), data);
            }

            /**
             * Builds a new instance and reads from input until a tag of 0 or until the default
             * branch stops parsing.
             */
            public static HarvestingReceipt parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new HarvestingReceipt()
                        .mergeFrom(input);
            }
        }

        /**
         * One transport bundle record for sync, fields 1 to 12. Numbers 1 to 4 hold id, timestamp,
         * deleted and syncMethod, as in the other records here; from 5 on, each number means a
         * different field in each class.
         */
        public static final class TransportBundle extends  MessageNano {
            private static volatile TransportBundle[] _emptyArray;

            /**
             * Same lazily created, shared zero-length array as HarvestingReceipt.emptyArray,
             * guarded by the same lock.
             */
            public static TransportBundle[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException{
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (transportBundleId != null) {
                    output.writeString(5, transportBundleId);
                }
                if (transportReceiptId != null) {
                    output.writeString(6, transportReceiptId);
                }
                if (bundlePosition != null) {
                    output.writeString(7, bundlePosition);
                }
                if (bundleNumber != null) {
                    output.writeString(8, bundleNumber);
                }
                if (isDeleted != null) {
                    output.writeBool(9, isDeleted);
                }
                if (amount != null) {
                    output.writeDouble(10, amount);
                }
                if (amountUnit != null) {
                    output.writeString(11, amountUnit);
                }
                if (weigthInTons != null) {
                    output.writeDouble(12, weigthInTons);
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (transportBundleId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, transportBundleId);
                }
                if (transportReceiptId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, transportReceiptId);
                }
                if (bundlePosition != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, bundlePosition);
                }
                if (bundleNumber != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, bundleNumber);
                }
                if (isDeleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(9, isDeleted);
                }
                if (amount != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(10, amount);
                }
                if (amountUnit != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(11, amountUnit);
                }
                if (weigthInTons != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(12, weigthInTons);
                }
                return size;
            }

            /**
             * Same merge rules as HarvestingReceipt.mergeFrom: nothing is cleared first, a
             * repeated field keeps its last value, and tags not matched here go to default.
             */
            @Override
            public TransportBundle mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // Tags follow number * 8 + wire type as in HarvestingReceipt, but each class
                    // has its own table, so the same tag can mean different fields: 97 is amount
                    // in HarvestingReceipt and weigthInTons here.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            transportBundleId = input.readString();
                            break;
                        }
                        case 50: {
                            transportReceiptId = input.readString();
                            break;
                        }
                        case 58: {
                            bundlePosition = input.readString();
                            break;
                        }
                        case 66: {
                            bundleNumber = input.readString();
                            break;
                        }
                        // 72 is field 9 with wire type 0 (9 * 8).
                        case 72: {
                            isDeleted = input.readBool();
                            break;
                        }
                        // 81 is field 10 with wire type 1 (10 * 8 + 1), the fixed 64-bit form of a
                        // double.
                        case 81: {
                            amount = input.readDouble();
                            break;
                        }
                        case 90: {
                            amountUnit = input.readString();
                            break;
                        }
                        // 97 is field 12 with wire type 1 (12 * 8 + 1).
                        case 97: {
                            weigthInTons = input.readDouble();
                            break;
                        }
                    }
                }
            }

            /**
             * A new instance is filled, so unset fields stay null.
             */
            public static TransportBundle parseFrom(
                    byte[] data) throws IOException
            {
                return  MessageNano
                        .mergeFrom(new TransportBundle(), data);
            }

            /**
             * Reads into a new instance until a tag of 0 or until default stops parsing.
             */
            public static TransportBundle parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new TransportBundle()
                        .mergeFrom(input);
            }
        }

        /**
         * One transport receipt record for sync, fields 1 to 29, the largest of the three. The
         * same numbering rules apply.
         */
        public static final class TransportReceipt extends  MessageNano {
            private static volatile TransportReceipt[] _emptyArray;

            /**
             * Same double-checked creation of one shared zero-length array.
             */
            public static TransportReceipt[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException{
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (transportReceiptId != null) {
                    output.writeString(5, transportReceiptId);
                }
                if (kuljetusEraId != null) {
                    output.writeString(6, kuljetusEraId);
                }
                if (pVT != null) {
                    output.writeString(7, pVT);
                }
                if (rivi != null) {
                    output.writeString(8, rivi);
                }
                if (resourceId != null) {
                    output.writeString(9, resourceId);
                }
                if (tSop != null) {
                    output.writeString(10, tSop);
                }
                if (tKoodi != null) {
                    output.writeString(11, tKoodi);
                }
                if (departureStorage != null) {
                    output.writeString(12, departureStorage);
                }
                if (amount != null) {
                    output.writeDouble(13, amount);
                }
                if (amountUnit != null) {
                    output.writeString(14, amountUnit);
                }
                if (weightInTons != null) {
                    output.writeDouble(15, weightInTons);
                }
                if (receiptDateTime != null) {
                    output.writeString(16, receiptDateTime);
                }
                if (originalToimPiste != null) {
                    output.writeString(17, originalToimPiste);
                }
                if (actualToimPiste != null) {
                    output.writeString(18, actualToimPiste);
                }
                if (mePa != null) {
                    output.writeString(19, mePa);
                }
                if (kilometres != null) {
                    output.writeString(20, kilometres);
                }
                if (price != null) {
                    output.writeDouble(21, price);
                }
                if (unitNumber != null) {
                    output.writeString(22, unitNumber);
                }
                if (vatNro != null) {
                    output.writeString(23, vatNro);
                }
                if (info != null) {
                    output.writeString(24, info);
                }
                if (isDeleted != null) {
                    output.writeBool(25, isDeleted);
                }
                if (factoryAmount != null) {
                    output.writeDouble(26, factoryAmount);
                }
                if (hTapa != null) {
                    output.writeString(27, hTapa);
                }
                if (loadId != null) {
                    output.writeString(28, loadId);
                }
                if (loadNumber != null) {
                    output.writeString(29, loadNumber);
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (transportReceiptId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, transportReceiptId);
                }
                if (kuljetusEraId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, kuljetusEraId);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, pVT);
                }
                if (rivi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, rivi);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(9, resourceId);
                }
                if (tSop != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(10, tSop);
                }
                if (tKoodi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(11, tKoodi);
                }
                if (departureStorage != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(12, departureStorage);
                }
                if (amount != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(13, amount);
                }
                if (amountUnit != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(14, amountUnit);
                }
                if (weightInTons != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(15, weightInTons);
                }
                if (receiptDateTime != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(16, receiptDateTime);
                }
                if (originalToimPiste != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(17, originalToimPiste);
                }
                if (actualToimPiste != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(18, actualToimPiste);
                }
                if (mePa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(19, mePa);
                }
                if (kilometres != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(20, kilometres);
                }
                if (price != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(21, price);
                }
                if (unitNumber != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(22, unitNumber);
                }
                if (vatNro != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(23, vatNro);
                }
                if (info != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(24, info);
                }
                if (isDeleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(25, isDeleted);
                }
                if (factoryAmount != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(26, factoryAmount);
                }
                if (hTapa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(27, hTapa);
                }
                if (loadId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(28, loadId);
                }
                if (loadNumber != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(29, loadNumber);
                }
                return size;
            }

            /**
             * Same merge rules as the other records: nothing is cleared first, the last occurrence
             * of a field wins, and unmatched tags go to default.
             */
            @Override
            public TransportReceipt mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // Tags are number * 8 + wire type. 98 is field 12 as a string (12 * 8 + 2),
                    // while 105 is field 13 as a double (13 * 8 + 1).
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            transportReceiptId = input.readString();
                            break;
                        }
                        case 50: {
                            kuljetusEraId = input.readString();
                            break;
                        }
                        case 58: {
                            pVT = input.readString();
                            break;
                        }
                        case 66: {
                            rivi = input.readString();
                            break;
                        }
                        case 74: {
                            resourceId = input.readString();
                            break;
                        }
                        case 82: {
                            tSop = input.readString();
                            break;
                        }
                        case 90: {
                            tKoodi = input.readString();
                            break;
                        }
                        case 98: {
                            departureStorage = input.readString();
                            break;
                        }
                        // 105 is field 13 with wire type 1 (13 * 8 + 1).
                        case 105: {
                            amount = input.readDouble();
                            break;
                        }
                        case 114: {
                            amountUnit = input.readString();
                            break;
                        }
                        // 121 is field 15 with wire type 1 (15 * 8 + 1).
                        case 121: {
                            weightInTons = input.readDouble();
                            break;
                        }
                        // 130 is field 16 as a string (16 * 8 + 2). From here on every tag takes
                        // two varint bytes.
                        case 130: {
                            receiptDateTime = input.readString();
                            break;
                        }
                        case 138: {
                            originalToimPiste = input.readString();
                            break;
                        }
                        case 146: {
                            actualToimPiste = input.readString();
                            break;
                        }
                        case 154: {
                            mePa = input.readString();
                            break;
                        }
                        // kilometres is declared as a string, so its tag 162 (20 * 8 + 2) is
                        // length-delimited. A sender that writes field 20 with a numeric wire type
                        // does not match this case and goes to default.
                        case 162: {
                            kilometres = input.readString();
                            break;
                        }
                        // 169 is field 21 with wire type 1 (21 * 8 + 1), read as a double into
                        // price.
                        case 169: {
                            price = input.readDouble();
                            break;
                        }
                        case 178: {
                            unitNumber = input.readString();
                            break;
                        }
                        case 186: {
                            vatNro = input.readString();
                            break;
                        }
                        case 194: {
                            info = input.readString();
                            break;
                        }
                        // 200 is field 25 with wire type 0 (25 * 8).
                        case 200: {
                            isDeleted = input.readBool();
                            break;
                        }
                        // 209 is field 26 with wire type 1 (26 * 8 + 1).
                        case 209: {
                            factoryAmount = input.readDouble();
                            break;
                        }
                        case 218: {
                            hTapa = input.readString();
                            break;
                        }
                        case 226: {
                            loadId = input.readString();
                            break;
                        }
                        // 234 is field 29 as a string (29 * 8 + 2), the highest tag this class
                        // reads.
                        case 234: {
                            loadNumber = input.readString();
                            break;
                        }
                    }
                }
            }

            /**
             * A new instance is filled, so fields missing from data stay null.
             */
            public static TransportReceipt parseFrom(
                    byte[] data) throws IOException
            {
                return  MessageNano
                        .mergeFrom(new TransportReceipt(), data);
            }

            /**
             * Reads into a new instance until a tag of 0 or until default stops parsing.
             */
            public static TransportReceipt parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new TransportReceipt()
                        .mergeFrom(input);
            }
        }

        /**
         * One machine record. Fields 1 to 4 (id, timestamp, deleted, syncMethod) use the same
         * numbers and types as in StorageAmount. Fields 5 to 19 are all strings.
         */
        public static final class Machine extends MessageNano {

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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                // A null field is left out of the output entirely. Fields are written in ascending
                // field-number order, 1 to 19. These numbers must stay in step with
                // computeSerializedSize and the tags in mergeFrom.
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (machineId != null) {
                    output.writeString(5, machineId);
                }
                if (resourceId != null) {
                    output.writeString(6, resourceId);
                }
                if (machineType != null) {
                    output.writeString(7, machineType);
                }
                if (manufacturer != null) {
                    output.writeString(8, manufacturer);
                }
                if (registrationNumber != null) {
                    output.writeString(9, registrationNumber);
                }
                if (weightCategory != null) {
                    output.writeString(10, weightCategory);
                }
                if (carryingCapacityCategory != null) {
                    output.writeString(11, carryingCapacityCategory);
                }
                if (machineCapacity != null) {
                    output.writeString(12, machineCapacity);
                }
                if (capacityUnit != null) {
                    output.writeString(13, capacityUnit);
                }
                if (defaultWorkCode != null) {
                    output.writeString(14, defaultWorkCode);
                }
                if (brand != null) {
                    output.writeString(15, brand);
                }
                if (brandMark != null) {
                    output.writeString(16, brandMark);
                }
                if (vehicleIdNumber != null) {
                    output.writeString(17, vehicleIdNumber);
                }
                if (personName != null) {
                    output.writeString(18, personName);
                }
                if (additionalInfo != null) {
                    output.writeString(19, additionalInfo);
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (machineId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, machineId);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, resourceId);
                }
                if (machineType != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, machineType);
                }
                if (manufacturer != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, manufacturer);
                }
                if (registrationNumber != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(9, registrationNumber);
                }
                if (weightCategory != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(10, weightCategory);
                }
                if (carryingCapacityCategory != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(11, carryingCapacityCategory);
                }
                if (machineCapacity != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(12, machineCapacity);
                }
                if (capacityUnit != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(13, capacityUnit);
                }
                if (defaultWorkCode != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(14, defaultWorkCode);
                }
                if (brand != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(15, brand);
                }
                if (brandMark != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(16, brandMark);
                }
                if (vehicleIdNumber != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(17, vehicleIdNumber);
                }
                if (personName != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(18, personName);
                }
                if (additionalInfo != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(19, additionalInfo);
                }
                return size;
            }

            /**
             * Reading assigns fields and never resets them first. A field missing from the input
             * keeps its current value. If a tag appears twice, the later value replaces the
             * earlier one.
             */
            @Override
            public Machine mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    // The case labels are full wire tags, not field numbers: each tag is (field
                    // number << 3) | wire type, with wire type 2 for strings and 0 for booleans. A
                    // field's number and Java type in writeTo must therefore match its case here,
                    // or the value is not recognised when read back.
                    switch (tag) {
                        // No field has number 0, so tag 0 can never name a field. It ends the loop
                        // and returns the message with whatever was read so far.
                        case 0:
                            return this;
                        // Tags with no case, such as fields unknown to this class, go to parseUnknownField. When
                        // it returns false, parsing stops and the fields already set are kept.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Tag 10 = (1 << 3) | 2, field 1 (id) as a length-delimited string. Tag 18
                        // below is field 2 the same way.
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        // Tag 24 = (3 << 3) | 0, field 3 read as a varint boolean. Changing this
                        // field to a string would move it to tag 26.
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            machineId = input.readString();
                            break;
                        }
                        case 50: {
                            resourceId = input.readString();
                            break;
                        }
                        case 58: {
                            machineType = input.readString();
                            break;
                        }
                        case 66: {
                            manufacturer = input.readString();
                            break;
                        }
                        case 74: {
                            registrationNumber = input.readString();
                            break;
                        }
                        case 82: {
                            weightCategory = input.readString();
                            break;
                        }
                        case 90: {
                            carryingCapacityCategory = input.readString();
                            break;
                        }
                        case 98: {
                            machineCapacity = input.readString();
                            break;
                        }
                        case 106: {
                            capacityUnit = input.readString();
                            break;
                        }
                        case 114: {
                            defaultWorkCode = input.readString();
                            break;
                        }
                        case 122: {
                            brand = input.readString();
                            break;
                        }
                        // Tag 130 = (16 << 3) | 2. From field 16 on, the tag no longer fits in one
                        // varint byte and takes two, so each of these fields costs one more byte.
                        case 130: {
                            brandMark = input.readString();
                            break;
                        }
                        case 138: {
                            vehicleIdNumber = input.readString();
                            break;
                        }
                        case 146: {
                            personName = input.readString();
                            break;
                        }
                        case 154: {
                            additionalInfo = input.readString();
                            break;
                        }
                    }
                }
            }

            /**
             * Parsing always starts from a new, cleared instance, so every field not present in
             * data stays null.
             */
            public static Machine parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Machine(), data);
            }

            /**
             * Same as the byte-array form: a new instance is merged from input, so earlier state
             * can never leak into the result.
             */
            public static Machine parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Machine().mergeFrom(input);
            }
        }

        /**
         * One storage amount record with fields 1 to 33. Fields 1 to 4 match Machine. The rest mix
         * strings, booleans and doubles, so tags in mergeFrom are not evenly spaced.
         */
        public static final class StorageAmount extends MessageNano {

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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (pVT != null) {
                    output.writeString(5, pVT);
                }
                if (rivi != null) {
                    output.writeString(6, rivi);
                }
                if (tSop != null) {
                    output.writeString(7, tSop);
                }
                if (tKoodi != null) {
                    output.writeString(8, tKoodi);
                }
                if (varasto != null) {
                    output.writeString(9, varasto);
                }
                if (korM3 != null) {
                    // The explicit unboxing cannot throw here, because the null check just above
                    // has already ruled out null.
                    output.writeDouble(10, korM3.doubleValue());
                }
                if (korOk != null) {
                    output.writeBool(11, korOk);
                }
                if (yks != null) {
                    output.writeString(12, yks);
                }
                if (luovOk != null) {
                    output.writeBool(13, luovOk);
                }
                if (lPiste != null) {
                    output.writeString(14, lPiste);
                }
                if (tJarj1 != null) {
                    output.writeString(15, tJarj1);
                }
                if (haketapv != null) {
                    output.writeString(16, haketapv);
                }
                if (haketaViimpv != null) {
                    output.writeString(17, haketaViimpv);
                }
                if (kasat != null) {
                    output.writeString(18, kasat);
                }
                if (peitto != null) {
                    output.writeString(19, peitto);
                }
                if (tuoteLaatu != null) {
                    output.writeString(20, tuoteLaatu);
                }
                if (hTapa != null) {
                    output.writeString(21, hTapa);
                }
                if (vapautaKuljetukseen != null) {
                    output.writeBool(22, vapautaKuljetukseen);
                }
                if (storageDryingClass != null) {
                    output.writeString(23, storageDryingClass);
                }
                if (harvestingDate != null) {
                    output.writeString(24, harvestingDate);
                }
                if (hinta != null) {
                    output.writeDouble(25, hinta.doubleValue());
                }
                if (kiinteaHinta != null) {
                    output.writeBool(26, kiinteaHinta);
                }
                if (kuljetusKielto != null) {
                    output.writeBool(27, kuljetusKielto);
                }
                if (varastollaM3 != null) {
                    output.writeDouble(28, varastollaM3.doubleValue());
                }
                if (varastollaOk != null) {
                    output.writeBool(29, varastollaOk);
                }
                if (ajettuM3 != null) {
                    output.writeDouble(30, ajettuM3.doubleValue());
                }
                if (ajettuOk != null) {
                    output.writeBool(31, ajettuOk);
                }
                if (isDeleted != null) {
                    output.writeBool(32, isDeleted);
                }
                if (ptlM3 != null) {
                    output.writeDouble(33, ptlM3.doubleValue());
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, pVT);
                }
                if (rivi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, rivi);
                }
                if (tSop != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, tSop);
                }
                if (tKoodi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, tKoodi);
                }
                if (varasto != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(9, varasto);
                }
                if (korM3 != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(10, korM3);
                }
                if (korOk != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(11, korOk);
                }
                if (yks != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(12, yks);
                }
                if (luovOk != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(13, luovOk);
                }
                if (lPiste != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(14, lPiste);
                }
                if (tJarj1 != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(15, tJarj1);
                }
                if (haketapv != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(16, haketapv);
                }
                if (haketaViimpv != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(17, haketaViimpv);
                }
                if (kasat != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(18, kasat);
                }
                if (peitto != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(19, peitto);
                }
                if (tuoteLaatu != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(20, tuoteLaatu);
                }
                if (hTapa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(21, hTapa);
                }
                if (vapautaKuljetukseen != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(22, vapautaKuljetukseen);
                }
                if (storageDryingClass != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(23, storageDryingClass);
                }
                if (harvestingDate != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(24, harvestingDate);
                }
                if (hinta != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(25, hinta);
                }
                if (kiinteaHinta != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(26, kiinteaHinta);
                }
                if (kuljetusKielto != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(27, kuljetusKielto);
                }
                if (varastollaM3 != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(28, varastollaM3);
                }
                if (varastollaOk != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(29, varastollaOk);
                }
                if (ajettuM3 != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(30, ajettuM3);
                }
                if (ajettuOk != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(31, ajettuOk);
                }
                if (isDeleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(32, isDeleted);
                }
                if (ptlM3 != null) {
                    size += CodedOutputByteBufferNano
                            .computeDoubleSize(33, ptlM3);
                }
                return size;
            }

            /**
             * Same merge rules as Machine.mergeFrom: absent fields are left untouched, and a
             * repeated tag keeps its last value. Booleans use input.readBool() and doubles use input.readDouble(),
             * matching their wire types.
             */
            @Override
            public StorageAmount mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            pVT = input.readString();
                            break;
                        }
                        case 50: {
                            rivi = input.readString();
                            break;
                        }
                        case 58: {
                            tSop = input.readString();
                            break;
                        }
                        case 66: {
                            tKoodi = input.readString();
                            break;
                        }
                        case 74: {
                            varasto = input.readString();
                            break;
                        }
                        // Tag 81 = (10 << 3) | 1. The doubles use wire type 1, a fixed 64-bit
                        // value, so their tags are odd. This one is 81, not the 82 a string in
                        // field 10 would use.
                        case 81: {
                            korM3 = input.readDouble();
                            break;
                        }
                        case 88: {
                            korOk = input.readBool();
                            break;
                        }
                        case 98: {
                            yks = input.readString();
                            break;
                        }
                        case 104: {
                            luovOk = input.readBool();
                            break;
                        }
                        case 114: {
                            lPiste = input.readString();
                            break;
                        }
                        case 122: {
                            tJarj1 = input.readString();
                            break;
                        }
                        case 130: {
                            haketapv = input.readString();
                            break;
                        }
                        case 138: {
                            haketaViimpv = input.readString();
                            break;
                        }
                        case 146: {
                            kasat = input.readString();
                            break;
                        }
                        case 154: {
                            peitto = input.readString();
                            break;
                        }
                        case 162: {
                            tuoteLaatu = input.readString();
                            break;
                        }
                        case 170: {
                            hTapa = input.readString();
                            break;
                        }
                        case 176: {
                            vapautaKuljetukseen = input.readBool();
                            break;
                        }
                        case 186: {
                            storageDryingClass = input.readString();
                            break;
                        }
                        case 194: {
                            harvestingDate = input.readString();
                            break;
                        }
                        case 201: {
                            hinta = input.readDouble();
                            break;
                        }
                        case 208: {
                            kiinteaHinta = input.readBool();
                            break;
                        }
                        case 216: {
                            kuljetusKielto = input.readBool();
                            break;
                        }
                        case 225: {
                            varastollaM3 = input.readDouble();
                            break;
                        }
                        case 232: {
                            varastollaOk = input.readBool();
                            break;
                        }
                        case 241: {
                            ajettuM3 = input.readDouble();
                            break;
                        }
                        case 248: {
                            ajettuOk = input.readBool();
                            break;
                        }
                        // Tag 256 = (32 << 3) | 0 for the boolean isDeleted. Tag 265 below = (33
                        // << 3) | 1 for the double ptlM3.
                        case 256: {
                            isDeleted = input.readBool();
                            break;
                        }
                        case 265: {
                            ptlM3 = input.readDouble();
                            break;
                        }
                    }
                }
            }

            /**
             * Starts from a new, cleared instance, so fields missing from data stay null.
             */
            public static StorageAmount parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new StorageAmount(), data);
            }

            public static StorageAmount parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new StorageAmount().mergeFrom(input);
            }
        }

        /**
         * One Lohko record with 48 optional fields, numbered 1 to 48 in declaration order. Every
         * field is a nullable object, so null means "not set": such a field is never written and
         * never counted in the size.
         */
        public static final class Lohko extends
                MessageNano {

            private static volatile Lohko[] _emptyArray;

            /**
             * Returns one shared zero-length array, built lazily the first time it is asked for.
             */
            public static Lohko[] emptyArray() {
                // The first check runs without the lock, so calls after the array exists do not
                // synchronize.
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                // Only null is skipped. An empty string is still written, with a key and a zero
                // length.
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                // The Boolean is boxed so that "not set" differs from false. False is written, and
                // only null is left out.
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (pVT != null) {
                    output.writeString(5, pVT);
                }
                if (hankeTun != null) {
                    output.writeString(6, hankeTun);
                }
                if (korjLohko != null) {
                    output.writeString(7, korjLohko);
                }
                if (vaNum != null) {
                    output.writeString(8, vaNum);
                }
                if (pvm != null) {
                    output.writeString(9, pvm);
                }
                if (asTun != null) {
                    output.writeString(10, asTun);
                }
                if (myyNimi1 != null) {
                    output.writeString(11, myyNimi1);
                }
                if (myyNim2 != null) {
                    output.writeString(12, myyNim2);
                }
                if (los != null) {
                    output.writeString(13, los);
                }
                if (pno != null) {
                    output.writeString(14, pno);
                }
                if (ptp != null) {
                    output.writeString(15, ptp);
                }
                // From field 16 on, the protobuf key is above 127 and takes two bytes instead of
                // one. For example, field 16 as a string has key 16<<3|2 = 130.
                if (maa != null) {
                    output.writeString(16, maa);
                }
                if (omNum != null) {
                    output.writeString(17, omNum);
                }
                if (kaupTapa != null) {
                    output.writeString(18, kaupTapa);
                }
                if (huom != null) {
                    output.writeString(19, huom);
                }
                if (korjPv != null) {
                    output.writeString(20, korjPv);
                }
                if (korjKesto != null) {
                    output.writeString(21, korjKesto);
                }
                if (korjSuor != null) {
                    output.writeString(22, korjSuor);
                }
                if (korjOk != null) {
                    output.writeBool(23, korjOk);
                }
                if (lahikPv != null) {
                    output.writeString(24, lahikPv);
                }
                if (lahikKesto != null) {
                    output.writeString(25, lahikKesto);
                }
                if (lahiKSuor != null) {
                    output.writeString(26, lahiKSuor);
                }
                if (lahikOk != null) {
                    output.writeBool(27, lahikOk);
                }
                if (pValmis != null) {
                    output.writeBool(28, pValmis);
                }
                if (tilaNimi != null) {
                    output.writeString(29, tilaNimi);
                }
                if (kunta != null) {
                    output.writeString(30, kunta);
                }
                if (kyla != null) {
                    output.writeString(31, kyla);
                }
                if (talo != null) {
                    output.writeString(32, talo);
                }
                if (tila != null) {
                    output.writeString(33, tila);
                }
                if (mala != null) {
                    output.writeString(34, mala);
                }
                if (korjKelp != null) {
                    output.writeString(35, korjKelp);
                }
                if (tmKuvaus != null) {
                    output.writeString(36, tmKuvaus);
                }
                if (uusiTMaa != null) {
                    output.writeBool(37, uusiTMaa);
                }
                if (mKIlmPvm != null) {
                    output.writeString(38, mKIlmPvm);
                }
                if (hOikeusPvm != null) {
                    output.writeString(39, hOikeusPvm);
                }
                if (ennakRaiv != null) {
                    output.writeBool(40, ennakRaiv);
                }
                if (metsanOmistajaInfo != null) {
                    output.writeString(41, metsanOmistajaInfo);
                }
                if (hakkuukoneInfo != null) {
                    output.writeString(42, hakkuukoneInfo);
                }
                if (ajokoneInfo != null) {
                    output.writeString(43, ajokoneInfo);
                }
                if (kaukokuljHaketusInfo != null) {
                    output.writeString(44, kaukokuljHaketusInfo);
                }
                if (kLohkontila != null) {
                    output.writeString(45, kLohkontila);
                }
                if (hakkuutapa != null) {
                    output.writeString(46, hakkuutapa);
                }
                if (kuljetusKielto != null) {
                    output.writeBool(47, kuljetusKielto);
                }
                if (puh != null) {
                    output.writeString(48, puh);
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, pVT);
                }
                if (hankeTun != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, hankeTun);
                }
                if (korjLohko != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, korjLohko);
                }
                if (vaNum != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, vaNum);
                }
                if (pvm != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(9, pvm);
                }
                if (asTun != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(10, asTun);
                }
                if (myyNimi1 != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(11, myyNimi1);
                }
                if (myyNim2 != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(12, myyNim2);
                }
                if (los != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(13, los);
                }
                if (pno != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(14, pno);
                }
                if (ptp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(15, ptp);
                }
                // Field 16 counts a two-byte key, while fields 1 to 15 count one byte. The
                // boundary is 15<<3|2 = 122 versus 16<<3|2 = 130.
                if (maa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(16, maa);
                }
                if (omNum != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(17, omNum);
                }
                if (kaupTapa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(18, kaupTapa);
                }
                if (huom != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(19, huom);
                }
                if (korjPv != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(20, korjPv);
                }
                if (korjKesto != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(21, korjKesto);
                }
                if (korjSuor != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(22, korjSuor);
                }
                if (korjOk != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(23, korjOk);
                }
                if (lahikPv != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(24, lahikPv);
                }
                if (lahikKesto != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(25, lahikKesto);
                }
                if (lahiKSuor != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(26, lahiKSuor);
                }
                if (lahikOk != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(27, lahikOk);
                }
                if (pValmis != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(28, pValmis);
                }
                if (tilaNimi != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(29, tilaNimi);
                }
                if (kunta != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(30, kunta);
                }
                if (kyla != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(31, kyla);
                }
                if (talo != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(32, talo);
                }
                if (tila != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(33, tila);
                }
                if (mala != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(34, mala);
                }
                if (korjKelp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(35, korjKelp);
                }
                if (tmKuvaus != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(36, tmKuvaus);
                }
                if (uusiTMaa != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(37, uusiTMaa);
                }
                if (mKIlmPvm != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(38, mKIlmPvm);
                }
                if (hOikeusPvm != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(39, hOikeusPvm);
                }
                if (ennakRaiv != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(40, ennakRaiv);
                }
                if (metsanOmistajaInfo != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(41, metsanOmistajaInfo);
                }
                if (hakkuukoneInfo != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(42, hakkuukoneInfo);
                }
                if (ajokoneInfo != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(43, ajokoneInfo);
                }
                if (kaukokuljHaketusInfo != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(44, kaukokuljHaketusInfo);
                }
                if (kLohkontila != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(45, kLohkontila);
                }
                if (hakkuutapa != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(46, hakkuutapa);
                }
                if (kuljetusKielto != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(47, kuljetusKielto);
                }
                if (puh != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(48, puh);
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
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // Each case label is a protobuf key, (field number << 3) | wire type. Wire
                    // type 2 is used for the string fields and 0 for the Boolean fields.
                    int tag = input.readTag();
                    switch (tag) {
                        // Zero is not a valid protobuf key, since no field has number 0, so it
                        // ends the loop and returns the object as filled so far.
                        case 0:
                            return this;
                        // The position of default among the cases does not matter in a Java
                        // switch. It is taken only for keys that no case below lists, including a
                        // known field number arriving with a different wire type. When parseUnknownField returns
                        // false, parsing stops and keeps what has been read.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // 1<<3|2 = 10: field 1 (id), wire type 2.
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        // 3<<3|0 = 24: field 3 (deleted), wire type 0, matching its Boolean type.
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            pVT = input.readString();
                            break;
                        }
                        case 50: {
                            hankeTun = input.readString();
                            break;
                        }
                        case 58: {
                            korjLohko = input.readString();
                            break;
                        }
                        case 66: {
                            vaNum = input.readString();
                            break;
                        }
                        case 74: {
                            pvm = input.readString();
                            break;
                        }
                        case 82: {
                            asTun = input.readString();
                            break;
                        }
                        case 90: {
                            myyNimi1 = input.readString();
                            break;
                        }
                        case 98: {
                            myyNim2 = input.readString();
                            break;
                        }
                        case 106: {
                            los = input.readString();
                            break;
                        }
                        case 114: {
                            pno = input.readString();
                            break;
                        }
                        case 122: {
                            ptp = input.readString();
                            break;
                        }
                        // 16<<3|2 = 130. This is the first key that needs two bytes on the wire.
                        case 130: {
                            maa = input.readString();
                            break;
                        }
                        case 138: {
                            omNum = input.readString();
                            break;
                        }
                        case 146: {
                            kaupTapa = input.readString();
                            break;
                        }
                        case 154: {
                            huom = input.readString();
                            break;
                        }
                        case 162: {
                            korjPv = input.readString();
                            break;
                        }
                        case 170: {
                            korjKesto = input.readString();
                            break;
                        }
                        case 178: {
                            korjSuor = input.readString();
                            break;
                        }
                        case 184: {
                            korjOk = input.readBool();
                            break;
                        }
                        case 194: {
                            lahikPv = input.readString();
                            break;
                        }
                        case 202: {
                            lahikKesto = input.readString();
                            break;
                        }
                        case 210: {
                            lahiKSuor = input.readString();
                            break;
                        }
                        case 216: {
                            lahikOk = input.readBool();
                            break;
                        }
                        case 224: {
                            pValmis = input.readBool();
                            break;
                        }
                        case 234: {
                            tilaNimi = input.readString();
                            break;
                        }
                        case 242: {
                            kunta = input.readString();
                            break;
                        }
                        case 250: {
                            kyla = input.readString();
                            break;
                        }
                        case 258: {
                            talo = input.readString();
                            break;
                        }
                        case 266: {
                            tila = input.readString();
                            break;
                        }
                        case 274: {
                            mala = input.readString();
                            break;
                        }
                        case 282: {
                            korjKelp = input.readString();
                            break;
                        }
                        case 290: {
                            tmKuvaus = input.readString();
                            break;
                        }
                        case 296: {
                            uusiTMaa = input.readBool();
                            break;
                        }
                        case 306: {
                            mKIlmPvm = input.readString();
                            break;
                        }
                        case 314: {
                            hOikeusPvm = input.readString();
                            break;
                        }
                        case 320: {
                            ennakRaiv = input.readBool();
                            break;
                        }
                        case 330: {
                            metsanOmistajaInfo = input.readString();
                            break;
                        }
                        case 338: {
                            hakkuukoneInfo = input.readString();
                            break;
                        }
                        case 346: {
                            ajokoneInfo = input.readString();
                            break;
                        }
                        case 354: {
                            kaukokuljHaketusInfo = input.readString();
                            break;
                        }
                        case 362: {
                            kLohkontila = input.readString();
                            break;
                        }
                        case 370: {
                            hakkuutapa = input.readString();
                            break;
                        }
                        // 47<<3|0 = 376. A Boolean field, so wire type 0.
                        case 376: {
                            kuljetusKielto = input.readBool();
                            break;
                        }
                        // 48<<3|2 = 386. The highest key in Lohko. A new field 49 as a string
                        // would need 49<<3|2 = 394 here, plus matching entries in writeTo and
                        // computeSerializedSize.
                        case 386: {
                            puh = input.readString();
                            break;
                        }
                    }
                }
            }

            /**
             * Parses into a fresh, cleared Lohko, so fields absent from the data stay null.
             */
            public static Lohko parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
                    {
                return MessageNano
                        .mergeFrom(new Lohko(), data);
            }

            /**
             * Reads from the stream into a new, cleared Lohko. Reuse mergeFrom on an existing
             * object to keep its earlier values.
             */
            public static Lohko parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new Lohko().mergeFrom(input);
            }
        }

        /**
         * Per-resource record with 14 optional fields. Fields 1 to 4 (id, timestamp, deleted,
         * syncMethod) use the same numbers as in Lohko. From 5 on the numbering differs: pVT is
         * field 6 here but field 5 in Lohko. Each message must be read with its own class.
         */
        public static final class LohkoResource extends
                MessageNano {

            private static volatile LohkoResource[] _emptyArray;

            /**
             * Same lazy shared zero-length array as in Lohko, with the same double null check
             * under the lock.
             */
            public static LohkoResource[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                // Field 5 in this message is lohkoResourceId, not pVT as in Lohko.
                if (lohkoResourceId != null) {
                    output.writeString(5, lohkoResourceId);
                }
                if (pVT != null) {
                    output.writeString(6, pVT);
                }
                if (resourceId != null) {
                    output.writeString(7, resourceId);
                }
                if (workStartDate != null) {
                    output.writeString(8, workStartDate);
                }
                if (workEndDate != null) {
                    output.writeString(9, workEndDate);
                }
                // The Boolean fields are boxed so that false is still written and only null is
                // left out.
                if (workDone != null) {
                    output.writeBool(10, workDone);
                }
                if (workState != null) {
                    output.writeString(11, workState);
                }
                if (published != null) {
                    output.writeBool(12, published);
                }
                if (publishedDate != null) {
                    output.writeString(13, publishedDate);
                }
                if (locked != null) {
                    output.writeBool(14, locked);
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
                    size += CodedOutputByteBufferNano
                            .computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(4, syncMethod);
                }
                if (lohkoResourceId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(5, lohkoResourceId);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(6, pVT);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(7, resourceId);
                }
                if (workStartDate != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(8, workStartDate);
                }
                if (workEndDate != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(9, workEndDate);
                }
                if (workDone != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(10, workDone);
                }
                if (workState != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(11, workState);
                }
                if (published != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(12, published);
                }
                if (publishedDate != null) {
                    size += CodedOutputByteBufferNano
                            .computeStringSize(13, publishedDate);
                }
                if (locked != null) {
                    size += CodedOutputByteBufferNano
                            .computeBoolSize(14, locked);
                }
                return size;
            }

            /**
             * Merges into this object as Lohko.mergeFrom does. Absent fields keep their values, a
             * repeated field keeps the last one read, key 0 stops parsing, and unlisted keys go to
             * parseUnknownField.
             */
            @Override
            public LohkoResource mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        // 5<<3|2 = 42: lohkoResourceId here. The same key means pVT in Lohko.
                        case 42: {
                            lohkoResourceId = input.readString();
                            break;
                        }
                        // 6<<3|2 = 50: pVT in this message.
                        case 50: {
                            pVT = input.readString();
                            break;
                        }
                        case 58: {
                            resourceId = input.readString();
                            break;
                        }
                        case 66: {
                            workStartDate = input.readString();
                            break;
                        }
                        case 74: {
                            workEndDate = input.readString();
                            break;
                        }
                        // 10<<3|0 = 80: workDone, a Boolean read with wire type 0.
                        case 80: {
                            workDone = input.readBool();
                            break;
                        }
                        case 90: {
                            workState = input.readString();
                            break;
                        }
                        case 96: {
                            published = input.readBool();
                            break;
                        }
                        case 106: {
                            publishedDate = input.readString();
                            break;
                        }
                        // 14<<3|0 = 112: locked, the highest field number in this message.
                        case 112: {
                            locked = input.readBool();
                            break;
                        }
                    }
                }
            }

            /**
             * Parses into a fresh, cleared LohkoResource, so fields absent from the data stay
             * null.
             */
            public static LohkoResource parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
                    {
                return MessageNano
                        .mergeFrom(new LohkoResource(), data);
            }

            /**
             * Reads from the stream into a new, cleared LohkoResource rather than merging into an
             * existing one.
             */
            public static LohkoResource parseFrom(
                    CodedInputByteBufferNano input) throws IOException {
                return new LohkoResource().mergeFrom(input);
            }
        }

        /**
         * Transportation message. Every field is boxed so that null means "not present", which is
         * different from an empty string or false. Field numbers 1 to 19 appear in writeTo,
         * computeSerializedSize and mergeFrom, and any renumbering must change all three together.
         */
        public static final class Transportation extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {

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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                // Fields are written in ascending field-number order and only when non-null. An
                // empty string or false is still written, but null is left out. These null tests
                // must match computeSerializedSize, or the computed size and the written bytes
                // will disagree.
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.timestamp != null) {
                    output.writeString(2, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.writeString(4, this.syncMethod);
                }
                if (this.kuljetusEraId != null) {
                    output.writeString(5, this.kuljetusEraId);
                }
                if (this.pVT != null) {
                    output.writeString(6, this.pVT);
                }
                if (this.rivi != null) {
                    output.writeString(7, this.rivi);
                }
                if (this.resourceId != null) {
                    output.writeString(8, this.resourceId);
                }
                if (this.workStartDate != null) {
                    output.writeString(9, this.workStartDate);
                }
                if (this.workEndDate != null) {
                    output.writeString(10, this.workEndDate);
                }
                if (this.published != null) {
                    output.writeBool(11, this.published);
                }
                if (this.publishedDate != null) {
                    output.writeString(12, this.publishedDate);
                }
                if (this.toimPiste != null) {
                    output.writeString(13, this.toimPiste);
                }
                if (this.mePa != null) {
                    output.writeString(14, this.mePa);
                }
                if (this.mePaKuljetusEraId != null) {
                    output.writeString(15, this.mePaKuljetusEraId);
                }
                if (this.transportable != null) {
                    output.writeBool(16, this.transportable);
                }
                if (this.transportDone != null) {
                    output.writeBool(17, this.transportDone);
                }
                if (this.deliveredToBuyer != null) {
                    output.writeBool(18, this.deliveredToBuyer);
                }
                if (this.kuljetusEraNumero != null) {
                    output.writeString(19, this.kuljetusEraNumero);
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, this.syncMethod);
                }
                if (this.kuljetusEraId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.kuljetusEraId);
                }
                if (this.pVT != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.pVT);
                }
                if (this.rivi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.rivi);
                }
                if (this.resourceId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.resourceId);
                }
                if (this.workStartDate != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, this.workStartDate);
                }
                if (this.workEndDate != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, this.workEndDate);
                }
                if (this.published != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(11, this.published);
                }
                if (this.publishedDate != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, this.publishedDate);
                }
                if (this.toimPiste != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, this.toimPiste);
                }
                if (this.mePa != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, this.mePa);
                }
                if (this.mePaKuljetusEraId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, this.mePaKuljetusEraId);
                }
                if (this.transportable != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(16, this.transportable);
                }
                if (this.transportDone != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(17, this.transportDone);
                }
                if (this.deliveredToBuyer != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(18, this.deliveredToBuyer);
                }
                if (this.kuljetusEraNumero != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(19, this.kuljetusEraNumero);
                }
                return size;
            }

            @Override
            public Transportation mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                // Each tag packs the field number and wire type as (number << 3) | type. Strings
                // use type 2 and booleans use type 0. For example, field 1 as a string gives 10,
                // field 3 as a boolean gives 24, field 16 as a boolean gives 128, and field 19 as
                // a string gives 154.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // Field numbers start at 1, so a tag of 0 names no field and ends the
                        // parse.
                        case 0:
                            return this;
                        // If a tag repeats, the later value overwrites the earlier one, so the
                        // last occurrence wins. Fields that never appear keep whatever value they
                        // held before, because mergeFrom does not clear them.
                        case 10: {
                            this.id = input.readString();
                            break;
                        }
                        case 18: {
                            this.timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            this.deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            this.syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            this.kuljetusEraId = input.readString();
                            break;
                        }
                        case 50: {
                            this.pVT = input.readString();
                            break;
                        }
                        case 58: {
                            this.rivi = input.readString();
                            break;
                        }
                        case 66: {
                            this.resourceId = input.readString();
                            break;
                        }
                        case 74: {
                            this.workStartDate = input.readString();
                            break;
                        }
                        case 82: {
                            this.workEndDate = input.readString();
                            break;
                        }
                        case 88: {
                            this.published = input.readBool();
                            break;
                        }
                        case 98: {
                            this.publishedDate = input.readString();
                            break;
                        }
                        case 106: {
                            this.toimPiste = input.readString();
                            break;
                        }
                        case 114: {
                            this.mePa = input.readString();
                            break;
                        }
                        case 122: {
                            this.mePaKuljetusEraId = input.readString();
                            break;
                        }
                        case 128: {
                            this.transportable = input.readBool();
                            break;
                        }
                        case 136: {
                            this.transportDone = input.readBool();
                            break;
                        }
                        case 144: {
                            this.deliveredToBuyer = input.readBool();
                            break;
                        }
                        case 154: {
                            this.kuljetusEraNumero = input.readString();
                            break;
                        }
                        // Any other tag lands here, including a known field number sent with an
                        // unexpected wire type. For example, field 1 as a varint would be tag 8. A
                        // false result stops parsing and returns the message as filled so far.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static Transportation parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
                    {
                // Starting from a fresh instance means any field missing from data stays null.
                return MessageNano.mergeFrom(new Transportation(), data);
            }

            public static Transportation parseFrom(
                    CodedInputByteBufferNano input) throws IOException  {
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
        public static final class Storage extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {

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
            public void writeTo(CodedOutputByteBufferNano output)
                    throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                // Same rules as in Transportation: ascending field number, null fields skipped,
                // and empty strings or false still written.
                if (this.id != null) {
                    output.writeString(1, this.id);
                }
                if (this.timestamp != null) {
                    output.writeString(2, this.timestamp);
                }
                if (this.deleted != null) {
                    output.writeBool(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    output.writeString(4, this.syncMethod);
                }
                if (this.pVT != null) {
                    output.writeString(5, this.pVT);
                }
                if (this.vKoodi != null) {
                    output.writeString(6, this.vKoodi);
                }
                if (this.vSeli != null) {
                    output.writeString(7, this.vSeli);
                }
                if (this.kaantoOk != null) {
                    output.writeBool(8, this.kaantoOk);
                }
                if (this.kuljKelp != null) {
                    output.writeString(9, this.kuljKelp);
                }
                if (this.alkaenPv != null) {
                    output.writeString(10, this.alkaenPv);
                }
                if (this.vMemo != null) {
                    output.writeString(11, this.vMemo);
                }
                if (this.valiVarOk != null) {
                    output.writeBool(12, this.valiVarOk);
                }
                if (this.kulkalu != null) {
                    output.writeString(13, this.kulkalu);
                }
                if (this.aurausOk != null) {
                    output.writeBool(14, this.aurausOk);
                }
                if (this.varsuunta != null) {
                    output.writeString(15, this.varsuunta);
                }
                if (this.varlaatu != null) {
                    output.writeString(16, this.varlaatu);
                }
                if (this.kuljetusKielto != null) {
                    output.writeBool(17, this.kuljetusKielto);
                }
                if (this.varastoitavatJakeet != null) {
                    output.writeString(18, this.varastoitavatJakeet);
                }
                if (this.turningPlace != null) {
                    output.writeString(19, this.turningPlace);
                }
                if (this.varastoPainorajoitus != null) {
                    output.writeBool(20, this.varastoPainorajoitus);
                }
                if (this.painorajoitus != null) {
                    output.writeString(21, this.painorajoitus);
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, this.deleted);
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, this.syncMethod);
                }
                if (this.pVT != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.pVT);
                }
                if (this.vKoodi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.vKoodi);
                }
                if (this.vSeli != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.vSeli);
                }
                if (this.kaantoOk != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(8, this.kaantoOk);
                }
                if (this.kuljKelp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, this.kuljKelp);
                }
                if (this.alkaenPv != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, this.alkaenPv);
                }
                if (this.vMemo != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, this.vMemo);
                }
                if (this.valiVarOk != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(12, this.valiVarOk);
                }
                if (this.kulkalu != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, this.kulkalu);
                }
                if (this.aurausOk != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(14, this.aurausOk);
                }
                if (this.varsuunta != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, this.varsuunta);
                }
                if (this.varlaatu != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, this.varlaatu);
                }
                if (this.kuljetusKielto != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(17, this.kuljetusKielto);
                }
                if (this.varastoitavatJakeet != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(18, this.varastoitavatJakeet);
                }
                if (this.turningPlace != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(19, this.turningPlace);
                }
                if (this.varastoPainorajoitus != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(20, this.varastoPainorajoitus);
                }
                if (this.painorajoitus != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(21, this.painorajoitus);
                }
                return size;
            }

                @Override
            public Storage mergeFrom(
                    CodedInputByteBufferNano input) throws IOException {
                // Tags use the same (number << 3) | type rule. For example, field 8 as a boolean
                // gives 64, field 16 as a string gives 130, field 20 as a boolean gives 160, and
                // field 21 as a string gives 170.
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        // A tag of 0 names no field and ends the parse.
                        case 0:
                            return this;
                        // A repeated tag overwrites the earlier value. Fields that never appear
                        // keep their prior value.
                        case 10: {
                            this.id = input.readString();
                            break;
                        }
                        case 18: {
                            this.timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            this.deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            this.syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            this.pVT = input.readString();
                            break;
                        }
                        case 50: {
                            this.vKoodi = input.readString();
                            break;
                        }
                        case 58: {
                            this.vSeli = input.readString();
                            break;
                        }
                        case 64: {
                            this.kaantoOk = input.readBool();
                            break;
                        }
                        case 74: {
                            this.kuljKelp = input.readString();
                            break;
                        }
                        case 82: {
                            this.alkaenPv = input.readString();
                            break;
                        }
                        case 90: {
                            this.vMemo = input.readString();
                            break;
                        }
                        case 96: {
                            this.valiVarOk = input.readBool();
                            break;
                        }
                        case 106: {
                            this.kulkalu = input.readString();
                            break;
                        }
                        case 112: {
                            this.aurausOk = input.readBool();
                            break;
                        }
                        case 122: {
                            this.varsuunta = input.readString();
                            break;
                        }
                        case 130: {
                            this.varlaatu = input.readString();
                            break;
                        }
                        case 136: {
                            this.kuljetusKielto = input.readBool();
                            break;
                        }
                        case 146: {
                            this.varastoitavatJakeet = input.readString();
                            break;
                        }
                        case 154: {
                            this.turningPlace = input.readString();
                            break;
                        }
                        case 160: {
                            this.varastoPainorajoitus = input.readBool();
                            break;
                        }
                        case 170: {
                            this.painorajoitus = input.readString();
                            break;
                        }
                        // Unmatched tags, including a known number with the wrong wire type, land
                        // here. A false result stops parsing with the message as filled so far.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            public static Storage parseFrom(byte[] data) throws InvalidProtocolBufferNanoException
                    {
                // Starting from a fresh instance leaves every absent field null.
                return MessageNano.mergeFrom(new Storage(), data);
            }

            public static Storage parseFrom(
                    CodedInputByteBufferNano input) throws IOException  {
                // Reads until a tag of 0 arrives or the default branch stops the loop.
                return new Storage().mergeFrom(input);
            }
        }

        /**
         * Field numbers 1 to 4 (id, timestamp, deleted, syncMethod) carry the same numbers and
         * wire types in Product, Stand and Worksite. This lets the first four tags be read the
         * same way in all three types.
         */
        public static final class Product extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, this.syncMethod);
                }
                if (this.tuoteNo != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.tuoteNo);
                }
                if (this.ni != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.ni);
                }
                if (this.ni2 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.ni2);
                }
                if (this.yks != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.yks);
                }
                if (this.yks2 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, this.yks2);
                }
                if (this.hinta != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(10, this.hinta.doubleValue());
                }
                if (this.alv != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(11, this.alv.doubleValue());
                }
                if (this.kp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, this.kp);
                }
                if (this.kpTili != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, this.kpTili);
                }
                if (this.veroKoodi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, this.veroKoodi);
                }
                if (this.vakiotuote != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(15, this.vakiotuote.booleanValue());
                }
                if (this.tRyhma != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, this.tRyhma);
                }
                if (this.tJarj1 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(17, this.tJarj1);
                }
                if (this.mTluokka != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(18, this.mTluokka);
                }
                if (this.eritOk != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(19, this.eritOk.booleanValue());
                }
                if (this.isEnergy != null) {
                    // Field numbers 16 and above need a two-byte tag. Field 20 has tag 160, so
                    // this boolean costs 2 + 1 = 3 bytes.
                    size += CodedOutputByteBufferNano.computeBoolSize(20, this.isEnergy.booleanValue());
                }
                // The last field is folded into the return. Adding a new field means moving this
                // into an if block like the others.
                return this.hintaryhma != null ? size + CodedOutputByteBufferNano.computeStringSize(21, this.hintaryhma) : size;
            }

            /**
             * Reads tags until the input ends. A tag is the field number shifted left by 3, ORed
             * with the wire type. For example, 10 = (1 << 3) | 2 is field 1 as a length-delimited
             * string, 24 = (3 << 3) | 0 is field 3 as a varint, and 81 = (10 << 3) | 1 is field 10
             * as a fixed 64-bit value. Fields missing from the input keep their current values. A
             * field that appears twice ends up with the last value read.
             */
            @Override
            public Product mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                            if (WireFormatNano.parseUnknownField(input, tag)) {
                                break;
                            }
                            return this;
                    }
                }
            }

            /**
             * Parses a complete byte array into a new, fully cleared instance.
             */
            public static Product parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Product(), data);
            }

            /**
             * Reads from the current position of the stream. It stops at a zero tag or wherever
             * skipField stops it.
             */
            public static Product parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Product().mergeFrom(input);
            }
        }

        /**
         * Stand reuses numbers 1 to 4 like the other types. Its doubles sit on fields 9, 11 and
         * 19, so its tags differ from Product's at the same numbers.
         */
        public static final class Stand extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, this.syncMethod);
                }
                if (this.hankenum != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.hankenum);
                }
                if (this.mlKunta != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.mlKunta);
                }
                if (this.asn != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.asn);
                }
                if (this.lohko != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.lohko);
                }
                if (this.kuvio != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(9, this.kuvio.doubleValue());
                }
                if (this.htapa != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, this.htapa);
                }
                if (this.pala != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(11, this.pala.doubleValue());
                }
                if (this.hOhjaus != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, this.hOhjaus);
                }
                if (this.paapuu != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, this.paapuu);
                }
                if (this.kehlk != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, this.kehlk);
                }
                if (this.huomautus != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, this.huomautus);
                }
                if (this.erTElin != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, this.erTElin);
                }
                if (this.muuLKohde != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(17, this.muuLKohde);
                }
                if (this.workInfo != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(18, this.workInfo);
                }
                if (this.poistuma != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(19, this.poistuma.doubleValue());
                }
                if (this.erTeksti != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(20, this.erTeksti);
                }
                if (this.erTeksti2 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(21, this.erTeksti2);
                }
                if (this.erToim1 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(22, this.erToim1);
                }
                if (this.erToim2 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(23, this.erToim2);
                }
                if (this.tuhoLaatu != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(24, this.tuhoLaatu);
                }
                // The last field is folded into the return. A new field means moving this into an
                // if block.
                return this.suojaM != null ? size + CodedOutputByteBufferNano.computeStringSize(25, this.suojaM) : size;
            }

            /**
             * Same loop as Product.mergeFrom. Absent fields are left as they were, and repeated
             * tags overwrite earlier values.
             */
            @Override
            public Stand mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                            if (WireFormatNano.parseUnknownField(input, tag)) {
                                break;
                            }
                            return this;
                    }
                }
            }

            /**
             * Returns a new instance that holds only the fields present in data.
             */
            public static Stand parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Stand(), data);
            }

            /**
             * Reads from the stream's current position until a zero tag, or until skipField stops
             * it.
             */
            public static Stand parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Stand().mergeFrom(input);
            }
        }

        /**
         * Worksite has only string fields apart from the boolean deleted. All tags from field 5 up
         * are therefore length-delimited: 42, 50, and so on in steps of 8, up to 122.
         */
        public static final class Worksite extends MessageNano {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, this.id);
                }
                if (this.timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, this.timestamp);
                }
                if (this.deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, this.deleted.booleanValue());
                }
                if (this.syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, this.syncMethod);
                }
                if (this.hankenum != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, this.hankenum);
                }
                if (this.vastuu != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, this.vastuu);
                }
                if (this.nimi1A != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, this.nimi1A);
                }
                if (this.nimi1B != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, this.nimi1B);
                }
                if (this.los != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, this.los);
                }
                if (this.pno != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, this.pno);
                }
                if (this.ptp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, this.ptp);
                }
                if (this.puhKoti != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, this.puhKoti);
                }
                if (this.puhTyo != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(13, this.puhTyo);
                }
                if (this.puhMatka != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, this.puhMatka);
                }
                // The last field is folded into the return. A new field means moving this into an
                // if block.
                return this.omNumero != null ? size + CodedOutputByteBufferNano.computeStringSize(15, this.omNumero) : size;
            }

            /**
             * Same loop as Product.mergeFrom: zero tag ends it, fields not present are kept, and a
             * later value for the same tag wins.
             */
            @Override
            public Worksite mergeFrom(CodedInputByteBufferNano input) throws IOException {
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
                            if (WireFormatNano.parseUnknownField(input, tag)) {
                                break;
                            }
                            return this;
                    }
                }
            }

            /**
             * Returns a new instance that holds only the fields present in data.
             */
            public static Worksite parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Worksite(), data);
            }

            /**
             * Reads from the stream's current position until a zero tag, or until skipField stops
             * it.
             */
            public static Worksite parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new Worksite().mergeFrom(input);
            }
        }

        /**
         * Every field is a nullable object, and null means the field is absent. writeTo skips a
         * null field and computeSerializedSize adds nothing for it.
         */
        public static final class Contact extends MessageNano{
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
            public void writeTo(final CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null)
                    output.writeString(1, id);
                if (timestamp != null)
                    output.writeString(2, timestamp);
                if (deleted != null)
                    output.writeBool(3, deleted.booleanValue());
                if (syncMethod != null)
                    output.writeString(4, syncMethod);
                if (kayttajaId != null)
                    output.writeString(5, kayttajaId);
                if (nimi != null)
                    output.writeString(6, nimi);
                if (etunimet != null)
                    output.writeString(7, etunimet);
                if (responsibilityArea != null)
                    output.writeString(8, responsibilityArea);
                if (sahkoposti != null)
                    output.writeString(9, sahkoposti);
                if (phoneCell != null)
                    output.writeString(10, phoneCell);
                if (phoneOffice != null)
                    output.writeString(11, phoneOffice);
                // Runs after the own fields. computeSerializedSize starts from the superclass
                // size, so both methods count the same inherited part.
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null)
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                if (timestamp != null)
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                if (deleted != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted.booleanValue());
                if (syncMethod != null)
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                if (kayttajaId != null)
                    size += CodedOutputByteBufferNano.computeStringSize(5, kayttajaId);
                if (nimi != null)
                    size += CodedOutputByteBufferNano.computeStringSize(6, nimi);
                if (etunimet != null)
                    size += CodedOutputByteBufferNano.computeStringSize(7, etunimet);
                if (responsibilityArea != null)
                    size += CodedOutputByteBufferNano.computeStringSize(8, responsibilityArea);
                if (sahkoposti != null)
                    size += CodedOutputByteBufferNano.computeStringSize(9, sahkoposti);
                if (phoneCell != null)
                    size += CodedOutputByteBufferNano.computeStringSize(10, phoneCell);
                if (phoneOffice != null)
                    size += CodedOutputByteBufferNano.computeStringSize(11, phoneOffice);
                return size;
            }

            @Override
            public Contact mergeFrom(final CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // Each case label is a protobuf key, the field number times 8 plus the wire
                    // type. For example, 10 = 1*8+2 (length-delimited string) and 24 = 3*8+0
                    // (varint boolean).
                    final int tag = input.readTag();
                    switch (tag) {
                        // Field numbers start at 1, so key 0 never names a field and ends the
                        // message.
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
                            syncMethod = input.readString();
                            break;
                        case 42:
                            kayttajaId = input.readString();
                            break;
                        case 50:
                            nimi = input.readString();
                            break;
                        case 58:
                            etunimet = input.readString();
                            break;
                        case 66:
                            responsibilityArea = input.readString();
                            break;
                        case 74:
                            sahkoposti = input.readString();
                            break;
                        case 82:
                            phoneCell = input.readString();
                            break;
                        case 90:
                            phoneOffice = input.readString();
                            break;
                        // Any key not listed above lands here. A false result from the helper
                        // stops parsing and returns the fields read so far.
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public static Contact parseFrom(final byte[] data) throws InvalidProtocolBufferNanoException {
                return (Contact) Contact.mergeFrom(new Contact(), data);
            }

            /**
             * Same as above for a stream. Unlike calling mergeFrom on an existing object, no
             * earlier values survive.
             */
            public static Contact parseFrom(final CodedInputByteBufferNano input) throws IOException {
                return (Contact) new Contact().mergeFrom(input);
            }
        }

        /**
         * Uses the same fields 1 to 4 as the other types here; the rest are numbered 5 to 22 in
         * declaration order.
         */
        public static final class ConsignmentContract extends MessageNano {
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
            public void writeTo(final CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null)
                    output.writeString(1, id);
                if (timestamp != null)
                    output.writeString(2, timestamp);
                if (deleted != null)
                    output.writeBool(3, deleted.booleanValue());
                if (syncMethod != null)
                    output.writeString(4, syncMethod);
                if (oKoodi != null)
                    output.writeString(5, oKoodi);
                if (nimi != null)
                    output.writeString(6, nimi);
                if (nimi2 != null)
                    output.writeString(7, nimi2);
                if (lyTun != null)
                    output.writeString(8, lyTun);
                if (los != null)
                    output.writeString(9, los);
                if (pno != null)
                    output.writeString(10, pno);
                if (ptp != null)
                    output.writeString(11, ptp);
                if (maa != null)
                    output.writeString(12, maa);
                if (lepo != null)
                    output.writeBool(13, lepo.booleanValue());
                if (lahetys != null)
                    output.writeBool(14, lahetys.booleanValue());
                if (pidatys != null)
                    output.writeBool(15, pidatys.booleanValue());
                // From field 16 on, the protobuf key no longer fits in one byte (16*8+2 = 130,
                // above 127). Each of these fields therefore costs one more key byte in
                // computeSerializedSize.
                if (ostMemo != null)
                    output.writeString(16, ostMemo);
                if (vLisaTxt != null)
                    output.writeString(17, vLisaTxt);
                if (tSopYrOsotteeks != null)
                    output.writeBool(18, tSopYrOsotteeks.booleanValue());
                if (ostMemoMittTul != null)
                    output.writeBool(19, ostMemoMittTul.booleanValue());
                if (alkuPvm != null)
                    output.writeString(20, alkuPvm);
                if (loppuPvm != null)
                    output.writeString(21, loppuPvm);
                if (kuljetusKielto != null)
                    output.writeBool(22, kuljetusKielto.booleanValue());
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null)
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                if (timestamp != null)
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                if (deleted != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted.booleanValue());
                if (syncMethod != null)
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                if (oKoodi != null)
                    size += CodedOutputByteBufferNano.computeStringSize(5, oKoodi);
                if (nimi != null)
                    size += CodedOutputByteBufferNano.computeStringSize(6, nimi);
                if (nimi2 != null)
                    size += CodedOutputByteBufferNano.computeStringSize(7, nimi2);
                if (lyTun != null)
                    size += CodedOutputByteBufferNano.computeStringSize(8, lyTun);
                if (los != null)
                    size += CodedOutputByteBufferNano.computeStringSize(9, los);
                if (pno != null)
                    size += CodedOutputByteBufferNano.computeStringSize(10, pno);
                if (ptp != null)
                    size += CodedOutputByteBufferNano.computeStringSize(11, ptp);
                if (maa != null)
                    size += CodedOutputByteBufferNano.computeStringSize(12, maa);
                if (lepo != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(13, lepo.booleanValue());
                if (lahetys != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(14, lahetys.booleanValue());
                if (pidatys != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(15, pidatys.booleanValue());
                if (ostMemo != null)
                    size += CodedOutputByteBufferNano.computeStringSize(16, ostMemo);
                if (vLisaTxt != null)
                    size += CodedOutputByteBufferNano.computeStringSize(17, vLisaTxt);
                if (tSopYrOsotteeks != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(18, tSopYrOsotteeks.booleanValue());
                if (ostMemoMittTul != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(19, ostMemoMittTul.booleanValue());
                if (alkuPvm != null)
                    size += CodedOutputByteBufferNano.computeStringSize(20, alkuPvm);
                if (loppuPvm != null)
                    size += CodedOutputByteBufferNano.computeStringSize(21, loppuPvm);
                if (kuljetusKielto != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(22, kuljetusKielto.booleanValue());
                return size;
            }

            @Override
            public ConsignmentContract mergeFrom(final CodedInputByteBufferNano input) throws IOException {
                // Same rules as Contact.mergeFrom. Key 0 ends the loop, absent fields keep their
                // values, and repeats overwrite.
                while (true) {
                    final int tag = input.readTag();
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
                            syncMethod = input.readString();
                            break;
                        case 42:
                            oKoodi = input.readString();
                            break;
                        case 50:
                            nimi = input.readString();
                            break;
                        case 58:
                            nimi2 = input.readString();
                            break;
                        case 66:
                            lyTun = input.readString();
                            break;
                        case 74:
                            los = input.readString();
                            break;
                        case 82:
                            pno = input.readString();
                            break;
                        case 90:
                            ptp = input.readString();
                            break;
                        case 98:
                            maa = input.readString();
                            break;
                        // Boolean fields use wire type 0: 104 = 13*8+0 and 176 = 22*8+0.
                        case 104:
                            lepo = input.readBool();
                            break;
                        case 112:
                            lahetys = input.readBool();
                            break;
                        case 120:
                            pidatys = input.readBool();
                            break;
                        // 130 = 16*8+2. The key takes two bytes on the wire, but the case label is
                        // still the plain key value.
                        case 130:
                            ostMemo = input.readString();
                            break;
                        case 138:
                            vLisaTxt = input.readString();
                            break;
                        case 144:
                            tSopYrOsotteeks = input.readBool();
                            break;
                        case 152:
                            ostMemoMittTul = input.readBool();
                            break;
                        case 162:
                            alkuPvm = input.readString();
                            break;
                        case 170:
                            loppuPvm = input.readString();
                            break;
                        case 176:
                            kuljetusKielto = input.readBool();
                            break;
                        // Keys not listed above stop the loop on a false result, as in Contact.
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public static ConsignmentContract[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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

            public static ConsignmentContract parseFrom(final byte[] data) throws InvalidProtocolBufferNanoException {
                return (ConsignmentContract) ConsignmentContract.mergeFrom(new ConsignmentContract(), data);
            }

            public static ConsignmentContract parseFrom(final CodedInputByteBufferNano input) throws IOException {
                return (ConsignmentContract) new ConsignmentContract().mergeFrom(input);
            }
        }

        /**
         * Uses the same fields 1 to 4 as the other types here, then fields 5 to 23, including two
         * Double values.
         */
        public static final class ConsignmentContractProduct extends MessageNano {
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
            public void writeTo(final CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null)
                    output.writeString(1, id);
                if (timestamp != null)
                    output.writeString(2, timestamp);
                if (deleted != null)
                    output.writeBool(3, deleted.booleanValue());
                if (syncMethod != null)
                    output.writeString(4, syncMethod);
                if (oKoodi != null)
                    output.writeString(5, oKoodi);
                if (tuoteNo != null)
                    output.writeString(6, tuoteNo);
                if (ni != null)
                    output.writeString(7, ni);
                if (ni2 != null)
                    output.writeString(8, ni2);
                if (yks != null)
                    output.writeString(9, yks);
                if (yks2 != null)
                    output.writeString(10, yks2);
                // Fields 11 and 12 use wire type 1 (fixed 64-bit). Each costs one key byte plus
                // eight value bytes, whatever the value.
                if (maara != null)
                    output.writeDouble(11, maara.doubleValue());
                if (hinta != null)
                    output.writeDouble(12, hinta.doubleValue());
                if (kp != null)
                    output.writeString(13, kp);
                if (kpTili != null)
                    output.writeString(14, kpTili);
                if (tPiste != null)
                    output.writeString(15, tPiste);
                if (jarj1 != null)
                    output.writeString(16, jarj1);
                if (hakOhje != null)
                    output.writeString(17, hakOhje);
                if (hakOhje2 != null)
                    output.writeString(18, hakOhje2);
                if (kuljetusKielto != null)
                    output.writeBool(19, kuljetusKielto.booleanValue());
                if (hintaryhma != null)
                    output.writeString(20, hintaryhma);
                if (tRyhma != null)
                    output.writeString(21, tRyhma);
                if (active != null)
                    output.writeBool(22, active.booleanValue());
                if (lepo != null)
                    output.writeBool(23, lepo.booleanValue());
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null)
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                if (timestamp != null)
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                if (deleted != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted.booleanValue());
                if (syncMethod != null)
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                if (oKoodi != null)
                    size += CodedOutputByteBufferNano.computeStringSize(5, oKoodi);
                if (tuoteNo != null)
                    size += CodedOutputByteBufferNano.computeStringSize(6, tuoteNo);
                if (ni != null)
                    size += CodedOutputByteBufferNano.computeStringSize(7, ni);
                if (ni2 != null)
                    size += CodedOutputByteBufferNano.computeStringSize(8, ni2);
                if (yks != null)
                    size += CodedOutputByteBufferNano.computeStringSize(9, yks);
                if (yks2 != null)
                    size += CodedOutputByteBufferNano.computeStringSize(10, yks2);
                if (maara != null)
                    size += CodedOutputByteBufferNano.computeDoubleSize(11, maara.doubleValue());
                if (hinta != null)
                    size += CodedOutputByteBufferNano.computeDoubleSize(12, hinta.doubleValue());
                if (kp != null)
                    size += CodedOutputByteBufferNano.computeStringSize(13, kp);
                if (kpTili != null)
                    size += CodedOutputByteBufferNano.computeStringSize(14, kpTili);
                if (tPiste != null)
                    size += CodedOutputByteBufferNano.computeStringSize(15, tPiste);
                if (jarj1 != null)
                    size += CodedOutputByteBufferNano.computeStringSize(16, jarj1);
                if (hakOhje != null)
                    size += CodedOutputByteBufferNano.computeStringSize(17, hakOhje);
                if (hakOhje2 != null)
                    size += CodedOutputByteBufferNano.computeStringSize(18, hakOhje2);
                if (kuljetusKielto != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(19, kuljetusKielto.booleanValue());
                if (hintaryhma != null)
                    size += CodedOutputByteBufferNano.computeStringSize(20, hintaryhma);
                if (tRyhma != null)
                    size += CodedOutputByteBufferNano.computeStringSize(21, tRyhma);
                if (active != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(22, active.booleanValue());
                if (lepo != null)
                    size += CodedOutputByteBufferNano.computeBoolSize(23, lepo.booleanValue());
                return size;
            }

            /**
             * Same rules as the other mergeFrom methods. Key 0 ends the loop, absent fields keep
             * their values, and repeats overwrite.
             */
            @Override
            public ConsignmentContractProduct mergeFrom(final CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    final int tag = input.readTag();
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
                            syncMethod = input.readString();
                            break;
                        case 42:
                            oKoodi = input.readString();
                            break;
                        case 50:
                            tuoteNo = input.readString();
                            break;
                        case 58:
                            ni = input.readString();
                            break;
                        case 66:
                            ni2 = input.readString();
                            break;
                        case 74:
                            yks = input.readString();
                            break;
                        case 82:
                            yks2 = input.readString();
                            break;
                        // 89 = 11*8+1 and 97 = 12*8+1. Wire type 1 is a 64-bit value, matching the
                        // Double fields in writeTo.
                        case 89:
                            maara = input.readDouble();
                            break;
                        case 97:
                            hinta = input.readDouble();
                            break;
                        case 106:
                            kp = input.readString();
                            break;
                        case 114:
                            kpTili = input.readString();
                            break;
                        case 122:
                            tPiste = input.readString();
                            break;
                        // Keys from field 16 up are above 127 and take two bytes on the wire: 130
                        // = 16*8+2.
                        case 130:
                            jarj1 = input.readString();
                            break;
                        case 138:
                            hakOhje = input.readString();
                            break;
                        case 146:
                            hakOhje2 = input.readString();
                            break;
                        case 152:
                            kuljetusKielto = input.readBool();
                            break;
                        case 162:
                            hintaryhma = input.readString();
                            break;
                        case 170:
                            tRyhma = input.readString();
                            break;
                        case 176:
                            active = input.readBool();
                            break;
                        // 184 = 23*8+0, the highest field number in this file.
                        case 184:
                            lepo = input.readBool();
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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

            public static ConsignmentContractProduct parseFrom(final byte[] data) throws InvalidProtocolBufferNanoException {
                return (ConsignmentContractProduct) ConsignmentContractProduct.mergeFrom(new ConsignmentContractProduct(), data);
            }

            public static ConsignmentContractProduct parseFrom(final CodedInputByteBufferNano input) throws IOException {
                return (ConsignmentContractProduct) new ConsignmentContractProduct().mergeFrom(input);
            }
        }

        /**
         * Message with twelve optional fields. A null field is treated as absent: it is neither
         * written nor counted in the size.
         */
        public static final class LohkoStand extends MessageNano {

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
                // threads once it is assigned. All four message classes lock on the same LAZY_INIT_LOCK
                // object.
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (workingSiteId != null) {
                    output.writeString(5, workingSiteId);
                }
                if (hankeNum != null) {
                    output.writeString(6, hankeNum);
                }
                if (mlKunta != null) {
                    output.writeString(7, mlKunta);
                }
                if (asn != null) {
                    output.writeString(8, asn);
                }
                if (lohko != null) {
                    output.writeString(9, lohko);
                }
                if (kuvio != null) {
                    output.writeDouble(10, kuvio);
                }
                if (standId != null) {
                    output.writeString(11, standId);
                }
                if (pVT != null) {
                    output.writeString(12, pVT);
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
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                }
                if (workingSiteId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, workingSiteId);
                }
                if (hankeNum != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, hankeNum);
                }
                if (mlKunta != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, mlKunta);
                }
                if (asn != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, asn);
                }
                if (lohko != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, lohko);
                }
                if (kuvio != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(10, kuvio);
                }
                if (standId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, standId);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, pVT);
                }
                return size;
            }

            /**
             * Fills this object from input and leaves fields that do not appear in the input
             * unchanged. If a field occurs more than once, the plain assignment keeps the last
             * value.
             */
            @Override
            public LohkoStand mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // Each case value is a protobuf tag: field number * 8 + wire type. Wire type 2
                    // is length-delimited (strings, bytes), 0 is varint (bool) and 1 is 64-bit
                    // (double).
                    int tag = input.readTag();
                    switch (tag) {
                        // Tag 0 ends the loop. Field number 0 is not valid in protobuf, so it
                        // cannot collide with a real field.
                        case 0:
                            return this;
                        // Any tag not listed below goes to parseUnknownField. When that call returns false,
                        // parsing stops and the fields read so far are kept.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        // Tag 10 = 1 * 8 + 2, which is field 1 (id) as a length-delimited value.
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        // Tag 24 = 3 * 8 + 0, which is field 3 (deleted) as a varint.
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            workingSiteId = input.readString();
                            break;
                        }
                        case 50: {
                            hankeNum = input.readString();
                            break;
                        }
                        case 58: {
                            mlKunta = input.readString();
                            break;
                        }
                        case 66: {
                            asn = input.readString();
                            break;
                        }
                        case 74: {
                            lohko = input.readString();
                            break;
                        }
                        // Tag 81 = 10 * 8 + 1, field 10 as a 64-bit value. Here kuvio is a Double;
                        // in WorksiteGeometry the field of the same name is a String under field
                        // 11.
                        case 81: {
                            kuvio = input.readDouble();
                            break;
                        }
                        case 90: {
                            standId = input.readString();
                            break;
                        }
                        case 98: {
                            pVT = input.readString();
                            break;
                        }
                    }
                }
            }

            /**
             * Parses a whole byte array into a new LohkoStand.
             */
            public static LohkoStand parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new LohkoStand(), data);
            }

            /**
             * Reads into a fresh instance, so no earlier values can carry over.
             */
            public static LohkoStand parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new LohkoStand().mergeFrom(input);
            }
        }

        /**
         * Five optional string fields with no timestamp or deleted flag. Because of that,
         * syncMethod sits at field 5 here instead of field 4 as in the other messages.
         */
        public static final class ConsignmentContractDeliveryPoint extends MessageNano {

            private static volatile ConsignmentContractDeliveryPoint[] _emptyArray;
            public String id, oKoodi, tuoteNo, tPiste, syncMethod;

            public ConsignmentContractDeliveryPoint() {
                clear();
            }

            public static ConsignmentContractDeliveryPoint[] emptyArray() {
                if (_emptyArray == null) {
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (oKoodi != null) {
                    output.writeString(2, oKoodi);
                }
                if (tuoteNo != null) {
                    output.writeString(3, tuoteNo);
                }
                if (tPiste != null) {
                    output.writeString(4, tPiste);
                }
                if (syncMethod != null) {
                    output.writeString(5, syncMethod);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (oKoodi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, oKoodi);
                }
                if (tuoteNo != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(3, tuoteNo);
                }
                if (tPiste != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, tPiste);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, syncMethod);
                }
                return size;
            }

            @Override
            public ConsignmentContractDeliveryPoint mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            oKoodi = input.readString();
                            break;
                        }
                        // Tag 26 = 3 * 8 + 2. Field 3 is a string here, whereas the other messages
                        // use field 3 for the deleted flag under tag 24.
                        case 26: {
                            tuoteNo = input.readString();
                            break;
                        }
                        case 34: {
                            tPiste = input.readString();
                            break;
                        }
                        // Tag 42 = 5 * 8 + 2, field 5 (syncMethod). Tag constants cannot be copied
                        // between these classes, because the same name has a different number in
                        // each one.
                        case 42: {
                            syncMethod = input.readString();
                            break;
                        }
                    }
                }
            }

            public static ConsignmentContractDeliveryPoint parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new ConsignmentContractDeliveryPoint(), data);
            }

            public static ConsignmentContractDeliveryPoint parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new ConsignmentContractDeliveryPoint().mergeFrom(input);
            }
        }

        /**
         * Largest message, with fields 1 to 24. It shares fields 1 to 4 (id, timestamp, deleted,
         * syncMethod) with LohkoStand and DeliveryDestination under the same numbers.
         */
        public static final class WorksiteGeometry extends MessageNano {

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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (ogcFid != null) {
                    output.writeString(5, ogcFid);
                }
                if (tunnus != null) {
                    output.writeString(6, tunnus);
                }
                if (kunta != null) {
                    output.writeString(7, kunta);
                }
                if (alue != null) {
                    output.writeString(8, alue);
                }
                if (lohko != null) {
                    output.writeString(9, lohko);
                }
                if (mts != null) {
                    output.writeString(10, mts);
                }
                if (kuvio != null) {
                    output.writeString(11, kuvio);
                }
                if (alakuvio != null) {
                    output.writeString(12, alakuvio);
                }
                if (pintaAla != null) {
                    output.writeDouble(13, pintaAla);
                }
                if (ryhma != null) {
                    output.writeString(14, ryhma);
                }
                if (luokka != null) {
                    output.writeString(15, luokka);
                }
                if (aika != null) {
                    output.writeString(16, aika);
                }
                if (teksti != null) {
                    output.writeString(17, teksti);
                }
                if (organizationid != null) {
                    output.writeString(18, organizationid);
                }
                if (silvagisStyle != null) {
                    output.writeString(19, silvagisStyle);
                }
                if (vkoodi != null) {
                    output.writeString(20, vkoodi);
                }
                if (pvt != null) {
                    output.writeString(21, pvt);
                }
                if (style != null) {
                    output.writeString(22, style);
                }
                if (wkbGeometry != null) {
                    output.writeBytes(23, wkbGeometry);
                }
                if (resourceId != null) {
                    output.writeString(24, resourceId);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                }
                if (ogcFid != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, ogcFid);
                }
                if (tunnus != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, tunnus);
                }
                if (kunta != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, kunta);
                }
                if (alue != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, alue);
                }
                if (lohko != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, lohko);
                }
                if (mts != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, mts);
                }
                if (kuvio != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, kuvio);
                }
                if (alakuvio != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(12, alakuvio);
                }
                if (pintaAla != null) {
                    size += CodedOutputByteBufferNano.computeDoubleSize(13, pintaAla);
                }
                if (ryhma != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(14, ryhma);
                }
                if (luokka != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(15, luokka);
                }
                if (aika != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(16, aika);
                }
                if (teksti != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(17, teksti);
                }
                if (organizationid != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(18, organizationid);
                }
                if (silvagisStyle != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(19, silvagisStyle);
                }
                if (vkoodi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(20, vkoodi);
                }
                if (pvt != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(21, pvt);
                }
                if (style != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(22, style);
                }
                if (wkbGeometry != null) {
                    size += CodedOutputByteBufferNano.computeBytesSize(23, wkbGeometry);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(24, resourceId);
                }
                return size;
            }

            @Override
            public WorksiteGeometry mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            ogcFid = input.readString();
                            break;
                        }
                        case 50: {
                            tunnus = input.readString();
                            break;
                        }
                        case 58: {
                            kunta = input.readString();
                            break;
                        }
                        case 66: {
                            alue = input.readString();
                            break;
                        }
                        case 74: {
                            lohko = input.readString();
                            break;
                        }
                        case 82: {
                            mts = input.readString();
                            break;
                        }
                        case 90: {
                            kuvio = input.readString();
                            break;
                        }
                        case 98: {
                            alakuvio = input.readString();
                            break;
                        }
                        // Tag 105 = 13 * 8 + 1, field 13 (pintaAla) as a 64-bit double.
                        case 105: {
                            pintaAla = input.readDouble();
                            break;
                        }
                        case 114: {
                            ryhma = input.readString();
                            break;
                        }
                        case 122: {
                            luokka = input.readString();
                            break;
                        }
                        // From field 16 onward the tag is 128 or more, so it takes two varint
                        // bytes on the wire. Here 130 = 16 * 8 + 2 (aika).
                        case 130: {
                            aika = input.readString();
                            break;
                        }
                        case 138: {
                            teksti = input.readString();
                            break;
                        }
                        case 146: {
                            organizationid = input.readString();
                            break;
                        }
                        case 154: {
                            silvagisStyle = input.readString();
                            break;
                        }
                        case 162: {
                            vkoodi = input.readString();
                            break;
                        }
                        case 170: {
                            pvt = input.readString();
                            break;
                        }
                        case 178: {
                            style = input.readString();
                            break;
                        }
                        // Tag 186 = 23 * 8 + 2, field 23 read as length-delimited bytes into
                        // wkbGeometry.
                        case 186: {
                            wkbGeometry = input.readBytes();
                            break;
                        }
                        // Tag 194 = 24 * 8 + 2, the highest field number in this message
                        // (resourceId).
                        case 194: {
                            resourceId = input.readString();
                            break;
                        }
                    }
                }
            }

            public static WorksiteGeometry parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new WorksiteGeometry(), data);
            }

            public static WorksiteGeometry parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new WorksiteGeometry().mergeFrom(input);
            }
        }

        /**
         * Message with six string fields and three Boolean flags, all optional.
         */
        public static final class DeliveryDestination extends MessageNano {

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
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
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
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                if (deleted != null) {
                    output.writeBool(3, deleted);
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (toimPiste != null) {
                    output.writeString(5, toimPiste);
                }
                if (tPNmi != null) {
                    output.writeString(6, tPNmi);
                }
                if (tPNmi2 != null) {
                    output.writeString(7, tPNmi2);
                }
                if (vakio != null) {
                    output.writeBool(8, vakio);
                }
                if (kuljetusKielto != null) {
                    output.writeBool(9, kuljetusKielto);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted);
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                }
                if (toimPiste != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, toimPiste);
                }
                if (tPNmi != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, tPNmi);
                }
                if (tPNmi2 != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, tPNmi2);
                }
                if (vakio != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(8, vakio);
                }
                if (kuljetusKielto != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(9, kuljetusKielto);
                }
                return size;
            }

            @Override
            public DeliveryDestination mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                        case 10: {
                            id = input.readString();
                            break;
                        }
                        case 18: {
                            timestamp = input.readString();
                            break;
                        }
                        case 24: {
                            deleted = input.readBool();
                            break;
                        }
                        case 34: {
                            syncMethod = input.readString();
                            break;
                        }
                        case 42: {
                            toimPiste = input.readString();
                            break;
                        }
                        case 50: {
                            tPNmi = input.readString();
                            break;
                        }
                        case 58: {
                            tPNmi2 = input.readString();
                            break;
                        }
                        // Tag 64 = 8 * 8 + 0, field 8 (vakio) as a varint. Tag 72 below = 9 * 8 +
                        // 0, field 9 (kuljetusKielto).
                        case 64: {
                            vakio = input.readBool();
                            break;
                        }
                        case 72: {
                            kuljetusKielto = input.readBool();
                            break;
                        }
                    }
                }
            }

            public static DeliveryDestination parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new DeliveryDestination(), data);
            }

            /**
             * Builds a new object and reads input until tag 0 or until an unlisted tag makes parseUnknownField
             * return false.
             */
            public static DeliveryDestination parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new DeliveryDestination().mergeFrom(input);
            }
        }

        /**
         * One recorded route, with fields numbered 1 to 12. Every field is nullable, and null
         * means the field is absent from the encoding.
         */
        public static final class RecordedRoute extends MessageNano {
            private static volatile RecordedRoute[] _emptyArray;
            public String id;
            public String timestamp;
            /**
             * A boxed Boolean, so that absent (null) can be told apart from false. A non-null
             * false is still written.
             */
            public Boolean deleted;
            public String syncMethod;
            public String ogcFid;
            public String pVT;
            public String resourceId;
            public String resourceType;
            public String source;
            public String routeStartTime;
            public String routeEndTime;
            /**
             * Field 12, read and written as raw bytes rather than as a string.
             */
            public byte[] wkbGeometry;

            /**
             * Every caller gets the same zero-length array, so it can be shared without copying.
             */
            public static RecordedRoute[] emptyArray() {
                // Lazily initializes the empty array
                if (_emptyArray == null) {
                    // The second null check inside the lock means only one array is ever created,
                    // even under concurrent first calls. The volatile field makes the stored
                    // reference visible to other threads.
                    synchronized (InternalNano.LAZY_INIT_LOCK) {
                        if (_emptyArray == null) {
                            _emptyArray = new RecordedRoute[0];
                        }
                    }
                }
                return _emptyArray;
            }

            /**
             * Runs clear so that a new instance starts with every field absent.
             */
            public RecordedRoute() {
                clear();
            }

            /**
             * Resets this instance to empty so it can be reused. Every field must be listed here,
             * or a reused instance keeps stale values.
             */
            public RecordedRoute clear() {
                id = null;
                timestamp = null;
                deleted = null;
                syncMethod = null;
                ogcFid = null;
                pVT = null;
                resourceId = null;
                resourceType = null;
                source = null;
                routeStartTime = null;
                routeEndTime = null;
                wkbGeometry = null;
                // -1 is a value no real size can take. Setting it drops any size stored before the
                // fields changed.
                cachedSize = -1;
                return this;
            }

            /**
             * Fields go out in ascending field number, and only non-null ones are written. The
             * null checks here must match computeSerializedSize exactly, or the computed size will
             * not match the bytes written.
             */
            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException, IOException {
                if (id != null) {
                    output.writeString(1, id);
                }
                if (timestamp != null) {
                    output.writeString(2, timestamp);
                }
                // Written whenever non-null, including false.
                if (deleted != null) {
                    output.writeBool(3, deleted.booleanValue());
                }
                if (syncMethod != null) {
                    output.writeString(4, syncMethod);
                }
                if (ogcFid != null) {
                    output.writeString(5, ogcFid);
                }
                if (pVT != null) {
                    output.writeString(6, pVT);
                }
                if (resourceId != null) {
                    output.writeString(7, resourceId);
                }
                if (resourceType != null) {
                    output.writeString(8, resourceType);
                }
                if (source != null) {
                    output.writeString(9, source);
                }
                if (routeStartTime != null) {
                    output.writeString(10, routeStartTime);
                }
                if (routeEndTime != null) {
                    output.writeString(11, routeEndTime);
                }
                if (wkbGeometry != null) {
                    output.writeBytes(12, wkbGeometry);
                }
                super.writeTo(output);
            }

            /**
             * Mirrors writeTo field for field. When adding a field, update clear, writeTo, this
             * method and mergeFrom together.
             */
            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (id != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(1, id);
                }
                if (timestamp != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(2, timestamp);
                }
                if (deleted != null) {
                    size += CodedOutputByteBufferNano.computeBoolSize(3, deleted.booleanValue());
                }
                if (syncMethod != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(4, syncMethod);
                }
                if (ogcFid != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(5, ogcFid);
                }
                if (pVT != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(6, pVT);
                }
                if (resourceId != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(7, resourceId);
                }
                if (resourceType != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(8, resourceType);
                }
                if (source != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(9, source);
                }
                if (routeStartTime != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(10, routeStartTime);
                }
                if (routeEndTime != null) {
                    size += CodedOutputByteBufferNano.computeStringSize(11, routeEndTime);
                }
                if (wkbGeometry != null) {
                    size += CodedOutputByteBufferNano.computeBytesSize(12, wkbGeometry);
                }
                return size;
            }

            /**
             * Unlike the lists in SyncData, a field seen twice here keeps only its last value.
             */
            @Override
            public RecordedRoute mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        // Tags 10 through 98 step by 8 for string fields 1, 2 and 4 to 12, all
                        // with wire type 2.
                        case 10:
                            id = input.readString();
                            break;
                        case 18:
                            timestamp = input.readString();
                            break;
                        // Tag 24 = (3 << 3) | 0, field 3. It uses wire type 0, the varint encoding
                        // for a boolean, which is why it breaks the step of 8.
                        case 24:
                            deleted = input.readBool();
                            break;
                        case 34:
                            syncMethod = input.readString();
                            break;
                        case 42:
                            ogcFid = input.readString();
                            break;
                        case 50:
                            pVT = input.readString();
                            break;
                        case 58:
                            resourceId = input.readString();
                            break;
                        case 66:
                            resourceType = input.readString();
                            break;
                        case 74:
                            source = input.readString();
                            break;
                        case 82:
                            routeStartTime = input.readString();
                            break;
                        case 90:
                            routeEndTime = input.readString();
                            break;
                        // Tag 98 = (12 << 3) | 2, field 12, the bytes field.
                        case 98:
                            wkbGeometry = input.readBytes();
                            break;
                        // Any unlisted tag goes to parseUnknownField. A false result stops the merge, keeping
                        // the fields read so far.
                        default: {
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                        }
                    }
                }
            }

            /**
             * Starts from a fresh instance, so fields not present in data stay null.
             */
            public static RecordedRoute parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new RecordedRoute(), data);
            }

            public static RecordedRoute parseFrom(CodedInputByteBufferNano input) throws IOException {
                return new RecordedRoute()
                        .mergeFrom(input);
            }
        }
    }

}
