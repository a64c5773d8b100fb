// Stand-in for the BluFi client library's callback (Espressif's library is not served), written from
// this app's callers; not the real library.
package com.espressif.espblufi

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.espressif.espblufi.response.BlufiScanResult
import com.espressif.espblufi.response.BlufiStatusResponse

/** What a BlufiClient reports; status 0 is success. */
open class BlufiCallback {
    open fun onGattPrepared(
        client: BlufiClient,
        gatt: BluetoothGatt,
        service: BluetoothGattService?,
        writeChar: BluetoothGattCharacteristic?,
        notifyChar: BluetoothGattCharacteristic?
    ) {}

    open fun onNegotiateSecurityResult(client: BlufiClient, status: Int) {}

    open fun onPostConfigureParams(client: BlufiClient, status: Int) {}

    open fun onDeviceStatusResponse(client: BlufiClient, status: Int, response: BlufiStatusResponse?) {}

    open fun onDeviceScanResult(client: BlufiClient, status: Int, results: List<BlufiScanResult>?) {}

    open fun onReceiveCustomData(client: BlufiClient, status: Int, data: ByteArray?) {}

    open fun onError(client: BlufiClient, errCode: Int) {}
}
