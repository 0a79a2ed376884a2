/*
 * Round-trip tests of the nano-protobuf SyncData messages. One test fills settings, a stand and
 * two recorded routes, serializes them with MessageNano and parses them back, checking each field,
 * including boxed optionals that stay null when unset. The other reads the first tag of a
 * serialized Stand to confirm the field number and wire type of kuvio.
 */
package com.melletor.karttaselaincore.backend.protobuf.nano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.melletor.karttaselaincore.backend.protobuf.nano.SyncDataProtobuf.SyncData;
import org.junit.Test;

public class SyncDataProtobufTest {

    @Test
    public void syncDataSurvivesARoundTrip() throws Exception {
        SyncData.KarttaselainCoreSetting setting = new SyncData.KarttaselainCoreSetting();
        setting.key = "map_layer_list";
        setting.intValue = 7;
        // Set to false on purpose, so the test shows that an explicit false survives as
        // Boolean.FALSE rather than being dropped.
        setting.boolValue = false;

        SyncData.Stand stand = new SyncData.Stand();
        stand.id = "stand-1";
        stand.deleted = true;
        stand.kuvio = 12.5;
        stand.pala = 3.25;

        SyncData.RecordedRoute first = new SyncData.RecordedRoute();
        first.id = "route-1";
        // Includes 0 and a negative byte, so the bytes must come back unchanged, not as text.
        first.wkbGeometry = new byte[] {1, 2, 3, 0, -1};
        SyncData.RecordedRoute second = new SyncData.RecordedRoute();
        second.id = "route-2";
        second.routeStartTime = "2020-05-01T10:00:00";

        SyncData data = new SyncData();
        data.kscoresettings = new SyncData.KarttaselainCoreSetting[] {setting};
        data.stands = new SyncData.Stand[] {stand};
        data.recordedRoutes = new SyncData.RecordedRoute[] {first, second};

        // Serializes to bytes and parses them into a new message, so every assertion below reads
        // decoded values.
        SyncData parsed = SyncData.parseFrom(MessageNano.toByteArray(data));

        assertEquals(1, parsed.kscoresettings.length);
        assertEquals("map_layer_list", parsed.kscoresettings[0].key);
        assertEquals(Integer.valueOf(7), parsed.kscoresettings[0].intValue);
        assertEquals(Boolean.FALSE, parsed.kscoresettings[0].boolValue);
        // stringValue was never set, so the boxed field decodes as null.
        assertNull(parsed.kscoresettings[0].stringValue);

        assertEquals(1, parsed.stands.length);
        assertEquals("stand-1", parsed.stands[0].id);
        assertEquals(Boolean.TRUE, parsed.stands[0].deleted);
        assertEquals(12.5, parsed.stands[0].kuvio, 0.0);
        assertEquals(3.25, parsed.stands[0].pala, 0.0);

        assertEquals(2, parsed.recordedRoutes.length);
        assertEquals("route-1", parsed.recordedRoutes[0].id);
        assertArrayEquals(new byte[] {1, 2, 3, 0, -1}, parsed.recordedRoutes[0].wkbGeometry);
        assertEquals("route-2", parsed.recordedRoutes[1].id);
        assertEquals("2020-05-01T10:00:00", parsed.recordedRoutes[1].routeStartTime);
        // worksites was never set and decodes as an empty array, not null.
        assertEquals(0, parsed.worksites.length);
    }

    @Test
    public void fieldIsWrittenUnderItsDeclaredNumber() throws Exception {
        // Stand.kuvio is a double (wire type 1, 64-bit) declared as field 9.
        SyncData.Stand stand = new SyncData.Stand();
        stand.kuvio = 1.0;

        CodedInputByteBufferNano input = CodedInputByteBufferNano.newInstance(MessageNano.toByteArray(stand));

        // Only kuvio is set, so the first tag is (9 << 3) | 1 = 73: field 9, wire type 1.
        assertEquals((9 << 3) | 1, input.readTag());
    }
}
