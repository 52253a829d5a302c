/*
 * Turns a raw unsigned byte buffer into light live data made of one global value and one entry per
 * light group configuration. Both the global value and each group value go through
 * createLightLiveData, which picks the auto mode and the intensity to report. The group results
 * are then copied into LightGroupLiveData. Auto support for the global value is decided from
 * enabled configurations only, while groups are built from every configuration in the list.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.LightConfiguration
import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.extensions.getGlobalLightIntensity
import com.quavivex.eclypsesky.livedata.extensions.getGlobalLightIntensityFeedback
import com.quavivex.eclypsesky.livedata.extensions.getLightGroupColor
import com.quavivex.eclypsesky.livedata.extensions.getLightGroupIntensity
import com.quavivex.eclypsesky.livedata.extensions.getLightGroupIntensityFeedback

internal object LightLiveDataParser {
    fun parse(data: UByteArray, configurations: List<LightConfiguration>): LightLiveData {
        val activeConfigurations =
            configurations.filter { it.isEnabled }

        // all returns true on an empty list, so with no enabled configuration the global value
        // counts as auto-supported.
        val isAutoSupported = activeConfigurations.all { it.isAutoSupported }

        // Index -1 and color 0 mark the global entry; a color of 0 later becomes null.
        val globalData = createLightLiveData(
            groupIndex = -1,
            hasAuto = isAutoSupported,
            intensity = data.getGlobalLightIntensity(),
            intensityFeedback = data.getGlobalLightIntensityFeedback(),
            color = 0
        )

        val groupsData = configurations.map { configuration ->

            createLightLiveData(
                groupIndex = configuration.groupIndex,
                hasAuto = configuration.isAutoSupported,
                intensity = data.getLightGroupIntensity(configuration.groupIndex),
                intensityFeedback = data.getLightGroupIntensityFeedback(configuration.groupIndex),
                color = data.getLightGroupColor(configuration.groupIndex).toLong()
            )
        }

        return LightLiveData(
            intensity = globalData.intensity,
            autoMode = globalData.autoMode,
            colorGroups = groupsData.map { LightGroupLiveData(it.index, it.intensity, it.autoMode, it.color) }
        )
    }

    private fun createLightLiveData(
        groupIndex: Int,
        hasAuto: Boolean,
        intensity: Float,
        intensityFeedback: Float,
        color: Long
    ): LightLiveDataStruct {
        // The order of checks matters: a missing auto support wins even when intensity is NaN, and
        // a NaN intensity marks full auto.
        val autoMode = when {
            !hasAuto -> AutoMode.NotSupported
            intensity.isNaN() -> AutoMode.Full
            else -> AutoMode.Manual
        }

        // In full auto the commanded intensity is NaN, so the feedback is reported instead; for
        // example, intensity NaN with feedback 42.7 gives 42, since toInt truncates.
        val value: Int = when (autoMode) {
            AutoMode.Full -> intensityFeedback.toInt()
            else -> intensity.toInt()
        }

        return LightLiveDataStruct(
            index = groupIndex,
            intensity = value,
            autoMode = autoMode,
            color = if (color != 0L) color else null
        )
    }

    private class LightLiveDataStruct(
        val index: Int,
        val intensity: Int,
        val autoMode: AutoMode,
        val color: Long?
    )
}
