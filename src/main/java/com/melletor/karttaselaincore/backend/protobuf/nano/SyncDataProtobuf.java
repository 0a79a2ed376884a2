package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.CodedOutputByteBufferNano;
import com.google.c.a.InternalNano;
import com.google.c.a.MessageNano;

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
        public void writeTo(CodedOutputByteBufferNano output) throws CodedOutputByteBufferNano.OutOfSpaceException {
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
    }

}
