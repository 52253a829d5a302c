/*
 * Holds the global blind level and rotation with their auto modes, plus one entry per group; each
 * group carries its own index, level, rotation and auto modes.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode

data class BlindLiveData(
    val globalBlindLevel: Int,
    val globalBlindRotation: Int,
    val globalBlindLevelAutoMode: AutoMode,
    val globalBlindRotationAutoMode: AutoMode,
    val groups: List<BlindGroupLiveData>,
)

data class BlindGroupLiveData(
    val groupIndex: Int,
    val level: Int,
    val rotation: Int,
    val levelAutoMode: AutoMode,
    val rotationAutoMode: AutoMode,
)
