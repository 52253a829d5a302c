/*
 * Marks whether an output has no auto mode, is set manually or runs fully automatic.
 */
package com.quavivex.eclypsesky.livedata.enums

enum class AutoMode {
    NotSupported,
    Manual,
    Full,
}
