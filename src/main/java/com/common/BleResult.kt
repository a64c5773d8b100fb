package com.common

import java.io.Serializable

/**
 * One scanned BLE device, as BleUtils.toBleResult() builds it from a ScanResult.
 */
data class BleResult(
    val deviceName: String?,
    val address: String,
    val rssi: Int,
    val timestampNanos: Long,
    val deviceType: Int,
    val majorServiceClass: Int,
    val advertiseData: BleAdvertiseData?,
    val periodicAdvertisingInterval: Int,
    val primaryPhy: Int,
    val secondaryPhy: Int,
    val advertisingSid: Int,
    val txPower: Int,
    val isLegacy: Boolean,
    val isConnectable: Boolean,
    val dataStatus: Int
) : Serializable
