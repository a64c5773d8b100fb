/*
 * Serializable Wi-Fi credentials, timestamped at construction unless a time is supplied.
 */
package com.common

import java.io.Serializable

data class WifiConfig(
    val ssid: String,
    val password: String,
    val timestamp: Long = System.currentTimeMillis()
) : Serializable
