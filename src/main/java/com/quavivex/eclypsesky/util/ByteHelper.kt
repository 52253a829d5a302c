package com.quavivex.eclypsesky.util

import java.nio.ByteBuffer
import java.util.UUID

object ByteHelper {
    /**
     * A 128-bit UUID as advertised (least significant byte first) in its usual text form.
     */
    fun getUuidAsStringFromByteArray(bytes: UByteArray): String {
        val buffer = ByteBuffer.wrap(bytes.reversedArray().toByteArray())
        return UUID(buffer.long, buffer.long).toString()
    }
}
