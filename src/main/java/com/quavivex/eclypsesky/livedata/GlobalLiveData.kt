/*
 * Holds global readings: a four-valued state, ambient temperature and setpoint as floats, HVAC
 * status, humidity, CO2, and fan speed with its auto mode.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.enums.EcoVue
import com.quavivex.eclypsesky.livedata.enums.HVACStatus

data class GlobalLiveData(
    val ecoVue: EcoVue,
    val ambientTemperature: Float,
    val temperatureSetpoint: Float,
    val hvacStatus: HVACStatus,
    val humidity: Int,
    val co2: Int,
    val fanSpeed: Int,
    val fanSpeedAutoMode: AutoMode,
)
