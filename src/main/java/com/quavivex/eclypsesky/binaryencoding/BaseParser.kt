package com.quavivex.eclypsesky.binaryencoding

internal object BaseParser {
    /**
     * Width of the variable-width integer starting at [index]: the bytes up to and including the
     * first one whose high bit is clear.
     */
    fun getVariablePayloadSize(payload: UByteArray, index: Int): Int {
        var position = index
        while (payload[position].toInt() and 0x80 != 0) {
            position++
        }
        return position - index + 1
    }

    /**
     * The [size] bytes starting at [start]; a range past the end throws.
     */
    fun getPayloadChunk(payload: UByteArray, start: Int, size: Int): UByteArray =
        payload.copyOfRange(start, start + size)
}
