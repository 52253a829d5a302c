package com.quavivex.eclypsesky.livedata.extensions

import com.quavivex.eclypsesky.binaryencoding.BaseParser
import com.quavivex.eclypsesky.binaryencoding.toFloat

// Readers of the live-data characteristics: little-endian fields at fixed offsets, floats unless
// said otherwise. A NaN command value means the output is in auto mode.

private fun readFloat(data: UByteArray, offset: Int): Float = BaseParser.getPayloadChunk(data, offset, 4).toFloat()

private fun readUnsigned(data: UByteArray, offset: Int, size: Int): Long =
    BaseParser.getPayloadChunk(data, offset, size).foldIndexed(0L) { index, value, byte -> value or (byte.toLong() shl (8 * index)) }

// Global characteristic
internal fun getEcoVue(data: UByteArray): Int = data[0].toInt()

internal fun getAmbientTemperature(data: UByteArray): Float = readFloat(data, 1)

internal fun getTemperatureSetpoint(data: UByteArray): Float = readFloat(data, 5)

internal fun getHVACStatus(data: UByteArray): Int = data[9].toInt()

internal fun getHumidity(data: UByteArray): Int = data[10].toInt()

internal fun getCO2(data: UByteArray): Int = readUnsigned(data, 11, 2).toInt()

internal fun getFanSpeed(data: UByteArray): Float = readFloat(data, 13)

internal fun getFanSpeedFeedback(data: UByteArray): Float = readFloat(data, 17)

// Lights characteristic: the global intensity and its feedback, then 12 bytes a group
private fun lightGroupOffset(groupIndex: Int): Int = 8 + 12 * groupIndex

internal fun UByteArray.getGlobalLightIntensity(): Float = readFloat(this, 0)

internal fun UByteArray.getGlobalLightIntensityFeedback(): Float = readFloat(this, 4)

internal fun UByteArray.getLightGroupIntensity(groupIndex: Int): Float = readFloat(this, lightGroupOffset(groupIndex))

internal fun UByteArray.getLightGroupIntensityFeedback(groupIndex: Int): Float = readFloat(this, lightGroupOffset(groupIndex) + 4)

/** The group's colour, 0 when it has none. */
internal fun UByteArray.getLightGroupColor(groupIndex: Int): Long = readUnsigned(this, lightGroupOffset(groupIndex) + 8, 4)

// Blinds characteristic: the global level, rotation and their feedbacks, then 16 bytes a group
private fun blindGroupOffset(groupIndex: Int): Int = 16 + 16 * groupIndex

internal fun getGlobalBlindLevel(data: UByteArray): Float = readFloat(data, 0)

internal fun getGlobalBlindLevelFeedback(data: UByteArray): Float = readFloat(data, 4)

internal fun getGlobalBlindRotation(data: UByteArray): Float = readFloat(data, 8)

internal fun getGlobalBlindRotationFeedback(data: UByteArray): Float = readFloat(data, 12)

internal fun getBlindGroupLevel(data: UByteArray, groupIndex: Int): Float = readFloat(data, blindGroupOffset(groupIndex))

internal fun getBlindGroupLevelFeedback(data: UByteArray, groupIndex: Int): Float = readFloat(data, blindGroupOffset(groupIndex) + 4)

internal fun getBlindGroupRotation(data: UByteArray, groupIndex: Int): Float = readFloat(data, blindGroupOffset(groupIndex) + 8)

internal fun getBlindGroupRotationFeedback(data: UByteArray, groupIndex: Int): Float = readFloat(data, blindGroupOffset(groupIndex) + 12)
