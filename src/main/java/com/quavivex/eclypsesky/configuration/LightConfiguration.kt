/*
 * Holds a light group's settings; capabilities is a bitmask of LightConfigurationMode values, read
 * through three flag properties, and the colour temperature bounds may be null.
 */
package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.configuration.enums.LightConfigurationMode

data class LightConfiguration(
    val groupIndex: Int,
    val groupName: String,
    val capabilities: Int,
    val isAutoSupported: Boolean,
    val isEnabled: Boolean,
    val colorTempMin: Int?,
    val colorTempMax: Int?,
) {
    val isDimmable: Boolean get() = has(LightConfigurationMode.Dimmable)
    val isColorTunable: Boolean get() = has(LightConfigurationMode.ColorTunable)
    val isWhiteTunable: Boolean get() = has(LightConfigurationMode.WhiteTunable)

    /**
     * Masks one flag: capabilities 5 reports Dimmable and WhiteTunable but not ColorTunable.
     */
    private fun has(mode: LightConfigurationMode): Boolean = capabilities and mode.value != 0
}
