/*
 * Serializable server address, port and protocol, timestamped at creation by default.
 */
package com.common

import java.io.Serializable

data class ServerConfig(
    val serverAddress: String,
    val port: Int,
    val protocol: String = "TCP",
    val timestamp: Long = System.currentTimeMillis()
) : Serializable
