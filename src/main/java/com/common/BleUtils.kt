/*
 * Converts an Android scan result into the serializable BleResult and BleAdvertiseData types by
 * copying each field and turning platform types into plain strings, lists and maps.
 */
package com.common

import android.bluetooth.le.ScanResult

object BleUtils {
    /**
     * 将扫描到的BLE广播包转换为BleResult对象
     * @receiver 要转换的ScanResult对象
     * @return 转换后的BleResult对象
     */
    fun ScanResult.toBleResult(): BleResult {
        // 转换广播数据部分
        val advertiseData = scanRecord?.let {
            // Built only when scanRecord is present, so advertiseData is null otherwise; a missing
            // manufacturer SparseArray gives size 0, an empty index range and an empty map, while
            // present entries pair keyAt(i) with valueAt(i) for each index.
            BleAdvertiseData(
                // 设备名称
                deviceName = it.deviceName,
                // 实际传输功率
                txPowerLevel = it.txPowerLevel,
                // 广播标志位
                advertiseFlags = it.advertiseFlags,
                // 将服务UUID转换为字符串列表
                serviceUuids = it.serviceUuids?.map { uuid -> uuid.toString() } ?: emptyList(),
                // 转换制造商特定数据为Map
                manufacturerData = (0 until (it.manufacturerSpecificData?.size() ?: 0)).associate { index ->
                    it.manufacturerSpecificData!!.keyAt(index) to it.manufacturerSpecificData!!.valueAt(index)
                },
                // 转换服务UUID数据为Map，其中UUID作为Key
                serviceData = it.serviceData?.mapKeys { (uuid, _) -> uuid.toString() } ?: emptyMap(),
                // 是否可连接
                isConnectable = isConnectable
            )
        }


        // majorServiceClass is fixed at 0 rather than read from the device, and the remaining
        // fields come directly from the ScanResult itself.
        return BleResult(
            // 设备名称
            deviceName = device.name,
            // 设备的Mac地址
            address = device.address,
            // 信号强度
            rssi = rssi,
            // 扫描到的时间
            timestampNanos = timestampNanos,
            // 设备的类型
            deviceType = device.type,
            // 设备主要服务类别
            majorServiceClass = 0,
            // 完整的广播数据
            advertiseData = advertiseData,
            // 定期广播间隔
            periodicAdvertisingInterval = periodicAdvertisingInterval,
            // 主广播物理层
            primaryPhy = primaryPhy,
            // 次广播物理层
            secondaryPhy = secondaryPhy,
            // 广播集ID
            advertisingSid = advertisingSid,
            // 传输功率
            txPower = txPower,
            // 是否是传统BLE设备
            isLegacy = isLegacy,
            // 是否可连接
            isConnectable = isConnectable,
            // 数据状态
            dataStatus = dataStatus
        )
    }
}
