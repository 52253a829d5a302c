/*
 * Maps integers to blind modes by ordinal: 0 is NoRotations, 1 is WithRotations, and any other
 * value throws IllegalArgumentException.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class BlindConfigurationMode {
    NoRotations,
    WithRotations;

    companion object {
        fun fromInt(value: Int): BlindConfigurationMode =
            entries.getOrElse(value) { throw IllegalArgumentException("Unknown blind configuration mode $value") }
    }
}

/**
 * Every mode except NoRotations counts as having rotations.
 */
fun BlindConfigurationMode.hasRotations(): Boolean = this != BlindConfigurationMode.NoRotations
