/*
 * Serializable device identity whose model and version default to null.
 */
package com.common

import java.io.Serializable

data class SleepBoardDeviceInfo(
    val deviceId: String,
    val model: String? = null,
    val version: String? = null
) : Serializable
