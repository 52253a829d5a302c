/*
 * Holds an access point's advertised service UUID, name, revision and capability bits, with one
 * Boolean property for each bit from 0 to 5.
 */
package com.quavivex.eclypsesky.advertise

data class AccessPoint(
    val serviceUuid: String,
    val name: String,
    val revision: Long,
    val capabilities: UInt,
) {
    val supportLight: Boolean get() = hasCapability(0)
    val supportBlind: Boolean get() = hasCapability(1)
    val supportFan: Boolean get() = hasCapability(2)
    val supportTemperature: Boolean get() = hasCapability(3)
    val supportScene: Boolean get() = hasCapability(4)
    val supportAction: Boolean get() = hasCapability(5)

    /**
     * Tests one bit: capabilities 0b101 makes light and fan true and blind false.
     */
    private fun hasCapability(bit: Int): Boolean = capabilities and (1u shl bit) != 0u
}
