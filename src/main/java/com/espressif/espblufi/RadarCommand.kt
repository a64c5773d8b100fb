package com.espressif.espblufi

import com.common.DeviceInfo
import org.json.JSONObject

/**
 * The commands the app posts to a radar as BluFi custom data, each one JSON object in UTF-8:
 * {"cmd":"set_server","server":{"host":…,"port":…,"tls":…,"protocol":…}} and {"cmd":"get_server"}.
 * The radar answers {"cmd":…,"ok":true|false,"payload":…}; get_server's payload is the server
 * object.
 */
enum class RadarCommand(val wireName: String) {
    SET_SERVER("set_server"),
    GET_SERVER("get_server");

    companion object {
        fun setServer(host: String, port: Int, tls: Boolean, protocol: String): ByteArray {
            val server = JSONObject().put("host", host).put("port", port).put("tls", tls).put("protocol", protocol)
            return JSONObject().put("cmd", SET_SERVER.wireName).put("server", server).toString().toByteArray(Charsets.UTF_8)
        }

        fun getServer(): ByteArray = JSONObject().put("cmd", GET_SERVER.wireName).toString().toByteArray(Charsets.UTF_8)

        /** A reply that does not parse keeps raw and leaves the rest null. */
        fun parse(data: ByteArray?): RadarCommandResponse {
            val raw = data?.toString(Charsets.UTF_8)
            return runCatching {
                val json = JSONObject(raw)
                val command = entries.first { it.wireName == json.getString("cmd") }
                val payload = if (json.isNull("payload")) null else json.get("payload").toString()
                RadarCommandResponse(command, json.getBoolean("ok"), payload, raw)
            }.getOrElse { RadarCommandResponse(null, null, null, raw) }
        }

        /** info with the server of a get_server payload, or null when the payload is no server. */
        fun withServer(info: DeviceInfo, payload: String?): DeviceInfo? = runCatching {
            val server = JSONObject(payload)
            info.copy(
                serverAddress = server.getString("host"),
                serverPort = server.getInt("port"),
                tls = server.getBoolean("tls"),
                protocol = server.getString("protocol")
            )
        }.getOrNull()
    }
}
