/*
 * Builds a scan record with TagPayload from a room name, a provider's config service UUID and
 * sample manufacturer data, then prints it as hex. It then parses the record back into an
 * AccessPoint and prints its six capability flags. Finally, the access point's service UUID
 * selects the UUID provider whose write and live service UUIDs are printed.
 */
import com.quavivex.eclypsesky.Samples;
import com.quavivex.eclypsesky.TagPayload;
import com.quavivex.eclypsesky.advertise.AccessPoint;
import com.quavivex.eclypsesky.advertise.AdvertisingHelper;
import com.quavivex.eclypsesky.services.IUuidProvider;
import com.quavivex.eclypsesky.services.UnitouchV1UuidProvider;
import com.quavivex.eclypsesky.services.UuidProviderHelper;

import org.junit.Test;

/**
 * Start of the BLE library: parses a scan record as a scanner would receive it from an access
 * point, then finds the GATT services to connect to. Run: mvn -q test -Dtest=ScanRecordExample
 */
public class ScanRecordExample {
    @Test
    public void run() throws Exception {
        byte[] record = TagPayload.scanRecord("Meeting room 3", UnitouchV1UuidProvider.INSTANCE.getConfigServiceUuid(),
                Samples.manufacturerData());
        StringBuilder hex = new StringBuilder();
        for (byte b : record) {
            // Two lowercase hex digits per byte; a negative byte such as -1 prints as ff, not as a
            // sign.
            hex.append(String.format("%02x", b));
        }
        System.out.println("scan record: " + hex);

        AccessPoint accessPoint = AdvertisingHelper.INSTANCE.parseAdvertisingPayload(record);
        System.out.println("access point: " + accessPoint);
        System.out.println("  light " + accessPoint.getSupportLight() + ", blind " + accessPoint.getSupportBlind()
                + ", fan " + accessPoint.getSupportFan() + ", temperature " + accessPoint.getSupportTemperature()
                + ", scene " + accessPoint.getSupportScene() + ", action " + accessPoint.getSupportAction());

        // The provider is chosen from the parsed service UUID alone.
        IUuidProvider services = UuidProviderHelper.INSTANCE.getServiceAndCharacteristicUuids(accessPoint.getServiceUuid());
        System.out.println("services: " + services.getClass().getSimpleName() + ", write " + services.getWriteServiceUuid()
                + ", live " + services.getLiveServiceUuid());
    }
}
