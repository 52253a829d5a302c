/*
 * Holds one action's index, name and enabled flag as immutable values.
 */
package com.quavivex.eclypsesky.configuration

data class ActionConfiguration(
    val actionIndex: Int,
    val actionName: String,
    val isEnabled: Boolean,
)
