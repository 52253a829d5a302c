/*
 * Maps integers to units by ordinal: 0 is Celsius, 1 is Fahrenheit, and any other value throws
 * IllegalArgumentException.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class TemperatureUnit {
    Celsius,
    Fahrenheit;

    companion object {
        fun fromInt(value: Int): TemperatureUnit =
            entries.getOrElse(value) { throw IllegalArgumentException("Unknown temperature unit $value") }
    }
}
