/*
 * Decodes a tagged binary list of action groups into ActionConfiguration objects. parse checks the
 * list header, then cuts out each length-prefixed group and hands it to parseGroup, which scans
 * the group's tags for index, display name and enabled flag. The variable-width sizes read through
 * BaseParser decide how far each step advances.
 */
package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.ActionConfiguration

internal object ActionConfigurationParser {
    private const val LIST_TAG_INDEX: UByte = 0x88u

    private const val GROUP_TAG_INDEX: UByte = 8u

    private const val INDEX_TAG_INDEX: UByte = 5u
    private const val DISPLAY_NAME_TAG_INDEX: UByte = 10u
    private const val ENABLED_TAG_INDEX: UByte = 39u

    fun parse(payload: UByteArray): List<ActionConfiguration> {
        val groups = mutableListOf<ActionConfiguration>()

        // A payload of three bytes or fewer, or one with a different first byte, yields an empty
        // list rather than an error.
        if (payload.size <= 3 || payload[0] != LIST_TAG_INDEX) {
            return groups
        }

        // Groups start after the first two bytes plus the width that BaseParser reports for the
        // field at index 2.
        var position = BaseParser.getVariablePayloadSize(payload, 2) + 2

        // Reading stops at the end of the payload or at the first byte that is not a group tag.
        while (payload.size > position && payload[position] == GROUP_TAG_INDEX) {
            position++

            val lengthSize = BaseParser.getVariablePayloadSize(payload, position)
            val groupSize = BaseParser.getPayloadChunk(payload, position, lengthSize).toUnsignedInt()

            position += lengthSize
            groups.add(parseGroup(BaseParser.getPayloadChunk(payload, position, groupSize)))

            position += groupSize
        }

        return groups
    }

    @Suppress("ReplaceCallWithBinaryOperator")
    private fun parseGroup(payload: UByteArray): ActionConfiguration {
        val size = payload.size
        var index = 0
        var enabled = false
        var name = ""

        var position = 0

        while (position < size) {
            var propertySize = 0
            when (payload[position]) {
                INDEX_TAG_INDEX -> {
                    propertySize = BaseParser.getVariablePayloadSize(payload, position + 1)
                    index = BaseParser.getPayloadChunk(payload, position + 1, propertySize).toSignedInt()
                }
                DISPLAY_NAME_TAG_INDEX -> {
                    propertySize = BaseParser.getVariablePayloadSize(payload, position + 1)
                    val nameSize = BaseParser.getPayloadChunk(payload, position + 1, propertySize).toUnsignedInt()

                    // The encoded name size includes a trailing terminator byte
                    name = BaseParser.getPayloadChunk(payload, position + 1 + propertySize, nameSize - 1).toUTF8String()

                    // This skips the size field and the whole name. With a one-byte size field
                    // holding 4, three name bytes are read and the tag advances 1 + 1 + 4 = 6
                    // bytes.
                    propertySize += nameSize
                }
                ENABLED_TAG_INDEX -> {
                    enabled = true
                }
            }

            // Unknown tags and the enabled flag advance one byte, since propertySize stays 0.
            position += 1 + propertySize
        }

        return ActionConfiguration(index, name, enabled)
    }
}
