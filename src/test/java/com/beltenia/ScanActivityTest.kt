/*
 * Robolectric tests of ScanActivity. Each test plants BLE scan results on the shadow scanner,
 * launches the activity and reads its list rows through ItemDeviceBinding. They check that a scan
 * lists only devices a rule or the free filter admits, strongest first, with signal colour and
 * saved configuration times, and returns the tapped device with its kind; that ConfigDialog
 * refuses an out-of-range port and that a confirmed change is stored and alters what scans list;
 * and that a sync replaces user rules with the template RemoteTemplateServer serves. tearDown
 * waits for the rules' background refresh to end before closing that server.
 */
package com.beltenia

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.beltenia.databinding.ItemDeviceBinding
import com.beltenia.stub.RemoteTemplateServer
import com.common.BleResult
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// The remote stand-in speaks TLS through the JDK's own provider, which Conscrypt would displace.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bluetooth = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * JUnit builds a new test object per test, so each test gets its own template server, closed
     * in tearDown.
     */
    private val remote = RemoteTemplateServer()

    @Before
    fun setUp() {
        // Fine location is granted with the Bluetooth permissions before any launch.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    @After
    fun tearDown() {
        // The template refresh that opening ConfigDialog starts must end on the stand-in, not after it.
        waitUntil { Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.startsWith("com.beltenia.DeviceServerRules") } } }
        remote.close()
    }

    @Test
    fun radarScanListsOnlyMatchingDevicesStrongestFirstAndReturnsTheTappedOne() {
        // Four advertisers: two with the radar prefix, one other name and one with none; only the
        // first two should be listed.
        advertise("TSBLU-A", MAC_A, -75)
        advertise("TSBLU-B", MAC_B, -62)
        advertise("BM87-1", MAC_C, -40)
        advertise(null, MAC_D, -30)
        // One device gets a saved time by its name and the other by its MAC, so each row shows a
        // time in exactly one column.
        app.getSharedPreferences("config_times", 0).edit()
            .putLong("name:TSBLU-A", NOV_2023).putLong("mac:$MAC_B", NOV_2023).apply()
        val activity = launch()
        activity.click(R.id.btn_scan)
        // The button reads Stop while a scan runs.
        assertEquals("Stop", activity.text(R.id.btn_scan))
        // A later result for an address already listed updates its row.
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, scanResult("TSBLU-A", MAC_A, -50))

        val rows = activity.rows()
        // At -50, TSBLU-A now outranks TSBLU-B at -62, and the two rows get different signal
        // colours.
        assertEquals(listOf("TSBLU-A -50 dBm", "TSBLU-B -62 dBm"), rows.map { "${it.tvDeviceId.text} ${it.tvRssi.text}" })
        val (a, b) = rows
        assertEquals(color(R.color.signal_strong), a.viewSignalIndicator.backgroundTintList!!.defaultColor)
        assertEquals(color(R.color.signal_medium), b.viewSignalIndicator.backgroundTintList!!.defaultColor)
        assertEquals(listOf(true, false, false, true), listOf(a.tvConfigTime, a.tvMacConfigTime, b.tvConfigTime, b.tvMacConfigTime)
            .map { it.text.startsWith("2023-11-1") })

        // Tapping a row finishes the activity with RESULT_OK and the picked BleResult plus its
        // kind.
        a.root.performClick()
        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val picked = result.resultIntent.getSerializableExtra(ScanActivity.EXTRA_BLE_RESULT) as BleResult
        // The returned result holds the updated RSSI, not the first one advertised.
        assertEquals(MAC_A to -50, picked.address to picked.rssi)
        assertEquals("radar", result.resultIntent.getStringExtra(ScanActivity.EXTRA_DEVICE_KIND))
    }

    @Test
    fun freeFilterByMacListsOnlyThatDeviceAndAScanEndingWithNoneSaysSo() {
        advertise("TSBLU-A", MAC_A, -50)
        advertise("Phone", MAC_B, -60)
        val activity = launch()
        val dialog = activity.openConfig()
        // Switching the dialog's filter to MAC and confirming makes the free filter match
        // addresses.
        dialog.findViewById<View>(R.id.btn_filter_mac).performClick()
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        activity.click(R.id.radio_filter)
        assertEquals("MAC", activity.text(R.id.filter_label))
        val input = activity.findViewById<EditText>(R.id.input_filter)
        assertEquals(View.VISIBLE, input.visibility)
        // The lower-case start of the address still matches, so the MAC filter ignores case.
        input.setText(MAC_B.lowercase().take(5))
        activity.click(R.id.btn_scan)
        assertEquals(listOf("Phone"), activity.names())

        // Editing the filter during the scan re-filters the listed rows at once.
        input.setText("00:11")
        assertEquals(emptyList<String>(), activity.names())
        // After 10 simulated seconds the scan ends with nothing listed, so the label returns to
        // Scan and the refresh toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("Scan", activity.text(R.id.btn_scan))
        assertEquals(activity.getString(R.string.cannot_find_device_click_to_refresh), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun configRefusesAnOutOfRangePortThenItsConfirmChangesWhatAScanLists() {
        advertise("TSBLU-A", MAC_A, -50)
        advertise("NEW-1", MAC_B, -60)
        val activity = launch()
        activity.click(R.id.btn_scan)
        assertEquals(listOf("TSBLU-A"), activity.names())
        val dialog = activity.openConfig()
        val radarName = dialog.findViewById<EditText>(R.id.et_radar_name)
        // The dialog opens with the radar prefix in its name field.
        assertEquals("TSBLU", radarName.text.toString())
        radarName.setText("new")
        // The first row of layout_server_rules is the Radar rule.
        val radarRow = dialog.findViewById<ViewGroup>(R.id.layout_server_rules).getChildAt(0)
        radarRow.findViewById<EditText>(R.id.et_rule_prefix).setText("TSX")
        val server = radarRow.findViewById<EditText>(R.id.et_rule_server)
        // 70000 is above 65535, so confirm must refuse and flag this field.
        server.setText("app.vendor.example:70000")
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        assertEquals("host:port (1-65535)", server.error)
        assertTrue(dialog.isShowing)
        assertEquals(listOf("TSBLU-A"), activity.names())
        // A refused confirm stores nothing: the rules still equal the built-in ones and the list
        // is unchanged.
        assertEquals(DeviceServerRules.BUILT_IN, DeviceServerRules(app).currentRules())

        server.setText("app.vendor.example:8443")
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        assertFalse(dialog.isShowing)
        // The confirmed change is applied to the running scan's list without a new scan.
        assertEquals(listOf("NEW-1"), activity.names())
        // Only the prefix was changed: the Radar rule keeps its TLS.
        assertEquals(DeviceServerRules.BUILT_IN[0].copy(prefix = "TSX"), DeviceServerRules(app).currentRules()[0])
        // A fresh activity lists the same device, so the change was stored, not only held by the
        // dialog.
        val again = launch()
        again.click(R.id.btn_scan)
        assertEquals(listOf("NEW-1"), again.names())
    }

    @Test
    fun syncClearsUserOverridesAndShowsTheRemoteTemplateThatSleepBoardsAreFoundBy() {
        // Sleepad's port comes as a string and Radar has no protocol, so parsing must accept both
        // port forms and fill in a default protocol.
        remote.template = """{"rules": [
            {"name": "Radar", "prefix": "RDR", "server": "r.example", "port": 9000, "tls": true},
            {"name": "Sleepad", "prefix": "SLP", "server": "s.example", "port": "9001", "protocol": "udp"}]}"""
        // A user override of Radar and a custom rule are stored first, so the sync has something
        // to clear.
        DeviceServerRules(app).apply {
            saveUserRule("Radar", "MINE", "my.example", 1234, false)
            saveCustomRule("CUS", "c.example", 99, false)
        }
        advertise("BM87-1", MAC_A, -50)
        advertise("SLP-1", MAC_B, -60)
        val activity = launch()
        val dialog = activity.openConfig()
        val rows = dialog.findViewById<ViewGroup>(R.id.layout_server_rules)
        val opened = rows.getChildAt(0)
        // Opening fetched the template, and the rows were rebuilt with the override still on top.
        waitUntil { rows.getChildAt(0) !== opened }
        assertEquals("MINE my.example:1234", rows.rule(0))
        val sync = dialog.findViewById<View>(R.id.btn_config_sync)
        sync.performClick()
        // The sync button stays disabled while the sync runs.
        waitUntil { sync.isEnabled }

        // The udp protocol is shown before the port, and the last row is blank since the custom
        // rule is gone.
        assertEquals(listOf("RDR r.example:9000", "SLP s.example:udp9001", " "), (0 until rows.childCount).map { rows.rule(it) })
        val rules = DeviceServerRules(app)
        assertEquals(
            listOf(DeviceServerRule("Radar", "RDR", "r.example", 9000, true), DeviceServerRule("Sleepad", "SLP", "s.example", 9001, false, "udp")),
            rules.currentRules()
        )
        // customRule() is null once the sync removed the custom rule.
        assertNull(rules.customRule())
        dialog.findViewById<View>(R.id.btn_cancel).performClick()
        // Under radio_pelrerex the synced Sleepad prefix decides the match, so SLP-1 is listed and
        // BM87-1 is not.
        activity.click(R.id.radio_pelrerex)
        activity.click(R.id.btn_scan)
        assertEquals(listOf("SLP-1"), activity.names())
    }

    private fun launch(): ScanActivity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()

    private fun scanResult(name: String?, mac: String, rssi: Int): ScanResult {
        val device = bluetooth.getRemoteDevice(mac)
        shadowOf(device).setName(name)
        // The four-argument ScanResult constructor is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        return ScanResult(device, null, rssi, 0L)
    }

    /**
     * Queued results are delivered once a scan starts on the shadow scanner.
     */
    private fun advertise(name: String?, mac: String, rssi: Int) =
        shadowOf(bluetooth.bluetoothLeScanner).addScanResult(scanResult(name, mac, rssi))

    private fun ScanActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun ScanActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun ScanActivity.openConfig(): ConfigDialog {
        click(R.id.btn_config)
        // The latest dialog is the one btn_config just opened; the cast fails if it is any other
        // kind.
        return ShadowDialog.getLatestDialog() as ConfigDialog
    }

    private fun ScanActivity.rows(): List<ItemDeviceBinding> {
        // Idling first lets posted list updates reach the RecyclerView before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = findViewById<RecyclerView>(R.id.rv_devices)
        // Only rows attached as child views are read, that is the ones laid out on screen.
        return (0 until list.childCount).map { ItemDeviceBinding.bind(list.getChildAt(it)) }
    }

    private fun ScanActivity.names() = rows().map { it.tvDeviceId.text.toString() }

    private fun ViewGroup.rule(index: Int): String {
        val row = getChildAt(index)
        // Prefix and server are joined by a space, so a blank row reads as a single space.
        return "${row.findViewById<EditText>(R.id.et_rule_prefix).text} ${row.findViewById<EditText>(R.id.et_rule_server).text}"
    }

    private fun color(id: Int) = ContextCompat.getColor(app, id)

    /** Lets the rules' background refresh finish and its completion run on the main looper. */
    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            // check throws IllegalStateException once 20 seconds have passed.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            // Idling after each sleep runs the refresh's completion once it is posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private companion object {
        const val MAC_A = "AA:00:00:00:00:01"
        const val MAC_B = "BB:00:00:00:00:02"
        const val MAC_C = "CC:00:00:00:00:03"
        const val MAC_D = "DD:00:00:00:00:04"
        /**
         * An epoch-millisecond time; the test matches its formatted text by prefix.
         */
        const val NOV_2023 = 1_700_000_000_000L
    }
}
