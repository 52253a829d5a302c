package com.quavivex.eclypsesky.exceptions

/**
 * Thrown by the helpers for any failure while reading a payload; the original failure is the cause.
 */
class ParsingException(cause: Throwable) : Exception(cause)
