/*
 * Runs RadarBleManager's configure, query and scan jobs under Robolectric against BlufiClient,
 * whose static state steers the replies and is reset before each test. Callbacks are collected
 * into lists while the main looper is idled, so each test sees every step or result a job
 * reported, in order. record also checks that every callback arrives on the main looper. The
 * failure tests then move the clock past TIMEOUT_MS, so a late second report would land in the
 * list and break the equality. The parse test shows RadarCommand.parse keeping the raw text in
 * each case, and filling the command and ok flag for the known command.
 */
package com.espressif.espblufi

import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import com.common.DeviceInfo
import com.common.NearbyWifiNetwork
import com.espressif.espblufi.RadarBleManager.ConfigStep
import com.espressif.espblufi.response.BlufiScanResult
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadarBleManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var manager: RadarBleManager

    @Before
    fun setUp() {
        // BlufiClient's fields are static, so leftovers from an earlier test would change the
        // replies this one gets.
        BlufiClient.radars.clear()
        BlufiClient.negotiationStatus = 0
        BlufiClient.silent = false
        BlufiClient.extraScanResults.clear()
        // The WifiManager shadow reports NETWORKS with their signal levels, and the scan
        // assertions expect this exact list back.
        val visible = NETWORKS.map { n -> ScanResult().apply { SSID = n.ssid; level = n.rssi } }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(visible)
        manager = RadarBleManager(app)
    }

    @Test
    fun configureGivesTheRadarWifiAndServerAndReportsEveryStep() {
        // All three steps must be reported in this order, each with true, after a single idle of
        // the main looper.
        assertEquals(listOf(ConfigStep.CONNECTED to true, ConfigStep.WIFI to true, ConfigStep.SERVER to true), configure())
        // getValue throws, failing the test, if configure stored nothing under this address.
        val radar = BlufiClient.radars.getValue(ADDRESS)
        assertEquals(
            listOf<Any?>("HomeNet", "secret", "radar.example", 8443, true, "udp"),
            listOf(radar.ssid, radar.password, radar.server, radar.port, radar.tls, radar.protocol)
        )
    }

    @Test
    fun queryReadsBackWhatConfigureSentAndAScanBuildsOnIt() {
        configure()
        val expected = DeviceInfo(ADDRESS, "HomeNet", true, "radar.example", 8443, true, "udp")
        assertEquals(listOf(expected to true), record { manager.query(ADDRESS, it) })
        assertEquals(expected, manager.lastQueryDeviceInfo)

        // The scan starts from the last query of the same radar and keeps what it read.
        val scanned = expected.copy(nearbyNetworks = NETWORKS)
        // The scan result is the earlier query result plus the networks, so fields read by the
        // query must survive the scan.
        assertEquals(listOf(scanned to true), record { manager.scanNearbyWiFiForDevice(ADDRESS, it) })
        assertEquals(scanned, manager.lastQueryDeviceInfo)
    }

    @Test
    fun scanReturnsTheWifiNetworksTheRadarSeesAndOnlyThoseOfType1() {
        // An entry of type 2 is added to the radar's reply and must not appear among the nearby
        // networks.
        BlufiClient.extraScanResults += BlufiScanResult(2, "NotWifi", -30)
        val results = record { manager.scanNearbyWiFiForDevice(ADDRESS, it) }
        pastTimeout()
        // With no query before it, the result carries only the address and the networks.
        assertEquals(listOf(DeviceInfo(ADDRESS, nearbyNetworks = NETWORKS) to true), results)
    }

    @Test
    fun failedNegotiationEndsEachJobOnceWithFalse() {
        BlufiClient.negotiationStatus = 1
        assertEachJobEndsOnceWithFalse()
    }

    @Test
    fun silentRadarEndsEachJobOnceWithFalse() {
        BlufiClient.silent = true
        assertEachJobEndsOnceWithFalse()
    }

    @Test
    fun replyThatDoesNotParseKeepsOnlyRaw() {
        assertEquals(RadarCommandResponse(null, null, null, "OK"), RadarCommand.parse("OK".toByteArray()))
        val unknown = """{"cmd":"reboot","ok":true}"""
        assertEquals(RadarCommandResponse(null, null, null, unknown), RadarCommand.parse(unknown.toByteArray()))
        val known = """{"cmd":"get_server","ok":false}"""
        assertEquals(RadarCommandResponse(RadarCommand.GET_SERVER, false, null, known), RadarCommand.parse(known.toByteArray()))
    }

    // Each job runs on its own and the clock then passes its timeout, so a second end would show.
    private fun assertEachJobEndsOnceWithFalse() {
        val steps = mutableListOf<Pair<ConfigStep, Boolean>>()
        manager.configure(ADDRESS, "HomeNet", "secret", "radar.example", 8443, true, "udp") { step, ok -> steps += step to ok }
        pastTimeout()
        // configure stops at the failed CONNECTED step, so WIFI and SERVER are never reported.
        assertEquals(listOf(ConfigStep.CONNECTED to false), steps)
        assertEquals(listOf(null to false), record { manager.query(ADDRESS, it) }.also { pastTimeout() })
        assertEquals(listOf(DeviceInfo(ADDRESS) to false), record { manager.scanNearbyWiFiForDevice(ADDRESS, it) }.also { pastTimeout() })
        // The safe call yields null whether the radar entry is missing or its ssid was never
        // written.
        assertEquals(null, BlufiClient.radars[ADDRESS]?.ssid)
    }

    private fun configure(): List<Pair<ConfigStep, Boolean>> {
        val steps = mutableListOf<Pair<ConfigStep, Boolean>>()
        manager.configure(ADDRESS, "HomeNet", "secret", "radar.example", 8443, true, "udp") { step, ok -> steps += step to ok }
        shadowOf(Looper.getMainLooper()).idle()
        return steps
    }

    private fun record(job: ((DeviceInfo?, Boolean) -> Unit) -> Unit): List<Pair<DeviceInfo?, Boolean>> {
        val results = mutableListOf<Pair<DeviceInfo?, Boolean>>()
        job { info, ok ->
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            results += info to ok
        }
        shadowOf(Looper.getMainLooper()).idle()
        return results
    }

    /**
     * idleFor advances Robolectric's main-looper clock 1 ms beyond TIMEOUT_MS and runs every task
     * that falls due, including timeout handlers.
     */
    private fun pastTimeout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadarBleManager.TIMEOUT_MS + 1))

    companion object {
        const val ADDRESS = "24:0A:C4:12:34:56"
        val NETWORKS = listOf(NearbyWifiNetwork("HomeNet", -40), NearbyWifiNetwork("Cafe", -71))
    }
}
