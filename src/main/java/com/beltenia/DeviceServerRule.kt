package com.beltenia

/**
 * The server that devices whose name starts with prefix are configured with.
 */
data class DeviceServerRule(
    val name: String,
    val prefix: String,
    val server: String,
    val port: Int,
    val tls: Boolean,
    val protocol: String = "tcp"
)
