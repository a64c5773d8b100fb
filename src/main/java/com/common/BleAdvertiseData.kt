package com.common

import java.io.Serializable

/**
 * BLE广播数据类
 * 包含BLE广播数据相关信息
 */
data class BleAdvertiseData(
    /** 设备名称 */
    val deviceName: String?,

    /** 发射功率 */
    val txPowerLevel: Int?,

    /** 广播特征 */
    val advertiseFlags: Int?,

    /** 服务UUID列表 */
    val serviceUuids: List<String>,

    /** 制造商数据（key: manufacturer ID,value: 数据bytes） */
    val manufacturerData: Map<Int, ByteArray>,

    /** 服务数据（key: 服务UUID value: 服务数据） */
    val serviceData: Map<String, ByteArray>,

    /** 是否可连接 */
    val isConnectable: Boolean
) : Serializable
