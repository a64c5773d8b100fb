/*
 * Holds one radar command reply; every field may be null.
 */
package com.espressif.espblufi

data class RadarCommandResponse(
    val command: RadarCommand?,
    val success: Boolean?,
    val payload: String?,
    val raw: String?,
)
