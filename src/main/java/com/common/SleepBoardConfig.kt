/*
 * Serializable sample rate, mode and threshold settings, timestamped at creation by default.
 */
package com.common

import java.io.Serializable

data class SleepBoardConfig(
    val sampleRate: Int,
    val mode: Int,
    val threshold: Int,
    val timestamp: Long = System.currentTimeMillis()
) : Serializable
