/*
 * Holds the global light intensity and auto mode plus per-group entries, where a group's colour
 * may be null.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode

/**
 * A plain class, so it has no generated equals or toString; constructor arguments are exposed
 * under new property names.
 */
class LightLiveData(intensity: Int, autoMode: AutoMode, colorGroups: List<LightGroupLiveData>) {
    val globalLightIntensity: Int = intensity
    val globalLightAutoMode: AutoMode = autoMode
    val groups: List<LightGroupLiveData> = colorGroups
}

data class LightGroupLiveData(
    val groupIndex: Int,
    val intensity: Int,
    val autoMode: AutoMode,
    val color: Long?,
)
