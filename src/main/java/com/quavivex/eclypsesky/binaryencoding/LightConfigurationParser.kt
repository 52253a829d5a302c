/*
 * Decodes a tag-prefixed binary list of light groups into LightConfiguration objects. It is
 * reached through ConfigurationHelper.parseLightConfiguration, which wraps any thrown error in a
 * ParsingException. parse checks for the list tag, skips the list header, then cuts out each
 * group's bytes and hands them to parseGroup. Both methods move a single index forward and use
 * BaseParser.getVariablePayloadSize and getPayloadChunk to learn how many bytes each field spans,
 * so every step must move the index past exactly the bytes it read.
 */
package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.LightConfiguration
import com.quavivex.eclypsesky.configuration.enums.LightConfigurationMode

internal object LightConfigurationParser {
    /**
     * Each tag is compared with a payload byte after that byte is converted to a signed Byte.
     */
    private const val LIST_TAG_INDEX: Byte = 0x78.toByte()
    private const val GROUP_TAG_INDEX: Byte = 0x08.toByte()
    private const val INDEX_TAG_INDEX: Byte = 0x05.toByte()
    private const val CAPABILITIES_TAG_INDEX: Byte = 0x15.toByte()
    private const val DISPLAY_NAME_TAG_INDEX: Byte = 0x0A.toByte()
    private const val MIN_CCT_TAG_INDEX: Byte = 0x2C.toByte()
    private const val MAX_CCT_TAG_INDEX: Byte = 0x34.toByte()
    private const val HAS_AUTO_TAG_INDEX: Byte = 0x1F.toByte()
    private const val ENABLED_TAG_INDEX: Byte = 0x27.toByte()

    fun parse(payload: UByteArray): List<LightConfiguration> {
        val output = mutableListOf<LightConfiguration>()
        var index = 0
        // A payload of two bytes or fewer, or one that does not start with the list tag, gives an
        // empty list rather than an error.
        if (payload.size > 2) {
            if (payload[index].toByte() == LIST_TAG_INDEX) {
                // Skips the list tag and its length field so the index lands on the first group
                // tag.
                index += BaseParser.getVariablePayloadSize(payload, index + 1) + 1
                // Groups follow one another until the first non-group tag
                while (payload.size > index && payload[index].toByte() == GROUP_TAG_INDEX) {
                    // length is the number of bytes that hold the group size, not the group size
                    // itself; groupSize is decoded from those bytes.
                    val length = BaseParser.getVariablePayloadSize(payload, index + 1)
                    val groupSize =
                        toUnsignedInt(
                            BaseParser.getPayloadChunk(
                                payload,
                                index + 1,
                                length,
                            ),
                        )
                    index += length
                    // Example: a group tag at index 4 with length 1 and a size byte of 12 sets
                    // index to 5, reads the 12 group bytes from index 6, then moves index to 18,
                    // where the next tag sits.
                    output.add(parseGroup(BaseParser.getPayloadChunk(payload, index + 1, groupSize)))
                    index += groupSize + 1
                }
            }
        }
        return output
    }

    private fun parseGroup(payload: UByteArray): LightConfiguration {
        var index = 0
        var groupIndex = 0
        var groupName = ""
        var colorTempMax: Int? = null
        var colorTempMin: Int? = null
        var capabilities = LightConfigurationMode.None.value
        var indexOffset: Int
        var isEnabled = false
        var supportsAutoMode = false

        while (payload.size > index) {
            // Reset on each pass, so flag tags and unrecognized bytes move the index by one byte
            // only.
            indexOffset = 0
            when (payload[index].toByte()) {
                INDEX_TAG_INDEX -> {
                    indexOffset = BaseParser.getVariablePayloadSize(payload, index + 1)
                    groupIndex = toSignedInt(
                        BaseParser.getPayloadChunk(
                            payload,
                            index + 1,
                            indexOffset,
                        ),
                    )
                }

                DISPLAY_NAME_TAG_INDEX -> {
                    val length = BaseParser.getVariablePayloadSize(payload, index + 1)
                    // At this point indexOffset holds the decoded name length. The name is read
                    // after the length field and is one byte shorter than that value.
                    indexOffset = toUnsignedInt(
                        BaseParser.getPayloadChunk(
                            payload,
                            index + 1,
                            length,
                        ),
                    )
                    groupName =
                        toUTF8String(BaseParser.getPayloadChunk(payload, index + 1 + length, indexOffset - 1))
                    // Adds the size of the length field so the step covers both; for example, a
                    // one-byte field holding 6 moves index by 8.
                    indexOffset += length
                }

                CAPABILITIES_TAG_INDEX -> {
                    indexOffset = BaseParser.getVariablePayloadSize(payload, index + 1)
                    capabilities = toSignedInt(BaseParser.getPayloadChunk(payload, index + 1, indexOffset))
                }

                MIN_CCT_TAG_INDEX -> {
                    indexOffset = BaseParser.getVariablePayloadSize(payload, index + 1)
                    colorTempMin =
                        toUnsignedInt(
                            BaseParser.getPayloadChunk(
                                payload,
                                index + 1,
                                indexOffset,
                            ),
                        )
                }

                MAX_CCT_TAG_INDEX -> {
                    indexOffset = BaseParser.getVariablePayloadSize(payload, index + 1)
                    colorTempMax =
                        toUnsignedInt(
                            BaseParser.getPayloadChunk(
                                payload,
                                index + 1,
                                indexOffset,
                            ),
                        )
                }

                HAS_AUTO_TAG_INDEX -> {
                    supportsAutoMode = true
                }

                ENABLED_TAG_INDEX -> {
                    isEnabled = true
                }
            }
            index += indexOffset + 1
        }

        // Fields whose tags never appear keep their defaults: index 0, an empty name, None
        // capabilities, null colour temperature limits and false flags. A repeated tag overwrites
        // the earlier value.
        return LightConfiguration(
            groupIndex,
            groupName,
            capabilities,
            supportsAutoMode,
            isEnabled,
            colorTempMin,
            colorTempMax,
        )
    }
}
