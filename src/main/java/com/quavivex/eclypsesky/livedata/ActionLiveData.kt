/*
 * Pairs an action's index with whether that action is running.
 */
package com.quavivex.eclypsesky.livedata

data class ActionLiveData(
    val actionIndex: Int,
    val isRunning: Boolean,
)
