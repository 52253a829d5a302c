package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.ActionConfiguration

internal object ActionLiveDataParser {
    /**
     * One entry per configuration, in list order: the byte at the action's index is 1 while it runs.
     */
    fun parse(data: UByteArray, configurations: List<ActionConfiguration>): List<ActionLiveData> =
        configurations.map { ActionLiveData(it.actionIndex, data[it.actionIndex].toInt() == 1) }
}
