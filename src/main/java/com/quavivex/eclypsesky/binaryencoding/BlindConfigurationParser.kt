/*
 * Decodes a tagged binary list of blind groups into BlindConfiguration objects, using the same
 * list and group framing as the action list but a different list tag. Each group carries an index,
 * a display name, a rotation mode, and flags for auto modes and enabled. Absent tags leave index
 * 0, an empty name, NoRotations and both flags false.
 */
package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.BlindConfiguration
import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode

internal object BlindConfigurationParser {
    private const val LIST_TAG_INDEX: UByte = 0x80u

    private const val GROUP_TAG_INDEX: UByte = 8u

    private const val INDEX_TAG_INDEX: UByte = 5u
    private const val DISPLAY_NAME_TAG_INDEX: UByte = 10u
    private const val ROTATION_MODE_TAG_INDEX: UByte = 21u
    private const val HAS_AUTO_TAG_INDEX: UByte = 31u
    private const val ENABLED_TAG_INDEX: UByte = 39u

    fun parse(payload: UByteArray): List<BlindConfiguration> {
        val groups = mutableListOf<BlindConfiguration>()

        if (payload.size <= 3 || payload[0] != LIST_TAG_INDEX) {
            return groups
        }

        // The first group tag sits after two bytes plus the width of the variable field at index
        // 2.
        var position = BaseParser.getVariablePayloadSize(payload, 2) + 2

        while (payload.size > position && payload[position] == GROUP_TAG_INDEX) {
            position++

            val lengthSize = BaseParser.getVariablePayloadSize(payload, position)
            val groupSize = BaseParser.getPayloadChunk(payload, position, lengthSize).toUnsignedInt()

            position += lengthSize
            groups.add(parseGroup(BaseParser.getPayloadChunk(payload, position, groupSize)))

            // Jumping by groupSize moves straight to the next group tag, whatever parseGroup read
            // inside it.
            position += groupSize
        }

        return groups
    }

    @Suppress("ReplaceCallWithBinaryOperator")
    private fun parseGroup(payload: UByteArray): BlindConfiguration {
        val size = payload.size
        var index = 0
        var rotationMode: BlindConfigurationMode = BlindConfigurationMode.NoRotations
        var hasAutoModes = false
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

                    // For example, a one-byte size field holding 6 reads five name bytes and moves
                    // position 1 + 1 + 6 = 8.
                    propertySize += nameSize
                }
                ROTATION_MODE_TAG_INDEX -> {
                    propertySize = BaseParser.getVariablePayloadSize(payload, position + 1)
                    val modeIndex = BaseParser.getPayloadChunk(payload, position + 1, propertySize).toSignedInt()
                    // The number is mapped through BlindConfigurationMode.fromInt, which decides
                    // how unknown numbers are handled.
                    rotationMode = BlindConfigurationMode.fromInt(modeIndex)
                }
                // The auto-mode and enabled tags are bare flags with no value bytes, so position
                // moves one byte past them.
                HAS_AUTO_TAG_INDEX -> {
                    hasAutoModes = true
                }
                ENABLED_TAG_INDEX -> {
                    enabled = true
                }
            }

            position += 1 + propertySize
        }

        return BlindConfiguration(
            index,
            name,
            rotationMode,
            hasAutoModes,
            enabled
        )
    }
}
