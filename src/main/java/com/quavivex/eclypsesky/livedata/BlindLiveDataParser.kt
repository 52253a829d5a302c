/*
 * Turns raw blind live data into a BlindLiveData that holds one whole-system entry and one entry
 * per configured group. parse reads the level, the rotation and their feedback values through the
 * livedata extension getters. createBlindLiveData then decides, for each entry, whether it runs in
 * full auto, manual or unsupported mode, and picks which value to report. The private
 * BlindLiveDataStruct only carries these results until they are copied into the public types.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.BlindConfiguration
import com.quavivex.eclypsesky.configuration.enums.hasRotations
import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupLevel
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupLevelFeedback
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupRotation
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupRotationFeedback
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindLevel
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindLevelFeedback
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindRotation
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindRotationFeedback

internal object BlindLiveDataParser {
    fun parse(
        data: UByteArray,
        globalHasSupportForRotations: Boolean,
        blindConfigurations: List<BlindConfiguration>,
    ): BlindLiveData {
        val globalMode =
            createBlindLiveData(
                -1,
                blindConfigurations.filter { it.isEnabled }.all { it.isAutoSupported },
                globalHasSupportForRotations,
                getGlobalBlindLevel(data),
                getGlobalBlindLevelFeedback(data),
                getGlobalBlindRotation(data),
                getGlobalBlindRotationFeedback(data),
            )
        val groups =
            blindConfigurations
                .map { configuration ->
                    createBlindLiveData(
                        configuration.groupIndex,
                        configuration.isAutoSupported,
                        configuration.blindConfiguration.hasRotations(),
                        getBlindGroupLevel(data, configuration.groupIndex),
                        getBlindGroupLevelFeedback(data, configuration.groupIndex),
                        getBlindGroupRotation(data, configuration.groupIndex),
                        getBlindGroupRotationFeedback(data, configuration.groupIndex),
                    )
                }
        return BlindLiveData(globalMode.level, globalMode.rotation, globalMode.levelAutoMode, globalMode.rotationAutoMode, groups.map {
            BlindGroupLiveData(it.index, it.level, it.rotation, it.levelAutoMode, it.rotationAutoMode)
        })
    }

    private fun createBlindLiveData(
        index: Int,
        isBlindAutoSupported: Boolean,
        isBlindRotationAutoSupported: Boolean,
        blindLevel: Float,
        levelFeedback: Float,
        blindRotation: Float,
        rotationFeedback: Float,
    ): BlindLiveDataStruct {
        val blindLevelAutoMode =
            when (isBlindAutoSupported) {
                false -> AutoMode.NotSupported
                // A NaN level is read as the blind running fully in auto.
                true -> if (blindLevel.isNaN()) AutoMode.Full else AutoMode.Manual
            }
        val blindRotationAutoMode =
            when (isBlindRotationAutoSupported && isBlindAutoSupported) {
                false -> AutoMode.NotSupported
                true -> if (blindRotation.isNaN()) AutoMode.Full else AutoMode.Manual
            }
        return BlindLiveDataStruct(
            index,
            if (blindLevelAutoMode == AutoMode.Full) {
                // Example: with auto supported, a NaN level and feedback of 42.7 give Full and
                // level 42, while a level of 30.0 gives Manual and 30. When auto is unsupported, a
                // NaN level converts to 0.
                levelFeedback.toInt()
            } else {
                blindLevel.toInt()
            },
            if (blindRotationAutoMode == AutoMode.Full) {
                rotationFeedback.toInt()
            } else {
                blindRotation.toInt()
            },
            blindLevelAutoMode,
            blindRotationAutoMode,
        )
    }

    private class BlindLiveDataStruct(
        val index: Int,
        val level: Int,
        val rotation: Int,
        val levelAutoMode: AutoMode,
        val rotationAutoMode: AutoMode,
    )
}
