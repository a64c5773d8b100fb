// Stand-in for the BluFi client library's client and the radar behind it (Espressif's library is
// not served), written from this app's callers; not the real library and not the radar's firmware.
package com.espressif.espblufi

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.espressif.espblufi.response.BlufiScanResult
import com.espressif.espblufi.response.BlufiStatusResponse
import org.json.JSONObject
import java.util.UUID

/**
 * A BluFi link to one radar. Every answer arrives on the main looper. The radar is played here: it
 * keeps, per device address, what it was sent (radars), sees the networks the phone's WifiManager
 * sees, and answers the app's custom-data commands ({"cmd":"set_server","server":{...}} and
 * {"cmd":"get_server"}) with {"cmd":..., "ok":..., "payload":...}.
 */
class BlufiClient(private val context: Context, private val device: BluetoothDevice, private val callback: BlufiCallback) {
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private val radar: Radar get() = radars.getOrPut(device.address) { Radar() }

    fun connect() {
        val gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {}).also { gatt = it }
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val writeChar = BluetoothGattCharacteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notifyChar = BluetoothGattCharacteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        service.addCharacteristic(writeChar)
        service.addCharacteristic(notifyChar)
        handler.post { if (this.gatt != null) callback.onGattPrepared(this, gatt, service, writeChar, notifyChar) }
    }

    fun negotiateSecurity() = answer { callback.onNegotiateSecurityResult(this, negotiationStatus) }

    fun configure(ssid: String, password: String) = answer {
        radar.ssid = ssid
        radar.password = password
        callback.onPostConfigureParams(this, 0)
    }

    fun requestDeviceStatus() = answer {
        val ssid = radar.ssid
        callback.onDeviceStatusResponse(this, 0, BlufiStatusResponse(ssid, ssid != null && visibleNetworks().any { it.SSID == ssid }))
    }

    fun requestDeviceWifiScan() = answer {
        callback.onDeviceScanResult(this, 0, visibleNetworks().map { BlufiScanResult(1, it.SSID, it.level) } + extraScanResults)
    }

    fun postCustomData(data: ByteArray) = answer {
        val request = JSONObject(String(data, Charsets.UTF_8))
        val reply = JSONObject().put("cmd", request.optString("cmd"))
        when (request.optString("cmd")) {
            "set_server" -> {
                val server = request.getJSONObject("server")
                radar.server = server.getString("host")
                radar.port = server.getInt("port")
                radar.tls = server.getBoolean("tls")
                radar.protocol = server.getString("protocol")
                reply.put("ok", true)
            }
            "get_server" -> {
                reply.put("ok", radar.server != null)
                if (radar.server != null) {
                    reply.put("payload", JSONObject().put("host", radar.server).put("port", radar.port).put("tls", radar.tls).put("protocol", radar.protocol))
                }
            }
            else -> reply.put("ok", false)
        }
        callback.onReceiveCustomData(this, 0, reply.toString().toByteArray(Charsets.UTF_8))
    }

    fun close() {
        gatt?.close()
        gatt = null
    }

    // A closed client hears nothing more; a silent radar answers nothing at all.
    private fun answer(block: () -> Unit) {
        handler.post { if (gatt != null && !silent) block() }
    }

    private fun visibleNetworks() = context.getSystemService(WifiManager::class.java)!!.scanResults.orEmpty()

    /** What one radar holds. */
    class Radar {
        var ssid: String? = null
        var password: String? = null
        var server: String? = null
        var port: Int? = null
        var tls: Boolean? = null
        var protocol: String? = null
    }

    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")

        /** The stand-in radars by device address. */
        val radars = mutableMapOf<String, Radar>()

        /** What security negotiation answers; a test sets non-zero to make it fail. */
        var negotiationStatus = 0

        /** When true the radars answer nothing after the GATT link is up. */
        var silent = false

        /** Results a radar reports after the Wi-Fi networks, e.g. of another type than 1. */
        val extraScanResults = mutableListOf<BlufiScanResult>()
    }
}
