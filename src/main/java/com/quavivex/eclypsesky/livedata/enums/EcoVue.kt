/*
 * Maps integers by ordinal: 0 is Off, 1 Green, 2 Yellow and 3 Red; any other value throws.
 */
package com.quavivex.eclypsesky.livedata.enums

enum class EcoVue {
    Off,
    Green,
    Yellow,
    Red;

    companion object {
        fun fromInt(value: Int): EcoVue =
            entries.getOrElse(value) { throw IllegalArgumentException("Unknown EcoVue state $value") }
    }
}
