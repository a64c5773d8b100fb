package com.common

import java.io.Serializable

/**
 * What a radar reports when queried: its station Wi-Fi, its server and the networks it sees.
 */
data class DeviceInfo(
    val address: String,
    val ssid: String? = null,
    val wifiConnected: Boolean = false,
    val serverAddress: String? = null,
    val serverPort: Int? = null,
    val tls: Boolean? = null,
    val protocol: String? = null,
    val nearbyNetworks: List<NearbyWifiNetwork> = emptyList()
) : Serializable
