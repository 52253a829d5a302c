/*
 * Maps integers by ordinal: 0 is Off, 1 Heating and 2 Cooling; any other value throws.
 */
package com.quavivex.eclypsesky.livedata.enums

enum class HVACStatus {
    Off,
    Heating,
    Cooling;

    companion object {
        fun fromInt(value: Int): HVACStatus =
            entries.getOrElse(value) { throw IllegalArgumentException("Unknown HVAC status $value") }
    }
}
