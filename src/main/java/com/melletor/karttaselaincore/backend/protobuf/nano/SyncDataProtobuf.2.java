package com.melletor.karttaselaincore.backend.protobuf.nano;

import com.google.c.a.a_2;
import com.google.c.a.b_2;
import com.google.c.a.c_2;
import com.google.c.a.e_2;
import com.google.c.a.g;

/**
 * Holds the message types for a sync batch. Each type reads and writes the protobuf wire format. A
 * tag value is (field number << 3) | wire type.
 */
public interface SyncDataProtobuf {

    /**
     * One sync batch. Each array holds one repeated field, numbered 1 to 23 in declaration order.
     * Every field uses wire type 2, so the tags run 10, 18, 26 ... 186 in steps of 8.
     */
    final class SyncData extends e_2 {
        private static volatile SyncData[] _emptyArray;

        /**
         * Every array stays null until its first element is merged in. Readers must treat null the
         * same as an empty list.
         */
        public KarttaselainCoreSetting[] kscoresettings;
        public Assortment[] assortments;
        public ForwardingReceipt[] forwardingReceipts;
        public HarvestingReceipt[] harvestingReceipts;
        public TransportReceipt[] transportReceipts;
        public TransportBundle[] transportBundles;
        public StorageAmount[] storageAmounts;
        public Machine[] machines;
        public LohkoResource[] lohkoResources;
        public Lohko[] lohkos;
        public Storage[] storages;
        public Transportation[] transportations;
        public Worksite[] worksites;
        public WorksiteGeometry[] worksiteGeometries;
        public Stand[] stands;
        public DeliveryDestination[] deliveryDestinations;
        public Product[] products;
        public Contact[] contacts;
        public ConsignmentContract[] consignmentContracts;
        public ConsignmentContractProduct[] consignmentContractProducts;
        public ConsignmentContractDeliveryPoint[] consignmentContractDeliveryPoints;
        public LohkoStand[] lohkoStands;
        public RecordedRoute[] recordedRoutes;

        @Override
        public SyncData mergeFrom(a_2 input) {
            // Repeated fields append rather than replace. Merging two inputs into one instance
            // concatenates their lists in the order read.
            while (true) {
                int tag = input.a();
                switch (tag) {
                    // Protobuf never assigns field number 0, so a tag of 0 cannot belong to a
                    // field and ends the merge.
                    case 0:
                        return this;
                    // Tag 10 = (1 << 3) | 2, field 1, kscoresettings.
                    case 10: {
                        // The element after the loop is always written, so this case needs
                        // arrayLength of at least one.
                        int arrayLength = g.b(input, 10);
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
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new KarttaselainCoreSetting();
                        input.a(newArray[i]);
                        // The field is replaced only after every element has been read. If reading
                        // an element throws, the field still holds its old array.
                        kscoresettings = newArray;
                        break;
                    }
                    // Tag 18 = (2 << 3) | 2, field 2. Same append pattern as field 1.
                    case 18: {
                        int arrayLength = g.b(input, 18);
                        int i = this.assortments == null ? 0 : this.assortments.length;
                        Assortment[] newArray = new Assortment[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.assortments, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Assortment();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Assortment();
                        input.a(newArray[i]);
                        this.assortments = newArray;
                        break;
                    }
                    // Tag 26, field 3.
                    case 26: {
                        int arrayLength = g.b(input, 26);
                        int i = forwardingReceipts == null ? 0 : forwardingReceipts.length;
                        ForwardingReceipt[] newArray = new ForwardingReceipt[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(forwardingReceipts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ForwardingReceipt();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new ForwardingReceipt();
                        input.a(newArray[i]);
                        forwardingReceipts = newArray;
                        break;
                    }
                    // Tag 34, field 4.
                    case 34: {
                        int arrayLength = g.b(input, 34);
                        int i = harvestingReceipts == null ? 0 : harvestingReceipts.length;
                        HarvestingReceipt[] newArray = new HarvestingReceipt[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(harvestingReceipts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new HarvestingReceipt();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new HarvestingReceipt();
                        input.a(newArray[i]);
                        harvestingReceipts = newArray;
                        break;
                    }
                    // Tag 42, field 5.
                    case 42: {
                        int arrayLength = g.b(input, 42);
                        int i = transportReceipts == null ? 0 : transportReceipts.length;
                        TransportReceipt[] newArray = new TransportReceipt[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(transportReceipts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new TransportReceipt();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new TransportReceipt();
                        input.a(newArray[i]);
                        transportReceipts = newArray;
                        break;
                    }
                    // Tag 50, field 6.
                    case 50: {
                        int arrayLength = g.b(input, 50);
                        int i = transportBundles == null ? 0 : transportBundles.length;
                        TransportBundle[] newArray = new TransportBundle[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(transportBundles, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new TransportBundle();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new TransportBundle();
                        input.a(newArray[i]);
                        transportBundles = newArray;
                        break;
                    }
                    // Tag 58, field 7.
                    case 58: {
                        int arrayLength = g.b(input, 58);
                        int i = storageAmounts == null ? 0 : storageAmounts.length;
                        StorageAmount[] newArray = new StorageAmount[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(storageAmounts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new StorageAmount();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new StorageAmount();
                        input.a(newArray[i]);
                        storageAmounts = newArray;
                        break;
                    }
                    // Tag 66, field 8.
                    case 66: {
                        int arrayLength = g.b(input, 66);
                        int i = this.machines == null ? 0 : this.machines.length;
                        Machine[] newArray = new Machine[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.machines, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Machine();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Machine();
                        input.a(newArray[i]);
                        this.machines = newArray;
                        break;
                    }
                    // Tag 74, field 9.
                    case 74: {
                        int arrayLength = g.b(input, 74);
                        int i = lohkoResources == null ? 0 : lohkoResources.length;
                        LohkoResource[] newArray = new LohkoResource[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(lohkoResources, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new LohkoResource();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new LohkoResource();
                        input.a(newArray[i]);
                        lohkoResources = newArray;
                        break;
                    }
                    // Tag 82, field 10.
                    case 82: {
                        int arrayLength = g.b(input, 82);
                        int i = this.lohkos == null ? 0 : this.lohkos.length;
                        Lohko[] newArray = new Lohko[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.lohkos, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Lohko();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Lohko();
                        input.a(newArray[i]);
                        this.lohkos = newArray;
                        break;
                    }
                    // Tag 90, field 11.
                    case 90: {
                        int arrayLength = g.b(input, 90);
                        int i = this.storages == null ? 0 : this.storages.length;
                        Storage[] newArray = new Storage[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.storages, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Storage();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Storage();
                        input.a(newArray[i]);
                        this.storages = newArray;
                        break;
                    }
                    // Tag 98, field 12.
                    case 98: {
                        int arrayLength = g.b(input, 98);
                        int i = this.transportations == null ? 0 : this.transportations.length;
                        Transportation[] newArray = new Transportation[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.transportations, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Transportation();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Transportation();
                        input.a(newArray[i]);
                        this.transportations = newArray;
                        break;
                    }
                    // Tag 106, field 13.
                    case 106: {
                        int arrayLength = g.b(input, 106);
                        int i = this.worksites == null ? 0 : this.worksites.length;
                        Worksite[] newArray = new Worksite[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.worksites, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Worksite();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Worksite();
                        input.a(newArray[i]);
                        this.worksites = newArray;
                        break;
                    }
                    // Tag 114, field 14.
                    case 114: {
                        int arrayLength = g.b(input, 114);
                        int i = worksiteGeometries == null ? 0 : worksiteGeometries.length;
                        WorksiteGeometry[] newArray = new WorksiteGeometry[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(worksiteGeometries, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new WorksiteGeometry();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new WorksiteGeometry();
                        input.a(newArray[i]);
                        worksiteGeometries = newArray;
                        break;
                    }
                    // Tag 122, field 15. This is the last tag below 128, so it is the last one
                    // that fits in a single varint byte.
                    case 122: {
                        int arrayLength = g.b(input, 122);
                        int i = this.stands == null ? 0 : this.stands.length;
                        Stand[] newArray = new Stand[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.stands, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Stand();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Stand();
                        input.a(newArray[i]);
                        this.stands = newArray;
                        break;
                    }
                    // Tag 130 = (16 << 3) | 2, field 16. From here on the tag is over 127 and
                    // takes two varint bytes on the wire.
                    case 130: {
                        int arrayLength = g.b(input, 130);
                        int i = deliveryDestinations == null ? 0 : deliveryDestinations.length;
                        DeliveryDestination[] newArray = new DeliveryDestination[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(deliveryDestinations, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new DeliveryDestination();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new DeliveryDestination();
                        input.a(newArray[i]);
                        deliveryDestinations = newArray;
                        break;
                    }
                    // Tag 138, field 17.
                    case 138: {
                        int arrayLength = g.b(input, 138);
                        int i = this.products == null ? 0 : this.products.length;
                        Product[] newArray = new Product[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.products, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Product();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Product();
                        input.a(newArray[i]);
                        this.products = newArray;
                        break;
                    }
                    // Tag 146, field 18.
                    case 146: {
                        int arrayLength = g.b(input, 146);
                        int i = this.contacts == null ? 0 : this.contacts.length;
                        Contact[] newArray = new Contact[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(this.contacts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new Contact();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new Contact();
                        input.a(newArray[i]);
                        this.contacts = newArray;
                        break;
                    }
                    // Tag 154, field 19.
                    case 154: {
                        int arrayLength = g.b(input, 154);
                        int i = consignmentContracts == null ? 0 : consignmentContracts.length;
                        ConsignmentContract[] newArray = new ConsignmentContract[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(consignmentContracts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ConsignmentContract();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new ConsignmentContract();
                        input.a(newArray[i]);
                        consignmentContracts = newArray;
                        break;
                    }
                    // Tag 162, field 20.
                    case 162: {
                        int arrayLength = g.b(input, 162);
                        int i = consignmentContractProducts == null ? 0 : consignmentContractProducts.length;
                        ConsignmentContractProduct[] newArray = new ConsignmentContractProduct[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(consignmentContractProducts, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ConsignmentContractProduct();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new ConsignmentContractProduct();
                        input.a(newArray[i]);
                        consignmentContractProducts = newArray;
                        break;
                    }
                    // Tag 170, field 21.
                    case 170: {
                        int arrayLength = g.b(input, 170);
                        int i = consignmentContractDeliveryPoints == null ? 0 : consignmentContractDeliveryPoints.length;
                        ConsignmentContractDeliveryPoint[] newArray = new ConsignmentContractDeliveryPoint[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(consignmentContractDeliveryPoints, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new ConsignmentContractDeliveryPoint();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new ConsignmentContractDeliveryPoint();
                        input.a(newArray[i]);
                        consignmentContractDeliveryPoints = newArray;
                        break;
                    }
                    // Tag 178, field 22.
                    case 178: {
                        int arrayLength = g.b(input, 178);
                        int i = lohkoStands == null ? 0 : lohkoStands.length;
                        LohkoStand[] newArray = new LohkoStand[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(lohkoStands, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new LohkoStand();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new LohkoStand();
                        input.a(newArray[i]);
                        lohkoStands = newArray;
                        break;
                    }
                    // Tag 186 = (23 << 3) | 2, field 23, the highest field read here.
                    case 186: {
                        int arrayLength = g.b(input, 186);
                        int i = recordedRoutes == null ? 0 : recordedRoutes.length;
                        RecordedRoute[] newArray = new RecordedRoute[i + arrayLength];
                        if (i != 0) {
                            System.arraycopy(recordedRoutes, 0, newArray, 0, i);
                        }
                        for (; i < newArray.length - 1; i++) {
                            newArray[i] = new RecordedRoute();
                            input.a(newArray[i]);
                            input.a();
                        }
                        // Last one without readTag.
                        newArray[i] = new RecordedRoute();
                        input.a(newArray[i]);
                        recordedRoutes = newArray;
                        break;
                    }
                    // Any tag not listed above goes to g.a. A false result ends the merge, keeping
                    // everything read so far.
                    default: {
                        if (!g.a(input, tag)) {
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
        public static SyncData parseFrom(byte[] data) {
            return e_2.mergeFrom(new SyncData(), data);
        }

        /**
         * Also starts from a fresh instance. To append to existing lists, call mergeFrom on that
         * instance instead.
         */
        public static SyncData parseFrom(a_2 input) {
            return new SyncData().mergeFrom(input);
        }

        /**
         * One recorded route, with fields numbered 1 to 12. Every field is nullable, and null
         * means the field is absent from the encoding.
         */
        public static final class RecordedRoute extends e_2 {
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
                    synchronized (c_2.c) {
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
            public void writeTo(b_2 output) throws b_2.a_2 {
                if (id != null) {
                    output.a(1, id);
                }
                if (timestamp != null) {
                    output.a(2, timestamp);
                }
                // Written whenever non-null, including false.
                if (deleted != null) {
                    output.a(3, deleted.booleanValue());
                }
                if (syncMethod != null) {
                    output.a(4, syncMethod);
                }
                if (ogcFid != null) {
                    output.a(5, ogcFid);
                }
                if (pVT != null) {
                    output.a(6, pVT);
                }
                if (resourceId != null) {
                    output.a(7, resourceId);
                }
                if (resourceType != null) {
                    output.a(8, resourceType);
                }
                if (source != null) {
                    output.a(9, source);
                }
                if (routeStartTime != null) {
                    output.a(10, routeStartTime);
                }
                if (routeEndTime != null) {
                    output.a(11, routeEndTime);
                }
                if (wkbGeometry != null) {
                    output.a(12, wkbGeometry);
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
                    size += b_2.b(1, id);
                }
                if (timestamp != null) {
                    size += b_2.b(2, timestamp);
                }
                if (deleted != null) {
                    size += b_2.b(3, deleted.booleanValue());
                }
                if (syncMethod != null) {
                    size += b_2.b(4, syncMethod);
                }
                if (ogcFid != null) {
                    size += b_2.b(5, ogcFid);
                }
                if (pVT != null) {
                    size += b_2.b(6, pVT);
                }
                if (resourceId != null) {
                    size += b_2.b(7, resourceId);
                }
                if (resourceType != null) {
                    size += b_2.b(8, resourceType);
                }
                if (source != null) {
                    size += b_2.b(9, source);
                }
                if (routeStartTime != null) {
                    size += b_2.b(10, routeStartTime);
                }
                if (routeEndTime != null) {
                    size += b_2.b(11, routeEndTime);
                }
                if (wkbGeometry != null) {
                    size += b_2.b(12, wkbGeometry);
                }
                return size;
            }

            /**
             * Unlike the lists in SyncData, a field seen twice here keeps only its last value.
             */
            @Override
            public RecordedRoute mergeFrom(a_2 input) {
                while (true) {
                    int tag = input.a();
                    switch (tag) {
                        case 0:
                            return this;
                        // Tags 10 through 98 step by 8 for string fields 1, 2 and 4 to 12, all
                        // with wire type 2.
                        case 10:
                            id = input.f();
                            break;
                        case 18:
                            timestamp = input.f();
                            break;
                        // Tag 24 = (3 << 3) | 0, field 3. It uses wire type 0, the varint encoding
                        // for a boolean, which is why it breaks the step of 8.
                        case 24:
                            deleted = input.e();
                            break;
                        case 34:
                            syncMethod = input.f();
                            break;
                        case 42:
                            ogcFid = input.f();
                            break;
                        case 50:
                            pVT = input.f();
                            break;
                        case 58:
                            resourceId = input.f();
                            break;
                        case 66:
                            resourceType = input.f();
                            break;
                        case 74:
                            source = input.f();
                            break;
                        case 82:
                            routeStartTime = input.f();
                            break;
                        case 90:
                            routeEndTime = input.f();
                            break;
                        // Tag 98 = (12 << 3) | 2, field 12, the bytes field.
                        case 98:
                            wkbGeometry = input.g();
                            break;
                        // Any unlisted tag goes to g.a. A false result stops the merge, keeping
                        // the fields read so far.
                        default: {
                            if (!g.a(input, tag)) {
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
            public static RecordedRoute parseFrom(byte[] data) {
                return e_2.mergeFrom(new RecordedRoute(), data);
            }

            public static RecordedRoute parseFrom(a_2 input) {
                return new RecordedRoute()
                        .mergeFrom(input);
            }
        }
    }
}
