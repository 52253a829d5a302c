/*
 * Every public builder picks one command code and one target and hands them with a float to the
 * private payload function, which writes them in that order. Group builders pass the caller's
 * index as the target, and global builders pass the 0xFF constant. The fan builders are the only
 * ones whose value depends on a flag, switching between plain and stepped encodings.
 */
package com.quavivex.eclypsesky.livedata.write

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Builds the payloads written to the write characteristic: a command byte, a target byte (a group
 * index, or 0xFF for the global output) and the value as a little-endian float; NaN sets auto mode.
 */
object WriteDataHelper {
    private const val LIGHT_INTENSITY_COMMAND = 1
    private const val BLIND_LEVEL_COMMAND = 2
    private const val BLIND_ROTATION_COMMAND = 3
    private const val FAN_SPEED_COMMAND = 4
    private const val TEMPERATURE_SETPOINT_COMMAND = 5
    /**
     * Narrowed to the byte -1 in payload; since toByte keeps only the low 8 bits, a group index of
     * 255 would match it and 256 would wrap to group 0.
     */
    private const val GLOBAL_TARGET = 0xFF

    // A fan with an auto mode takes stepped values: 0 is off, 1 is auto and speed n is n + 2.
    private const val STEPPED_FAN_AUTO = 1f
    private const val STEPPED_FAN_SPEED_SHIFT = 2

    fun createSetGroupLightIntensityPayload(intensity: Int, groupIndex: Int): ByteArray =
        payload(LIGHT_INTENSITY_COMMAND, groupIndex, intensity.toFloat())

    fun createSetGroupLightIntensityToAutoPayload(groupIndex: Int): ByteArray =
        payload(LIGHT_INTENSITY_COMMAND, groupIndex, Float.NaN)

    fun createSetGlobalLightIntensityPayload(intensity: Int): ByteArray =
        payload(LIGHT_INTENSITY_COMMAND, GLOBAL_TARGET, intensity.toFloat())

    fun createSetGlobalLightIntensityToAutoPayload(): ByteArray =
        payload(LIGHT_INTENSITY_COMMAND, GLOBAL_TARGET, Float.NaN)

    fun createSetGlobalBlindLevelPayload(level: Int): ByteArray =
        payload(BLIND_LEVEL_COMMAND, GLOBAL_TARGET, level.toFloat())

    fun createSetGlobalBlindLevelToAutoPayload(): ByteArray =
        payload(BLIND_LEVEL_COMMAND, GLOBAL_TARGET, Float.NaN)

    fun createSetGlobalBlindRotationPayload(rotation: Int): ByteArray =
        payload(BLIND_ROTATION_COMMAND, GLOBAL_TARGET, rotation.toFloat())

    fun createSetGlobalBlindRotationToAutoPayload(): ByteArray =
        payload(BLIND_ROTATION_COMMAND, GLOBAL_TARGET, Float.NaN)

    fun createSetGroupBlindLevelPayload(level: Int, blindIndex: Int): ByteArray =
        payload(BLIND_LEVEL_COMMAND, blindIndex, level.toFloat())

    fun createSetGroupBlindLevelToAutoPayload(blindIndex: Int): ByteArray =
        payload(BLIND_LEVEL_COMMAND, blindIndex, Float.NaN)

    fun createSetGroupBlindRotationPayload(rotation: Int, blindIndex: Int): ByteArray =
        payload(BLIND_ROTATION_COMMAND, blindIndex, rotation.toFloat())

    fun createSetGroupBlindRotationToAutoPayload(blindIndex: Int): ByteArray =
        payload(BLIND_ROTATION_COMMAND, blindIndex, Float.NaN)

    fun createSetFanSpeedPayload(fanSpeed: Int, hasAutoMode: Boolean): ByteArray {
        // With auto support, speed 3 becomes 5 while 0 stays 0 for off; without it, 3 stays 3.
        // Negative speeds pass through unchanged in both cases.
        val value = if (hasAutoMode && fanSpeed > 0) fanSpeed + STEPPED_FAN_SPEED_SHIFT else fanSpeed
        return payload(FAN_SPEED_COMMAND, GLOBAL_TARGET, value.toFloat())
    }

    fun createSetFanSpeedToAutoPayload(hasAutoMode: Boolean): ByteArray =
        payload(FAN_SPEED_COMMAND, GLOBAL_TARGET, if (hasAutoMode) STEPPED_FAN_AUTO else Float.NaN)

    /**
     * The setpoint is written as given, with no step or range check here.
     */
    fun createSetTemperatureSetpointPayload(setpoint: Float): ByteArray =
        payload(TEMPERATURE_SETPOINT_COMMAND, GLOBAL_TARGET, setpoint)

    /**
     * Six bytes: command, target, then four float bytes. For example, group 2 at intensity 80
     * gives 01 02 00 00 A0 42, since 80f is 0x42A00000 stored lowest byte first.
     */
    private fun payload(command: Int, target: Int, value: Float): ByteArray =
        ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .put(command.toByte())
            .put(target.toByte())
            .putFloat(value)
            .array()
}
