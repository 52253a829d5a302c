package com.quavivex.eclypsesky.binaryencoding

// The same conversions in plain-call form, for the parsers that call them that way.

internal fun toUnsignedInt(bytes: UByteArray): Int = bytes.toUnsignedInt()

internal fun toSignedInt(bytes: UByteArray): Int = bytes.toSignedInt()

internal fun toUTF8String(bytes: UByteArray): String = bytes.toUTF8String()
