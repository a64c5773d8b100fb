package com.common

import java.io.Serializable

/**
 * A Wi-Fi network that a radar sees around it.
 */
data class NearbyWifiNetwork(
    val ssid: String,
    val rssi: Int
) : Serializable
