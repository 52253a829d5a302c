/*
 * Decodes a flat stream of tag and value pairs into one GlobalConfiguration covering temperature,
 * fan, blind and sensor options. Each tag number is itself a variable-width field, and the tag
 * decides how many value bytes follow. Float setpoint values take four bytes, enumerations and
 * counts take a variable-width field, and presence flags take none. The loop makes a single pass,
 * so a repeated tag overwrites the earlier value.
 */
package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.GlobalConfiguration
import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureSetpointMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureUnit

internal object GlobalConfigurationParser {
    /**
     * These are tag numbers as they read after the variable-width tag field is decoded, not byte
     * offsets.
     */
    private const val TEMPERATURE_UNIT_TAG_INDEX = 13
    private const val TEMPERATURE_SETPOINT_MINIMUM_TAG_INDEX = 22
    private const val TEMPERATURE_SETPOINT_MAXIMUM_TAG_INDEX = 30
    private const val TEMPERATURE_SETPOINT_STEP_TAG_INDEX = 38
    private const val TEMPERATURE_SETPOINT_MODE_TAG_INDEX = 53
    private const val TEMPERATURE_DISPLAY_PRECISION_TAG_INDEX = 46

    private const val FAN_STEP_COUNT_TAG_INDEX = 69
    private const val FAN_HAS_AUTO_TAG_INDEX = 79

    private const val GLOBAL_BLIND_ROTATION_MODE_TAG_INDEX = 85

    private const val HAS_GLOBAL_LIGHT_CONTROLS_TAG_INDEX = 63
    private const val HAS_HUMIDITY_TAG_INDEX = 95
    private const val HAS_CO2_TAG_INDEX = 103
    private const val HAS_AMBIENT_TEMPERATURE_TAG_INDEX = 111
    private const val HAS_ECOVUE_TAG_INDEX = 119

    @Suppress("ReplaceCallWithBinaryOperator")
    fun parse(payload: UByteArray): GlobalConfiguration {
        // These defaults are returned for any tag the payload leaves out: Celsius, 0.0 for every
        // float, Absolute mode, zero fan steps, NoRotations and every flag false.
        var temperatureUnit: TemperatureUnit = TemperatureUnit.Celsius
        var setpointMinimum: Float = 0.0f
        var setpointMaximum: Float = 0.0f
        var setpointStep: Float = 0.0f
        var displayPrecision: Float = 0.0f
        var setpointMode: TemperatureSetpointMode = TemperatureSetpointMode.Absolute

        var fanStepCount = 0
        var fanHasAuto = false
        var blindRotationMode: BlindConfigurationMode = BlindConfigurationMode.NoRotations

        var hasGlobalLightControls = false
        var hasHumidity = false
        var hasCo2 = false
        var hasAmbientTemperature = false
        var hasEcovue = false
        var position = 0

        // An empty payload skips the loop and returns all defaults.
        while (position < payload.size) {
            // For example, a one-byte tag field holding 22, followed by four bytes, sets
            // setpointMinimum from those bytes and moves position 1 + 4 = 5.
            val tagSize = BaseParser.getVariablePayloadSize(payload, position)
            val tagIndex = BaseParser.getPayloadChunk(payload, position, tagSize).toUnsignedInt()
            position += tagSize

            // Four is the fixed width of the four float tags, which keep it. Every other branch
            // sets its own width.
            var valueSize = 4

            when (tagIndex) {
                TEMPERATURE_UNIT_TAG_INDEX -> {
                    valueSize = BaseParser.getVariablePayloadSize(payload, position)
                    // Enumerations are read as signed integers and mapped through each enum's
                    // fromInt.
                    temperatureUnit = TemperatureUnit.fromInt(BaseParser.getPayloadChunk(payload, position, valueSize).toSignedInt())
                }
                TEMPERATURE_SETPOINT_MINIMUM_TAG_INDEX -> {
                    setpointMinimum = BaseParser.getPayloadChunk(payload, position, valueSize).toFloat()
                }
                TEMPERATURE_SETPOINT_MAXIMUM_TAG_INDEX -> {
                    setpointMaximum = BaseParser.getPayloadChunk(payload, position, valueSize).toFloat()
                }
                TEMPERATURE_SETPOINT_STEP_TAG_INDEX -> {
                    setpointStep = BaseParser.getPayloadChunk(payload, position, valueSize).toFloat()
                }
                TEMPERATURE_DISPLAY_PRECISION_TAG_INDEX -> {
                    displayPrecision = BaseParser.getPayloadChunk(payload, position, valueSize).toFloat()
                }
                TEMPERATURE_SETPOINT_MODE_TAG_INDEX -> {
                    valueSize = BaseParser.getVariablePayloadSize(payload, position)
                    setpointMode = TemperatureSetpointMode.fromInt(BaseParser.getPayloadChunk(payload, position, valueSize).toSignedInt())
                }
                FAN_STEP_COUNT_TAG_INDEX -> {
                    valueSize = BaseParser.getVariablePayloadSize(payload, position)
                    fanStepCount = BaseParser.getPayloadChunk(payload, position, valueSize).toSignedInt()
                }
                FAN_HAS_AUTO_TAG_INDEX -> {
                    // Presence flags carry no value, so only the tag bytes are consumed.
                    valueSize = 0
                    fanHasAuto = true
                }
                GLOBAL_BLIND_ROTATION_MODE_TAG_INDEX -> {
                    valueSize = BaseParser.getVariablePayloadSize(payload, position)
                    blindRotationMode = BlindConfigurationMode.fromInt(BaseParser.getPayloadChunk(payload, position, valueSize).toSignedInt())
                }
                HAS_GLOBAL_LIGHT_CONTROLS_TAG_INDEX -> {
                    valueSize = 0
                    hasGlobalLightControls = true
                }
                HAS_HUMIDITY_TAG_INDEX -> {
                    valueSize = 0
                    hasHumidity = true
                }
                HAS_CO2_TAG_INDEX -> {
                    valueSize = 0
                    hasCo2 = true
                }
                HAS_AMBIENT_TEMPERATURE_TAG_INDEX -> {
                    valueSize = 0
                    hasAmbientTemperature = true
                }
                HAS_ECOVUE_TAG_INDEX -> {
                    valueSize = 0
                    hasEcovue = true
                }
                else -> {
                    // An unrecognised tag consumes only its own tag bytes, so any value bytes it
                    // carried are read next as a tag.
                    valueSize = 0
                }
            }

            // Position moves once per tag, here, after the branch has read from the position that
            // has not yet advanced.
            position += valueSize
        }

        return GlobalConfiguration(
            temperatureUnit,
            setpointMinimum,
            setpointMaximum,
            setpointStep,
            displayPrecision,
            setpointMode,
            hasGlobalLightControls,
            fanStepCount,
            fanHasAuto,
            blindRotationMode,
            hasHumidity,
            hasCo2,
            hasAmbientTemperature,
            hasEcovue
        )
    }
}
