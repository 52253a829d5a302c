/*
 * Turns raw BLE advertisement bytes into AccessPoint values and lists the configuration service
 * UUIDs that a scan can filter on. parseAdvertisingPayload walks the whole scan record and picks
 * out the local name, the 128-bit service UUID and the manufacturer data. It hands the
 * manufacturer bytes to ManufacturerDataParser. parseManufacturerData skips the scan record and
 * parses manufacturer bytes alone. Both wrap any failure, including missing fields and
 * out-of-range reads, in ParsingException.
 */
package com.quavivex.eclypsesky.advertise

import com.quavivex.eclypsesky.binaryencoding.ManufacturerData
import com.quavivex.eclypsesky.binaryencoding.ManufacturerDataParser
import com.quavivex.eclypsesky.binaryencoding.toUTF8String
import com.quavivex.eclypsesky.ble.AdvertisingDataType
import com.quavivex.eclypsesky.exceptions.ParsingException
import com.quavivex.eclypsesky.services.UnitouchV1UuidProvider
import com.quavivex.eclypsesky.services.UnitouchV2UuidProvider
import com.quavivex.eclypsesky.util.ByteHelper

object AdvertisingHelper {

    /**
     * Returns advertised service UUIDs supported by this library.
     */
    fun getAdvertisedServiceUuids(): Array<String> {
        // Builds a new array on each call, with the V1 configuration service UUID before the V2
        // one.
        return arrayOf(
            UnitouchV1UuidProvider.configServiceUuid,
            UnitouchV2UuidProvider.configServiceUuid
        )
    }

    /**
     * Returns the access point from the scanned advertisement packet.
     */
    @Throws(ParsingException::class)
    fun parseAdvertisingPayload(scanRecord: ByteArray): AccessPoint {
        // As unsigned bytes, length bytes above 127 stay positive when they are read as sizes.
        val rawData = scanRecord.toUByteArray()
        try {
            var accessPointName: String? = null
            var serviceUuid: String? = null
            var manufacturerData: ManufacturerData? = null
            var position = 0

            // Each advertising structure is a length byte, a type byte, then its data bytes;
            // structures follow one another until the record ends or a zero length byte starts
            // its padding.
            while (position < rawData.size && rawData[position].toInt() != 0) {
                // A structure needs at least its length and type bytes. A data run past the end is
                // not checked here, but it makes copyOfRange throw, and the catch below turns that
                // into ParsingException.
                require(rawData.size >= position + 2) { "Scan record is invalid." }

                // The length byte also counts the type byte, so a length of 5 gives 4 data bytes
                // and a length of 1 gives none.
                val recordSize = (rawData[position++].toUByte().toInt() - 1)
                val dataType = rawData[position++]

                // If several structures carry the same field, the last one read wins.
                if (dataType == AdvertisingDataType.ShortenedLocalName.type || dataType == AdvertisingDataType.LocalName.type) {
                    accessPointName = rawData.copyOfRange(position, position + recordSize).toUTF8String()
                }
                else if (dataType == AdvertisingDataType.Partial128BitUuids.type || dataType == AdvertisingDataType.Complete128BitUuids.type) {
                    serviceUuid = ByteHelper.getUuidAsStringFromByteArray(rawData.copyOfRange(position, position + recordSize))
                }
                else if (dataType == AdvertisingDataType.ManufacturerData.type) {
                    manufacturerData = ManufacturerDataParser.parse(rawData.copyOfRange(position, position + recordSize))
                }
                position += recordSize
            }

            // All three fields must be present. A null throws IllegalArgumentException, which is
            // rewrapped as ParsingException.
            requireNotNull(accessPointName) { "Scan record doesn't contain access point name." }
            requireNotNull(serviceUuid) { "Scan record doesn't contain access point service UUID." }
            requireNotNull(manufacturerData) { "Scan record doesn't contain access point expected manufacturer data." }

            return AccessPoint(
                serviceUuid,
                accessPointName,
                manufacturerData.revision.toUInt().toLong(),
                manufacturerData.capabilities
            )
        }
        catch (ex: Throwable) {
            throw ParsingException(ex)
        }
    }

    /**
     * Returns minimum information about the access point from the scanned advertisement packet.
     */
    @Throws(ParsingException::class)
    fun parseManufacturerData(manufacturerDataPacket: ByteArray): AccessPoint {
        try {
            val rawManufacturerData = manufacturerDataPacket.toUByteArray()
            val data = ManufacturerDataParser.parse(rawManufacturerData)
            // The manufacturer bytes hold no name or service UUID, so both are returned as empty
            // strings.
            return AccessPoint(
                "",
                "",
                data.revision.toUInt().toLong(),
                data.capabilities
            )
        }
        catch (ex: Throwable) {
            throw ParsingException(ex)
        }
    }
}
