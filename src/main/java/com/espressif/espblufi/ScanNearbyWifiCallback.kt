/*
 * Runs a standalone Wi-Fi scan over BluFi. When GATT is ready it negotiates security, then
 * requests a device scan and arms a timeout, and finally writes the scan results into the shared
 * device info. The completion flag, timeout runnable and device info live in Ref holders that
 * RadarBleManager's finishJob and scheduleTimeout also receive. Every failure path ends in
 * finishJob with false.
 */
package com.espressif.espblufi

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.util.Log

import com.common.DeviceInfo
import com.common.NearbyWifiNetwork
import com.espressif.espblufi.response.BlufiScanResult

import kotlin.jvm.internal.Ref

class ScanNearbyWifiCallback(
    private val operationCompleted: Ref.BooleanRef,
    private val timeoutRunnable: Ref.ObjectRef<Runnable?>,
    private val manager: RadarBleManager,
    private val updatedDeviceInfo: Ref.ObjectRef<DeviceInfo?>,
    private val callback: (DeviceInfo?, Boolean) -> Unit
) : BlufiCallback() {
    
    override fun onGattPrepared(
        client: BlufiClient, 
        gatt: BluetoothGatt, 
        service: BluetoothGattService?, 
        writeChar: BluetoothGattCharacteristic?, 
        notifyChar: BluetoothGattCharacteristic?
    ) {
        // If any of the three GATT handles is missing, the job ends as failed before negotiation
        // is attempted.
        if (service == null || writeChar == null || notifyChar == null) {
            Log.e("RadarBleManager", "Discover service failed during Wi-Fi scan")
            RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
            return
        }
        try {
            // The outcome arrives later in onNegotiateSecurityResult, so only a synchronous throw
            // is handled here.
            client.negotiateSecurity()
        } catch (e: Exception) {
            Log.e("RadarBleManager", "Security negotiation error during Wi-Fi scan", e)
            RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
        }
    }

    override fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {
        // Only status 0 counts as success; any other value ends the job.
        if (status == 0) {
            try {
                client.requestDeviceWifiScan()
                // The timeout is armed only after the scan request returns without throwing, so a
                // synchronous failure goes straight to finishJob.
                RadarBleManager.scheduleTimeout(timeoutRunnable, manager, operationCompleted, updatedDeviceInfo, callback)
            } catch (e: Exception) {
                Log.e("RadarBleManager", "Failed to request Wi-Fi scan", e)
                RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
            }
        } else {
            Log.e("RadarBleManager", "Security negotiation failed: $status")
            RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
        }
    }

    override fun onDeviceScanResult(client: BlufiClient, status: Int, results: List<BlufiScanResult>?) {
        // The pending timeout is cancelled first, so it cannot fire after a result has arrived,
        // whether or not the scan succeeded.
        timeoutRunnable.element?.let { manager.mainHandler.removeCallbacks(it) }
        if (status == 0) {
            // Keeps only results with type 1, with a null ssid becoming an empty string. For
            // example, types [1, 2, 1] yield two networks, and null results yield an empty list.
            val nearbyNetworks = results?.filter { it.type == 1 }?.map { NearbyWifiNetwork(it.ssid ?: "", it.rssi) } ?: emptyList()
            // The caller must have set updatedDeviceInfo beforehand; copy replaces only
            // nearbyNetworks.
            updatedDeviceInfo.element = updatedDeviceInfo.element!!.copy(nearbyNetworks = nearbyNetworks)
            manager.lastQueryDeviceInfo = updatedDeviceInfo.element
            Log.d("RadarBleManager", "Standalone Wi-Fi scan success: ${nearbyNetworks.size} networks")
            RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, true)
        } else {
            Log.e("RadarBleManager", "Standalone Wi-Fi scan failed: $status")
            RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
        }
    }

    /**
     * A BluFi error reported at any stage ends the job as failed.
     */
    override fun onError(client: BlufiClient, errCode: Int) {
        Log.e("RadarBleManager", "Error during standalone Wi-Fi scan: $errCode")
        RadarBleManager.finishJob(operationCompleted, timeoutRunnable, manager, updatedDeviceInfo, callback, false)
    }
}
