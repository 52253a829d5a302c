/*
 * Maps integers to setpoint modes by ordinal: 0 is Absolute, 1 is Relative, and any other value
 * throws IllegalArgumentException.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class TemperatureSetpointMode {
    Absolute,
    Relative;

    companion object {
        fun fromInt(value: Int): TemperatureSetpointMode =
            entries.getOrElse(value) { throw IllegalArgumentException("Unknown setpoint mode $value") }
    }
}
