/*
 * Robolectric tests that drive the main screen through its views. MainScreenTest grants the
 * Bluetooth and camera permissions, enables the adapter, empties the radar registry and starts
 * MainActivity before each test, then drops the SDK singletons afterwards. MainActivityTest adds
 * pick, which answers the scan screen's request with a chosen device and kind, and rows, which
 * lays out a RecyclerView so its rows can be read and tapped. The tests check what pairing and
 * querying write to the radar registry or a SleepBoard, the status lines and toasts, the two
 * histories across restarts, and the measured height.
 */
package com.beltenia

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beltenia.measure.HeightMeasureActivity
import com.common.BleResult
import com.espressif.espblufi.BlufiClient
import com.pelrerex.sdk.manager.ble.BleHelper
import com.pelrerex.sdk.stub.SleepBoard
import com.pelrerex.sdk.wificonfig.WiFiConfigHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user would; shared by the main screen's and the QR code's tests. */
open class MainScreenTest {
    protected val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Replaced whenever a test calls start() again, so the helpers below act on the newest
     * instance.
     */
    protected lateinit var activity: MainActivity

    @Before
    fun setUpMainScreen() {
        // Granted before start() so the activity holds them from its first creation.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA)
        // The shadow adapter reports Bluetooth as on.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        // BlufiClient.radars is shared across tests; emptying it keeps one test's paired radars
        // out of the next.
        BlufiClient.radars.clear()
        activity = start()
    }

    @After
    fun dropSdkSingletons() {
        // The SDK's singletons outlive a test and hold its application.
        for (type in listOf(WiFiConfigHelper::class.java, BleHelper::class.java)) {
            // Each class keeps its singleton in a static field named instance, reached here by
            // reflection.
            val instance = type.getDeclaredField("instance").apply { isAccessible = true }
            (instance.get(null) as? WiFiConfigHelper)?.release()
            // Clearing the field means the next test does not reuse this test's instance.
            instance.set(null, null)
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, as a normal launch
     * would.
     */
    protected fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    protected fun view(id: Int): TextView = activity.findViewById(id)

    protected fun text(id: Int) = view(id).text.toString()

    protected fun type(id: Int, value: String) = view(id).setText(value)

    protected fun click(id: Int) {
        activity.findViewById<android.view.View>(id).performClick()
        // Idling runs whatever the click posted to the main looper before the caller asserts.
        idle()
    }

    /**
     * Runs every task already due on the paused main looper; work posted later from other threads
     * needs another call.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done holds: the sleep board answers on the SDK's own thread. */
    protected fun idleUntil(done: () -> Boolean) {
        // A 20 second limit, so a board that never answers fails with "timed out" instead of
        // hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            // Gives the SDK's thread time to post its answer before the looper is idled again.
            Thread.sleep(10)
        }
    }

    /**
     * Text of the most recent toast, or null when none has been shown.
     */
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    protected fun str(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Only the Wi-Fi fields are set; the server fields keep whatever the last pick or the test put
     * there.
     */
    protected fun pair(ssid: String, password: String) {
        type(R.id.et_wifi_ssid, ssid)
        type(R.id.et_wifi_password, password)
        click(R.id.btn_pair)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MainScreenTest() {

    /** Picks a device on the scan screen, as its result comes back. */
    private fun pick(name: String?, address: String, kind: String) {
        click(R.id.btn_ble_scan)
        // The scan screen is not run: the test reads the request it was started with and answers
        // it directly.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.beltenia.ScanActivity", request.component?.className)
        // Of the BleResult arguments, the test relies on name, address and -48, the RSSI later
        // shown as "-48 dBm".
        val ble = BleResult(name, address, -48, 0, 2, 0, null, 0, 1, 0, 255, 127, true, true, 0)
        // Delivered as ScanActivity would, with the device under ble_result and its kind under
        // device_kind.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("ble_result", ble).putExtra("device_kind", kind))
        idle()
    }

    private fun rows(id: Int): List<Row> = activity.findViewById<RecyclerView>(id).let { list ->
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // A row outside the laid-out box has no holder, so the !! fails a test whose list outgrows
        // it.
        List(list.adapter!!.itemCount) { Row(list.findViewHolderForAdapterPosition(it)!!.itemView) }
    }

    private class Row(val root: android.view.View) {
        fun text(id: Int) = root.findViewById<TextView>(id).text.toString()
        /**
         * With no id the tap goes to the row's root, which selects the whole row.
         */
        fun click(id: Int? = null) { (if (id == null) root else root.findViewById(id)).performClick() }
    }

    @Test
    fun pairingARadarGivesItTheWifiAndServerAndFillsBothHistories() {
        // The kind radar makes MainActivity apply the radar rule's server and port to the fields.
        pick("TSBLU01", RADAR, "radar")
        // The radar rule fills the server, and the port decides TLS.
        assertEquals(listOf("TSBLU01", RADAR, "-48 dBm", "app.vendor.example", "8443"),
            listOf(R.id.tv_device_id, R.id.tv_device_uid, R.id.tv_device_rssi, R.id.et_server_address, R.id.et_server_port).map(::text))
        pair("HomeNet", "secret")

        // Four lines in order: connecting, device connected, Wi-Fi sent, server sent.
        assertEquals(listOf(
            str(R.string.status_text_with_connection, "TSBLU01"),
            str(R.string.status_text_with_device_connected, "TSBLU01"),
            str(R.string.status_text_with_wifi_success, "HomeNet"),
            str(R.string.status_text_with_server_success, "app.vendor.example:8443")
        ), text(R.id.tv_status_output).lines())
        assertEquals(str(R.string.toast_config_success), toast())
        // getValue fails the test if pairing stored no radar under this address.
        val radar = BlufiClient.radars.getValue(RADAR)
        // The registry records what pairing wrote; tls is true for port 8443 and the protocol is
        // tcp.
        assertEquals(listOf<Any?>("HomeNet", "secret", "app.vendor.example", 8443, true, "tcp"),
            listOf(radar.ssid, radar.password, radar.server, radar.port, radar.tls, radar.protocol))
        assertEquals(str(R.string.recent_networks_count, 1), text(R.id.tv_recent_wifi))
        assertEquals(str(R.string.recent_servers_count, 1), text(R.id.tv_recent_server))
        // The scan screen reads when this device name and this MAC were configured.
        val times = app.getSharedPreferences("config_times", Context.MODE_PRIVATE)
        // Both keys must hold a positive time; 0 is the default for a missing key.
        assertTrue(times.getLong("name:TSBLU01", 0) > 0 && times.getLong("mac:$RADAR", 0) > 0)

        // The next pick's rule replaces what the last rule filled in, but not what the user typed.
        pick("BM8701-7", SLEEP, "sleep")
        // The sleep rule brings the same server but its own port.
        assertEquals(listOf("app.vendor.example", "29010"), listOf(R.id.et_server_address, R.id.et_server_port).map(::text))
        type(R.id.et_server_address, "host.example")
        pick("TSBLU01", RADAR, "radar")
        // The typed address survives the radar pick, while the port, still rule-filled, switches
        // back to the radar's.
        assertEquals(listOf("host.example", "8443"), listOf(R.id.et_server_address, R.id.et_server_port).map(::text))
    }

    @Test
    fun pairingASleepBoardGivesItTheServerAndWifiAndFillsBothHistories() {
        // The board is attached to Bluetooth before the pick so pairing can reach it at the SLEEP
        // address.
        val board = SleepBoard(SLEEP, "BM87020240001", 215).also { it.attachBle(app) }
        pick("BM8701-7", SLEEP, "sleep")
        assertEquals(listOf("app.vendor.example", "29010"), listOf(R.id.et_server_address, R.id.et_server_port).map(::text))
        pair("HomeNet", "secret")
        // The board answers on another thread, so the looper runs until the outcome toast appears.
        idleUntil { toast() != null }

        // Here the connected line names the board's second constructor value, and the server is
        // set before the Wi-Fi, the reverse of the radar.
        assertEquals(listOf(
            str(R.string.status_text_with_connection, "BM8701-7"),
            str(R.string.status_text_with_device_connected, "BM87020240001"),
            str(R.string.status_text_with_server_success, "app.vendor.example:29010"),
            str(R.string.status_text_with_wifi_success, "HomeNet")
        ), text(R.id.tv_status_output).lines())
        assertEquals(str(R.string.toast_config_success), toast())
        // Port 29010 is not a TLS port, so it goes to the plain slot.
        assertEquals(listOf<Any>("HomeNet", "secret", "app.vendor.example", 29010, 0),
            listOf(board.ssid, board.password, board.server, board.port, board.tlsPort))
        assertEquals(str(R.string.recent_networks_count, 1), text(R.id.tv_recent_wifi))
        assertEquals(str(R.string.recent_servers_count, 1), text(R.id.tv_recent_server))
    }

    @Test
    fun queryingASleepBoardShowsItsWifi() {
        // The board starts with Wi-Fi settings already stored, which the query reads back.
        SleepBoard(SLEEP, "BM87020240001", 215).apply { ssid = "Kitchen"; password = "pw" }.attachBle(app)
        pick("BM8701-7", SLEEP, "sleep")
        click(R.id.btn_query)
        // Waits until the asynchronous reply writes any status text.
        idleUntil { text(R.id.tv_status_output).isNotEmpty() }
        assertEquals(listOf(str(R.string.status_text_with_wifi_success, "Kitchen"), "${str(R.string.hint_wifi_password)}: pw"),
            text(R.id.tv_status_output).lines())
    }

    @Test
    fun pairingChecksEachFieldInOrderAndStopsAtTheFirstMissing() {
        click(R.id.btn_pair)
        assertEquals(str(R.string.toast_select_device_first), toast())
        // A null name with kind filter matches no rule, so the device has neither a name nor a
        // kind.
        pick(null, RADAR, "filter")
        // A free-filter pick takes its kind from the matching rule: no rule, no kind.
        assertEquals(str(R.string.unknown_device), text(R.id.tv_device_id))
        pair("", "secret")
        assertEquals(str(R.string.toast_enter_wifi_name), toast())
        pair("HomeNet", "")
        assertEquals(str(R.string.toast_enter_wifi_password), toast())
        pair("HomeNet", "secret")
        assertEquals(str(R.string.toast_enter_server_address), toast())
        type(R.id.et_server_address, "host.example")
        pair("HomeNet", "secret")
        assertEquals(str(R.string.toast_enter_server_port), toast())
        // 0 and 70000 fall outside 1 to 65535 and x is not a number; each gets the same format
        // toast.
        for (port in listOf("0", "70000", "x")) {
            type(R.id.et_server_port, port)
            pair("HomeNet", "secret")
            assertEquals(str(R.string.toast_invalid_port_format), toast())
        }
        type(R.id.et_server_port, "8443")
        pair("HomeNet", "secret")
        // Every field now passes, so only the missing kind stops the pairing, and nothing is sent
        // or saved.
        assertEquals(str(R.string.toast_unknown_device_type), toast())
        assertTrue(BlufiClient.radars.isEmpty())
        assertEquals(str(R.string.no_recent_networks), text(R.id.tv_recent_wifi))
    }

    @Test
    fun queryingARadarShowsItsStationServerAndNearbyNetworks() {
        val wifi = app.getSystemService(WifiManager::class.java)
        // The shadow Wi-Fi scan supplies the nearby networks the query lists after the radar's
        // settings.
        shadowOf(wifi).setScanResults(listOf("HomeNet" to -40, "Cafe" to -70).map { (ssid, level) ->
            ScanResult().apply { SSID = ssid; this.level = level }
        })
        // The radar is preset with settings so the query has something to read without pairing
        // first.
        BlufiClient.radars[RADAR] = BlufiClient.Radar().apply {
            ssid = "HomeNet"; server = "radar.example"; port = 9000; tls = false; protocol = "udp"
        }
        pick("TSBLU01", RADAR, "radar")
        click(R.id.btn_query)
        // One line per nearby network, its name and level separated by two spaces.
        assertEquals(listOf(
            str(R.string.status_text_with_wifi_success, "HomeNet"),
            str(R.string.status_text_with_server_success, "radar.example:9000 udp"),
            "HomeNet  -40 dBm", "Cafe  -70 dBm"
        ), text(R.id.tv_status_output).lines())

        // A radar that holds no server fails the read.
        BlufiClient.radars.clear()
        click(R.id.btn_query)
        assertEquals(str(R.string.toast_get_wifi_failed), toast())
    }

    @Test
    fun historyRowsFillTheFieldsAndADeleteLastsAcrossARestart() {
        assertEquals(str(R.string.no_recent_networks), text(R.id.tv_recent_wifi))
        assertEquals(str(R.string.no_recent_servers), text(R.id.tv_recent_server))
        pick("TSBLU01", RADAR, "radar")
        pair("HomeNet", "old")
        pair("HomeNet", "secret")
        // The same ssid and server are kept once, with the newest password.
        activity = start()
        assertEquals(listOf("HomeNet"), rows(R.id.rv_wifi_history).map { it.text(R.id.tv_wifi_summary) })
        // The summary hides the password until reveal is tapped.
        rows(R.id.rv_wifi_history)[0].click(R.id.btn_reveal)
        assertEquals(listOf("HomeNet  ·  secret"), rows(R.id.rv_wifi_history).map { it.text(R.id.tv_wifi_summary) })
        // Tapping a row's body fills the fields it stores; the two taps together restore all four
        // fields.
        rows(R.id.rv_wifi_history)[0].click()
        rows(R.id.rv_server_history)[0].click()
        assertEquals(listOf("HomeNet", "secret", "app.vendor.example", "8443"),
            listOf(R.id.et_wifi_ssid, R.id.et_wifi_password, R.id.et_server_address, R.id.et_server_port).map(::text))

        rows(R.id.rv_wifi_history)[0].click(R.id.btn_delete)
        assertEquals(str(R.string.toast_history_deleted), toast())
        rows(R.id.rv_server_history)[0].click(R.id.btn_delete_server)
        // The restart shows that both deletes were stored, not only removed from the lists.
        activity = start()
        assertEquals(0, rows(R.id.rv_wifi_history).size + rows(R.id.rv_server_history).size)
        assertEquals(str(R.string.no_recent_networks), text(R.id.tv_recent_wifi))
        assertEquals(str(R.string.no_recent_servers), text(R.id.tv_recent_server))
    }

    @Test
    fun theMeasuredHeightIsShown() {
        click(R.id.btn_measure)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(HeightMeasureActivity::class.java.name, request.component?.className)
        // The height travels as a double extra and is shown through radar_height_result's
        // formatting.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(HeightMeasureActivity.EXTRA_HEIGHT, 2.346))
        assertEquals(str(R.string.radar_height_result, 2.346), text(R.id.tv_status_output))
    }

    companion object {
        /**
         * RADAR is also the key under which the registry holds the paired radar.
         */
        const val RADAR = "24:0A:C4:00:00:01"
        const val SLEEP = "C0:FF:EE:00:87:01"
    }
}
