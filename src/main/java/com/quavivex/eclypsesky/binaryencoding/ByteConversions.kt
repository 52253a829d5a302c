package com.quavivex.eclypsesky.binaryencoding

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Variable-width unsigned integer: 7 bits a byte, lowest group first.
 */
internal fun UByteArray.toUnsignedInt(): Int {
    var value = 0
    forEachIndexed { index, byte -> value = value or ((byte.toInt() and 0x7F) shl (7 * index)) }
    return value
}

/**
 * Variable-width signed integer, zigzag encoded: 0, -1, 1, -2… are stored as 0, 1, 2, 3…
 */
internal fun UByteArray.toSignedInt(): Int {
    val value = toUnsignedInt()
    return (value ushr 1) xor -(value and 1)
}

/**
 * Four bytes, little-endian IEEE 754.
 */
internal fun UByteArray.toFloat(): Float =
    ByteBuffer.wrap(toByteArray()).order(ByteOrder.LITTLE_ENDIAN).float

internal fun UByteArray.toUTF8String(): String = String(toByteArray(), Charsets.UTF_8)
