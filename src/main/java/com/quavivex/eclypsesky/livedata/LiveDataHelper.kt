/*
 * Gives one entry point per kind of live data. Each converts the signed byte array to unsigned
 * bytes and passes it to that kind's parser. Any Throwable raised while parsing is rethrown as a
 * ParsingException wrapping it, so callers only need to handle one exception type.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.ActionConfiguration
import com.quavivex.eclypsesky.configuration.BlindConfiguration
import com.quavivex.eclypsesky.configuration.LightConfiguration
import com.quavivex.eclypsesky.exceptions.ParsingException

internal object LiveDataHelper {
    /**
     * The fan flags default to null and are passed to GlobalLiveDataParser unchanged.
     */
    fun parseGlobalLiveData(data: ByteArray, fanAutoSupported: Boolean? = null, isFanAnalog: Boolean? = null): GlobalLiveData {
        return try {
            GlobalLiveDataParser.parse(data.toUByteArray(), fanAutoSupported, isFanAnalog)
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }
    }

    fun parseLightLiveData(data: ByteArray, configurations: List<LightConfiguration>): LightLiveData {
        return try {
            LightLiveDataParser.parse(data.toUByteArray(), configurations)
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }
    }

    fun parseBlindLiveData(data: ByteArray, hasGlobalRotation: Boolean, configurations: List<BlindConfiguration>): BlindLiveData {
        return try {
            BlindLiveDataParser.parse(data.toUByteArray(), hasGlobalRotation, configurations)
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }
    }

    /**
     * Unlike the other methods, this one returns a list of results rather than one aggregate
     * object.
     */
    fun parseActionLiveData(data: ByteArray, configurations: List<ActionConfiguration>): List<ActionLiveData> {
        return try {
            ActionLiveDataParser.parse(data.toUByteArray(), configurations)
        } catch (ex: Throwable) {
            throw ParsingException(ex)
        }
    }
}
