package com.quavivex.eclypsesky.ble

/**
 * Advertising data structure types of the Bluetooth specification that the library reads.
 */
enum class AdvertisingDataType(val type: UByte) {
    Partial128BitUuids(0x06u),
    Complete128BitUuids(0x07u),
    ShortenedLocalName(0x08u),
    LocalName(0x09u),
    ManufacturerData(0xFFu),
}
