/*
 * Builds BLE scan records with TagPayload.scanRecord around the shared sample manufacturer data,
 * then checks what AdvertisingHelper reads from them: the name, the service UUID, a revision above
 * the Int range and six capability flags. A second test cuts or removes part of a record. It
 * expects each failure as a ParsingException whose cause shows which kind of error occurred.
 */
package com.quavivex.eclypsesky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quavivex.eclypsesky.advertise.AccessPoint;
import com.quavivex.eclypsesky.advertise.AdvertisingHelper;
import com.quavivex.eclypsesky.exceptions.ParsingException;
import com.quavivex.eclypsesky.services.UnitouchV2UuidProvider;
import com.quavivex.eclypsesky.services.UuidProviderHelper;

import org.junit.Test;

import java.util.Arrays;

public class AdvertisingHelperTest {
    private static final String SERVICE = UnitouchV2UuidProvider.INSTANCE.getConfigServiceUuid();

    @Test
    public void parsesTheAccessPointOfAScanRecord() throws Exception {
        AccessPoint accessPoint = AdvertisingHelper.INSTANCE.parseAdvertisingPayload(
                TagPayload.scanRecord("Lobby AP", SERVICE, Samples.manufacturerData()));
        assertEquals("Lobby AP", accessPoint.getName());
        assertEquals(SERVICE, accessPoint.getServiceUuid());
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647) and takes five varint bytes, so
        // the revision has to be read as a long.
        assertEquals(3_000_000_000L, accessPoint.getRevision());
        // The sample capability value 0b100101 has three bits set, which matches the three flags
        // expected true here; the other three must stay false.
        assertTrue(accessPoint.getSupportLight() && accessPoint.getSupportFan() && accessPoint.getSupportAction());
        assertFalse(accessPoint.getSupportBlind() || accessPoint.getSupportTemperature() || accessPoint.getSupportScene());
        assertSame(UnitouchV2UuidProvider.INSTANCE, UuidProviderHelper.INSTANCE.getServiceAndCharacteristicUuids(accessPoint.getServiceUuid()));
        // The platform pads the record with zeros after its last structure.
        byte[] padded = Arrays.copyOf(TagPayload.scanRecord("Lobby AP", SERVICE, Samples.manufacturerData()), 62);
        // The unpadded record is 44 bytes (3 of flags, 10 of name, 18 of UUID, 13 of manufacturer
        // data), so 18 zero bytes follow it here.
        assertEquals("Lobby AP", AdvertisingHelper.INSTANCE.parseAdvertisingPayload(padded).getName());
    }

    @Test
    public void wrapsEveryFailureInParsingException() {
        byte[] record = TagPayload.scanRecord("Lobby AP", SERVICE, Samples.manufacturerData());
        // Dropping the last byte leaves the manufacturer structure one byte shorter than its
        // length byte claims.
        ParsingException truncated = assertThrows(ParsingException.class,
                () -> AdvertisingHelper.INSTANCE.parseAdvertisingPayload(Arrays.copyOf(record, record.length - 1)));
        assertTrue(truncated.getCause() instanceof IndexOutOfBoundsException);
        // Without its name structure (3 bytes of flags, then 10 of name) the record is refused.
        byte[] nameless = new byte[record.length - 10];
        System.arraycopy(record, 0, nameless, 0, 3);
        // Copies everything from offset 13, just past the name structure: 31 bytes, for a 34-byte
        // record.
        System.arraycopy(record, 13, nameless, 3, record.length - 13);
        ParsingException missing = assertThrows(ParsingException.class, () -> AdvertisingHelper.INSTANCE.parseAdvertisingPayload(nameless));
        assertTrue(missing.getCause() instanceof IllegalArgumentException);
    }
}
