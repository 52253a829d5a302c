/*
 * Reads the revision, the capabilities and a commissioning flag from a manufacturer payload by
 * walking its tag bytes, with BaseParser giving the size of each value. It fails with
 * IllegalArgumentException when the revision or the capabilities are absent.
 */
package com.quavivex.eclypsesky.binaryencoding

internal object ManufacturerDataParser {
    private const val REVISION_TAG_INDEX: Byte = 0x0C.toByte()
    private const val CAPABILITIES_TAG_INDEX: Byte = 0x14.toByte()
    private const val COMMISSIONINGMODE_TAG_INDEX: Byte = 0x07.toByte()

    fun parse(manufacturerPayload: UByteArray): ManufacturerData {
        // Starts at offset 2, so the first two bytes are never read as tags.
        var index = 2
        var isInCommissioningMode = false
        var revision: UInt? = null
        var capabilities: UInt? = null
        var indexOffset: Int
        while (index < manufacturerPayload.size) {
            // Reset on each pass, so the commissioning flag and unrecognized bytes move the index
            // by one byte.
            indexOffset = 0
            val tag = manufacturerPayload[index].toByte()
            when (tag) {
                REVISION_TAG_INDEX -> {
                    indexOffset = BaseParser.getVariablePayloadSize(manufacturerPayload, index + 1)
                    revision =
                        toUnsignedInt(
                            BaseParser.getPayloadChunk(
                                manufacturerPayload,
                                index + 1,
                                indexOffset,
                            ),
                        ).toUInt()
                }

                CAPABILITIES_TAG_INDEX -> {
                    indexOffset = BaseParser.getVariablePayloadSize(manufacturerPayload, index + 1)
                    capabilities =
                        toUnsignedInt(
                            BaseParser.getPayloadChunk(
                                manufacturerPayload,
                                index + 1,
                                indexOffset,
                            ),
                        ).toUInt()
                }

                COMMISSIONINGMODE_TAG_INDEX -> {
                    // This tag carries no value bytes; its presence alone sets the flag.
                    isInCommissioningMode = true
                }
            }
            index += indexOffset + 1
        }

        // The revision is checked first, so a payload missing both reports the revision error.
        // Both values are decoded as Int and returned as UInt.
        return revision?.let { revValue ->
            capabilities?.let { capValue ->
                ManufacturerData(
                    isInCommissioningMode,
                    revValue,
                    capValue,
                )
            } ?: throw IllegalArgumentException(
                "Capabilities not found in manufacturer payload.",
            )
        } ?: throw IllegalArgumentException(
            "Revision not found in manufacturer payload.",
        )
    }
}
