/*
 * Tests the main screen's QR scan dialog. A BLE scan result is planted for one named radar; showQr
 * renders a QR code with ZXing, decodes it, and posts the result to the dialog camera view's own
 * result handler, as its decoder thread would after reading a frame. A code naming the nearby
 * radar selects it with the radar rule so pairing reaches it, while a code that matches nothing
 * lets the search run out into a device-not-found toast.
 */
package com.beltenia

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.FrameLayout
import com.espressif.espblufi.BlufiClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QrScanTest : MainScreenTest() {

    @Before
    fun nearbyDevices() {
        // What the phone's BLE scan sees: one radar.
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        // This name is what the QR code carries; the search must map it to this address.
        val radar = adapter.getRemoteDevice(RADAR).also { shadowOf(it).setName("TSBLU42") }
        // Queued on the shadow scanner, so the search after a decoded code reports this device at
        // -55.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(radar, null, -55, 0))
    }

    /** Shows the QR code of text to the open dialog's camera view, decoded as its decoder thread would. */
    private fun showQr(text: String) {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        // Pixel i is matrix cell (i % 200, i / 200): opaque black for a set cell, white (-1)
        // otherwise.
        val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) 0xFF000000.toInt() else -1 }
        // Decoding the rendered image yields a real Result, the type BarcodeResult wraps.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(200, 200, pixels))))

        val dialog = ShadowDialog.getLatestDialog()
        val camera = dialog.findViewById<FrameLayout>(R.id.barcode_container).getChildAt(0) as DecoratedBarcodeView
        // resultHandler is private in BarcodeView; reflection gets it so the message lands where a
        // real decode sends it.
        val results = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }
            .get(camera.barcodeView) as Handler
        // zxing_decode_succeeded is the message a successful decode posts, carrying the
        // BarcodeResult.
        Message.obtain(results, com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(decoded, null)).sendToTarget()
        idle()
        // Any decoded code must close the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aQrCodeNamingANearbyRadarSelectsItAsARadar() {
        click(R.id.btn_qr_scan)
        showQr("TSBLU42")
        assertEquals(str(R.string.qr_device_selected, "TSBLU42"), toast())
        assertEquals(listOf("TSBLU42", RADAR, "-55 dBm", "app.vendor.example"),
            listOf(R.id.tv_device_id, R.id.tv_device_uid, R.id.tv_device_rssi, R.id.et_server_address).map(::text))
        // Its kind comes from the radar rule, so pairing reaches the radar.
        pair("HomeNet", "secret")
        assertEquals("HomeNet", BlufiClient.radars.getValue(RADAR).ssid)
    }

    @Test
    fun aQrCodeThatMatchesNoDeviceEndsTheSearchWithDeviceNotFound() {
        click(R.id.btn_qr_scan)
        showQr("AA:BB:CC:DD:EE:FF")
        // Advancing the looper 11 seconds lets the device search run out; the toast checked next
        // comes from its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(str(R.string.device_not_found), toast())
        // The device field still shows its select-device hint, so nothing was picked.
        assertEquals(str(R.string.hint_select_device), text(R.id.tv_device_id))
    }

    companion object {
        const val RADAR = "24:0A:C4:00:00:42"
    }
}
