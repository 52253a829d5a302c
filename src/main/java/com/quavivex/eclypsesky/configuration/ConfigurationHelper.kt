package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.binaryencoding.ActionConfigurationParser
import com.quavivex.eclypsesky.binaryencoding.BlindConfigurationParser
import com.quavivex.eclypsesky.binaryencoding.GlobalConfigurationParser
import com.quavivex.eclypsesky.binaryencoding.LightConfigurationParser
import com.quavivex.eclypsesky.exceptions.ParsingException

/**
 * Object used to help parsing configurations to their respective classes from their binary encoded format.
 *
 */
object ConfigurationHelper {
    /**
     * Parse binary encoded global configuration.
     *
     * @param payload The binary encoded global configuration
     * @throws ParsingException when the payload cannot be parsed
     */
    @Throws(ParsingException::class)
    fun parseGlobalConfiguration(payload: ByteArray): GlobalConfiguration =
        try {
            // Every failure, including out-of-range reads and IllegalArgumentException, is wrapped
            // in ParsingException with the original as its cause.
            GlobalConfigurationParser.parse(payload.toUByteArray())
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }

    /**
     * Parse binary encoded light configuration.
     *
     * @param payload The binary encoded light configuration
     * @throws ParsingException when the payload cannot be parsed
     */
    @Throws(ParsingException::class)
    fun parseLightConfiguration(payload: ByteArray): List<LightConfiguration> =
        try {
            // An empty or untagged payload returns an empty list, not an exception.
            LightConfigurationParser.parse(
                payload.toUByteArray(),
            )
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }

    /**
     * Parse binary encoded blind configuration.
     *
     * @param payload The binary encoded blind configuration
     * @throws ParsingException when the payload cannot be parsed
     */
    @Throws(ParsingException::class)
    fun parseBlindConfiguration(payload: ByteArray): List<BlindConfiguration> =
        try {
            // Failures are wrapped in the same way as for the global configuration.
            BlindConfigurationParser.parse(payload.toUByteArray())
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }

    /**
     * Parse binary encoded action configuration.
     *
     * @param payload The binary encoded action configuration
     * @throws ParsingException when the payload cannot be parsed
     */
    @Throws(ParsingException::class)
    fun parseActionConfiguration(payload: ByteArray): List<ActionConfiguration> =
        try {
            // Failures are wrapped in the same way as for the global configuration.
            ActionConfigurationParser.parse(payload.toUByteArray())
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }
}
