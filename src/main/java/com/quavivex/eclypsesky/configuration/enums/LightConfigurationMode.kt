package com.quavivex.eclypsesky.configuration.enums

/**
 * Capability flags of a light group; a group's capabilities are these values or-ed together.
 */
enum class LightConfigurationMode(val value: Int) {
    None(0),
    Dimmable(1),
    ColorTunable(2),
    WhiteTunable(4),
}
