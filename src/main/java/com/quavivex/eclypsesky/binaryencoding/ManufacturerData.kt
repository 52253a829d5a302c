/*
 * Holds a commissioning-mode flag together with unsigned revision and capability values.
 */
package com.quavivex.eclypsesky.binaryencoding

data class ManufacturerData(
    val isInCommissioningMode: Boolean,
    val revision: UInt,
    val capabilities: UInt,
)
