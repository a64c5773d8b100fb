package com.common

/**
 * How a scan filter is compared: by device name prefix, MAC prefix or advertised service UUID.
 */
enum class FilterType {
    DEVICE_NAME,
    MAC,
    UUID
}
