package com.espressif.espblufi

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.common.DeviceInfo
import com.espressif.espblufi.response.BlufiStatusResponse
import kotlin.jvm.internal.Ref

/**
 * The app's radar client over BluFi. Each job connects to a radar by its address, negotiates
 * security, and ends once, on the main thread: with false on any failure, or when the radar leaves
 * a step unanswered for TIMEOUT_MS. One job at a time: a job's end closes the client in use.
 */
class RadarBleManager(context: Context) {
    private val context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    var lastQueryDeviceInfo: DeviceInfo? = null

    @Volatile
    private var client: BlufiClient? = null

    enum class ConfigStep { CONNECTED, WIFI, SERVER }

    /**
     * Gives the radar the station ssid and password, then the server. Steps arrive in order on the
     * main thread; the sequence ends at the first false or after SERVER.
     */
    fun configure(
        address: String, ssid: String, password: String, server: String, port: Int, tls: Boolean,
        protocol: String, callback: (ConfigStep, Boolean) -> Unit
    ) {
        val done = Ref.BooleanRef()
        val timeout = Ref.ObjectRef<Runnable?>()
        val info = Ref.ObjectRef<DeviceInfo?>()
        var pending = ConfigStep.CONNECTED
        // Waiting for a step restarts the timeout, which then fails that step.
        fun await(step: ConfigStep) {
            pending = step
            scheduleTimeout(timeout, this, done, info) { _, ok -> callback(step, ok) }
        }
        fun report(step: ConfigStep, ok: Boolean) {
            if (!ok || step == ConfigStep.SERVER) {
                finishJob(done, timeout, this, info, { _, result -> callback(step, result) }, ok)
            } else synchronized(done) {
                // Posted under the lock, so a finish that follows is also reported after it.
                if (!done.element) mainHandler.post { callback(step, true) }
            }
        }
        await(ConfigStep.CONNECTED)
        connect(address, object : BlufiCallback() {
            override fun onGattPrepared(
                client: BlufiClient, gatt: BluetoothGatt, service: BluetoothGattService?,
                writeChar: BluetoothGattCharacteristic?, notifyChar: BluetoothGattCharacteristic?
            ) {
                if (service == null || writeChar == null || notifyChar == null) report(ConfigStep.CONNECTED, false)
                else client.negotiateSecurity()
            }

            override fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
                report(ConfigStep.CONNECTED, status == 0)
                if (status != 0) return
                await(ConfigStep.WIFI)
                client.configure(ssid, password)
            }

            override fun onPostConfigureParams(client: BlufiClient, status: Int) {
                report(ConfigStep.WIFI, status == 0)
                if (status != 0) return
                await(ConfigStep.SERVER)
                client.postCustomData(RadarCommand.setServer(server, port, tls, protocol))
            }

            override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray?) {
                val response = RadarCommand.parse(data)
                Log.d(TAG, "Set server reply: ${response.raw}")
                report(ConfigStep.SERVER, status == 0 && response.command == RadarCommand.SET_SERVER && response.success == true)
            }

            override fun onError(client: BlufiClient, errCode: Int) {
                Log.e(TAG, "Error while configuring: $errCode")
                report(pending, false)
            }
        })
    }

    /** Reads the radar's station and server into a DeviceInfo; the callback runs once, on the main thread. */
    fun query(address: String, callback: (DeviceInfo?, Boolean) -> Unit) {
        val done = Ref.BooleanRef()
        val timeout = Ref.ObjectRef<Runnable?>()
        val info = Ref.ObjectRef<DeviceInfo?>()
        fun await() = scheduleTimeout(timeout, this, done, info, callback)
        fun finish(ok: Boolean) = finishJob(done, timeout, this, info, callback, ok)
        await()
        connect(address, object : BlufiCallback() {
            override fun onGattPrepared(
                client: BlufiClient, gatt: BluetoothGatt, service: BluetoothGattService?,
                writeChar: BluetoothGattCharacteristic?, notifyChar: BluetoothGattCharacteristic?
            ) {
                if (service == null || writeChar == null || notifyChar == null) finish(false)
                else client.negotiateSecurity()
            }

            override fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
                if (status != 0) return finish(false)
                await()
                client.requestDeviceStatus()
            }

            override fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse?) {
                if (status != 0 || response == null) return finish(false)
                info.element = DeviceInfo(address, ssid = response.staSsid, wifiConnected = response.staConnected)
                await()
                client.postCustomData(RadarCommand.getServer())
            }

            override fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray?) {
                val response = RadarCommand.parse(data)
                val read = if (status == 0 && response.command == RadarCommand.GET_SERVER && response.success == true) {
                    RadarCommand.withServer(info.element!!, response.payload)
                } else null
                if (read == null) {
                    Log.e(TAG, "Server read-back failed: ${response.raw}")
                    return finish(false)
                }
                info.element = read
                lastQueryDeviceInfo = read
                finish(true)
            }

            override fun onError(client: BlufiClient, errCode: Int) {
                Log.e(TAG, "Error while querying: $errCode")
                finish(false)
            }
        })
    }

    /**
     * Has the radar scan for Wi-Fi networks; the callback gets the last query's DeviceInfo of this
     * address (or a bare one) with nearbyNetworks filled, once, on the main thread.
     */
    fun scanNearbyWiFiForDevice(address: String, callback: (DeviceInfo?, Boolean) -> Unit) {
        val done = Ref.BooleanRef()
        val timeout = Ref.ObjectRef<Runnable?>()
        val info = Ref.ObjectRef<DeviceInfo?>()
        info.element = lastQueryDeviceInfo?.takeIf { it.address == address } ?: DeviceInfo(address)
        // Covers connecting and negotiation; ScanNearbyWifiCallback restarts it for the scan.
        scheduleTimeout(timeout, this, done, info, callback)
        connect(address, ScanNearbyWifiCallback(done, timeout, this, info, callback))
    }

    private fun connect(address: String, callback: BlufiCallback) {
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        client = BlufiClient(context, device, callback).also { it.connect() }
    }

    companion object {
        private const val TAG = "RadarBleManager"
        const val TIMEOUT_MS = 15_000L

        /**
         * Ends a job once: cancels its pending timeout, closes the client and hands the device info
         * and success to the callback on the main thread. Later calls do nothing.
         */
        fun finishJob(
            operationCompleted: Ref.BooleanRef,
            timeoutRunnable: Ref.ObjectRef<Runnable?>,
            manager: RadarBleManager,
            updatedDeviceInfo: Ref.ObjectRef<DeviceInfo?>,
            callback: (DeviceInfo?, Boolean) -> Unit,
            success: Boolean
        ) {
            synchronized(operationCompleted) {
                if (operationCompleted.element) return
                operationCompleted.element = true
            }
            timeoutRunnable.element?.let { manager.mainHandler.removeCallbacks(it) }
            manager.client?.close()
            manager.client = null
            val info = updatedDeviceInfo.element
            manager.mainHandler.post { callback(info, success) }
        }

        /** (Re)starts the job's timeout: after TIMEOUT_MS it finishes the job with false unless it is done. */
        fun scheduleTimeout(
            timeoutRunnable: Ref.ObjectRef<Runnable?>,
            manager: RadarBleManager,
            operationCompleted: Ref.BooleanRef,
            updatedDeviceInfo: Ref.ObjectRef<DeviceInfo?>,
            callback: (DeviceInfo?, Boolean) -> Unit
        ) {
            timeoutRunnable.element?.let { manager.mainHandler.removeCallbacks(it) }
            val runnable = Runnable {
                Log.e(TAG, "Radar did not answer in time")
                finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
            }
            timeoutRunnable.element = runnable
            manager.mainHandler.postDelayed(runnable, TIMEOUT_MS)
        }
    }
}
