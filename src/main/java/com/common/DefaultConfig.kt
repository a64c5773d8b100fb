/*
 * Holds the default filter settings and the device name shown on the radar.
 */
package com.common

object DefaultConfig {
    /**
     * 默认过滤类型
     */
    val DEFAULT_FILTER_TYPE =com.common.FilterType.DEVICE_NAME

    /**
     * 默认过滤前缀
     */
    const val DEFAULT_FILTER_PREFIX = ""

    /**
     * 雷达显示设备信息
     */
    const val RADAR_DEVICE_NAME = "TSBLU"
}
