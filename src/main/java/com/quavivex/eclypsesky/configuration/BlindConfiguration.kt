/*
 * Holds one blind group's index, name and rotation mode, and whether it supports auto mode and is
 * enabled.
 */
package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode

data class BlindConfiguration(
    val groupIndex: Int,
    val groupName: String,
    val blindConfiguration: BlindConfigurationMode,
    val isAutoSupported: Boolean,
    val isEnabled: Boolean,
)
