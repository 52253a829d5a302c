/*
 * Holds device-wide settings: the temperature unit, setpoint minimum, maximum, step and display
 * precision, and the setpoint mode. It also holds the global light and fan options, the blind
 * rotation mode and flags for which sensors exist.
 */
package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureSetpointMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureUnit

data class GlobalConfiguration(
    val temperatureUnit: TemperatureUnit,
    val temperatureMinimumSetpoint: Float,
    val temperatureMaximumSetpoint: Float,
    val temperatureSetpointStep: Float,
    val temperatureDisplayPrecision: Float,
    val temperatureSetpointMode: TemperatureSetpointMode,
    val hasGlobalLightControls: Boolean,
    val fanStepCount: Int,
    val fanAutoSupported: Boolean,
    val blindConfiguration: BlindConfigurationMode,
    val hasHumidity: Boolean,
    val hasCO2: Boolean,
    val hasAmbientTemperature: Boolean,
    val hasEcoVue: Boolean,
)
