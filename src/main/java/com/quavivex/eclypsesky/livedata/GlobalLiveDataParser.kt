/*
 * Builds GlobalLiveData from a raw live data buffer, reading the climate values through the
 * livedata extension getters. It works out the fan speed and its auto mode only when the caller
 * states both whether fan auto is supported and whether the fan is analog.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.enums.EcoVue
import com.quavivex.eclypsesky.livedata.enums.HVACStatus
import com.quavivex.eclypsesky.livedata.extensions.getAmbientTemperature
import com.quavivex.eclypsesky.livedata.extensions.getCO2
import com.quavivex.eclypsesky.livedata.extensions.getEcoVue
import com.quavivex.eclypsesky.livedata.extensions.getFanSpeed
import com.quavivex.eclypsesky.livedata.extensions.getFanSpeedFeedback
import com.quavivex.eclypsesky.livedata.extensions.getHVACStatus
import com.quavivex.eclypsesky.livedata.extensions.getHumidity
import com.quavivex.eclypsesky.livedata.extensions.getTemperatureSetpoint

internal object GlobalLiveDataParser {
    fun parse(data: UByteArray, fanAutoSupported: Boolean? = null, isFanAnalog: Boolean? = null): GlobalLiveData {
        val ecoVue = EcoVue.fromInt(getEcoVue(data))
        val ambientTemp = getAmbientTemperature(data)
        val setPointTemp = getTemperatureSetpoint(data)
        val hvacStatus = HVACStatus.fromInt(getHVACStatus(data))
        val humidity = getHumidity(data)
        val co2 = getCO2(data)
        var fanSpeed = 0
        val fanSpeedValue: Float
        var fanAutoMode = AutoMode.NotSupported
        // If either flag is null, the fan stays at speed 0 with NotSupported.
        if (fanAutoSupported != null && isFanAnalog != null) {
            fanSpeedValue = getFanSpeed(data)
            if (fanAutoSupported) {
                fanAutoMode =
                    when (isFanAnalog) {
                        // A non-analog fan signals auto with the value 1, an analog fan with NaN.
                        false -> if (fanSpeedValue == 1f) AutoMode.Full else AutoMode.Manual
                        true -> if (fanSpeedValue.isNaN()) AutoMode.Full else AutoMode.Manual
                    }
            }
            fanSpeed =
                if (fanAutoMode == AutoMode.Full) {
                    // In full auto the reported speed comes from the feedback value rather than
                    // the requested one.
                    getFanSpeedFeedback(data).toInt()
                } else {
                    fanSpeedValue.toInt()
                }
            // Positive non-analog speeds, feedback included, are shifted down by 2; for example, a
            // raw 4 becomes 2.
            if (!isFanAnalog && fanSpeed > 0) {
                fanSpeed -= 2
            }
        }
        return GlobalLiveData(
            ecoVue,
            if (ambientTemp.isNaN()) 0f else ambientTemp,
            if (setPointTemp.isNaN()) 0f else setPointTemp,
            hvacStatus,
            humidity,
            co2,
            fanSpeed,
            fanAutoMode,
        )
    }
}
