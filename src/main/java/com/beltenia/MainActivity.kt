/*
 * Gathers a target device, Wi-Fi credentials and a server address, then configures or queries the
 * device over BLE and appends each result to the status text. A device comes from the scan
 * screen's result or from a QR code matched during a timed BLE scan. Its kind picks the path:
 * RADAR goes through the radar manager's per-step callbacks, SLEEP through the helper's single
 * callback, and UNKNOWN is refused. Pairing, querying and the QR scan each pass through
 * withPermissions, which can hold the action across a permission prompt. The two history lists are
 * shared with their adapters, saved as JSON in preferences on each change, and grow with each
 * successful pairing.
 */
package com.beltenia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.beltenia.databinding.ActivityMainBinding
import com.beltenia.databinding.DialogMessageBinding
import com.beltenia.databinding.DialogQrScanBinding
import com.beltenia.measure.HeightMeasureActivity
import com.common.BleResult
import com.common.BleUtils.toBleResult
import com.common.DeviceInfo
import com.common.ServerConfig
import com.common.WifiConfig
import com.espressif.espblufi.RadarBleManager
import com.espressif.espblufi.RadarBleManager.ConfigStep
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelrerex.sdk.manager.CallbackData
import com.pelrerex.sdk.manager.DeviceType
import com.pelrerex.sdk.wificonfig.WiFiConfigHelper
import com.pelrerex.sdk.wificonfig.WifiSetting
import org.json.JSONArray
import org.json.JSONObject

/**
 * The setup screen: pick a device (scan screen or QR code), enter its Wi-Fi and server, then pair
 * it or query what it holds. A radar goes through RadarBleManager, a sleep board through
 * WiFiConfigHelper. Successful pairings feed the Wi-Fi and server histories.
 */
@SuppressLint("MissingPermission")
class MainActivity : AppCompatActivity() {

    /**
     * UNKNOWN stops both pair and query before any BLE work.
     */
    private enum class Kind { RADAR, SLEEP, UNKNOWN }

    private lateinit var binding: ActivityMainBinding
    private lateinit var rules: DeviceServerRules
    private lateinit var radar: RadarBleManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val wifiHistory = mutableListOf<WifiConfig>()
    private val serverHistory = mutableListOf<ServerConfig>()

    /**
     * device and kind are set together, and only by selectDevice.
     */
    private var device: BleResult? = null
    private var kind = Kind.UNKNOWN
    /**
     * Holds the text a rule last wrote into each server field, so a later rule may replace it but
     * never replaces text the user typed.
     */
    private val ruleFills = mutableMapOf<EditText, String>()
    private var progress: Dialog? = null
    private var qrDialog: Dialog? = null
    /** The running BLE search for a QR code's device, ended by a match or by its timeout. */
    private var qrSearch: ScanCallback? = null
    /**
     * Holds one pending action. A second request made before the prompt returns replaces it.
     */
    private var afterPermissions: (() -> Unit)? = null

    /**
     * The pending action is cleared before it runs, so it runs at most once, and any denial drops
     * it.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = afterPermissions
        afterPermissions = null
        val denied = result.filterValues { !it }.keys
        if (denied.isEmpty()) action?.invoke() else toast(deniedMessage(denied))
    }

    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // as? turns a missing or foreign extra into null, and the result is then ignored.
        val picked = data?.getSerializableExtra(ScanActivity.EXTRA_BLE_RESULT) as? BleResult
        if (result.resultCode == RESULT_OK && picked != null) {
            // A kind sent by the scan screen wins. Otherwise the device's rule decides.
            selectDevice(picked, when (data.getStringExtra(ScanActivity.EXTRA_DEVICE_KIND)) {
                ScanActivity.KIND_RADAR -> Kind.RADAR
                ScanActivity.KIND_SLEEP -> Kind.SLEEP
                else -> kindOfRule(picked)
            })
        }
    }

    private val measureLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled result, or one without a height, leaves the status unchanged.
        if (result.resultCode == RESULT_OK && data != null && data.hasExtra(HeightMeasureActivity.EXTRA_HEIGHT)) {
            binding.tvStatusOutput.text =
                getString(R.string.radar_height_result, data.getDoubleExtra(HeightMeasureActivity.EXTRA_HEIGHT, 0.0))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        rules = DeviceServerRules(this)
        radar = RadarBleManager(this)

        // The histories are loaded before the adapters exist, so their first layout already shows
        // the saved entries without a notify.
        loadHistories()
        binding.rvWifiHistory.layoutManager = LinearLayoutManager(this)
        // Picking fills the fields. Deleting edits the shared list, then historyChanged saves it
        // and refreshes both lists.
        binding.rvWifiHistory.adapter = WifiHistoryAdapter(wifiHistory, { picked ->
            binding.etWifiSsid.setText(picked.ssid)
            binding.etWifiPassword.setText(picked.password)
        }, { deleted ->
            wifiHistory.remove(deleted)
            historyChanged()
            toast(getString(R.string.toast_history_deleted))
        })
        binding.rvServerHistory.layoutManager = LinearLayoutManager(this)
        binding.rvServerHistory.adapter = ServerHistoryAdapter(serverHistory, { picked ->
            binding.etServerAddress.setText(picked.serverAddress)
            binding.etServerPort.setText(picked.port.toString())
        }, { deleted ->
            serverHistory.remove(deleted)
            historyChanged()
            toast(getString(R.string.toast_history_deleted))
        })
        showHistoryTitles()

        binding.btnBleScan.setOnClickListener { scanLauncher.launch(Intent(this, ScanActivity::class.java)) }
        // The camera is requested together with the Bluetooth permissions that withPermissions
        // always adds, because a decoded code starts a BLE scan.
        binding.btnQrScan.setOnClickListener { withPermissions(listOf(Manifest.permission.CAMERA), ::showQrDialog) }
        binding.btnPair.setOnClickListener { pair() }
        binding.btnQuery.setOnClickListener { query() }
        binding.btnMeasure.setOnClickListener { measureLauncher.launch(HeightMeasureActivity.intent(this)) }
    }

    /**
     * Closes any dialog still showing so it does not outlive the activity's window.
     */
    override fun onDestroy() {
        qrDialog?.dismiss()
        progress?.dismiss()
        super.onDestroy()
    }

    // --- Device ---

    private fun selectDevice(picked: BleResult, pickedKind: Kind) {
        device = picked
        kind = pickedKind
        // A nameless device shows a placeholder, while the MAC is always shown.
        binding.tvDeviceId.text = picked.deviceName ?: getString(R.string.unknown_device)
        binding.tvDeviceUid.text = picked.address
        binding.tvDeviceRssi.text = getString(R.string.format_rssi, picked.rssi)
        // The device's rule fills the server fields that are empty or still hold the last rule's fill.
        rules.ruleForDevice(picked.deviceName, picked.address)?.let { rule ->
            fillFromRule(binding.etServerAddress, rule.server)
            fillFromRule(binding.etServerPort, rule.port.toString())
        }
    }

    /**
     * For example, an empty port field gets 1883 from rule A. Picking a device under rule B swaps
     * that for B's port, but a 9000 typed by the user stays.
     */
    private fun fillFromRule(field: EditText, value: String) {
        val now = field.text?.toString().orEmpty()
        if (now.isNotEmpty() && now != ruleFills[field]) return
        field.setText(value)
        ruleFills[field] = value
    }

    /**
     * Finds the kind by rule name. Used for QR matches and for scan results that arrive without a
     * kind.
     */
    private fun kindOfRule(picked: BleResult) = when (rules.ruleForDevice(picked.deviceName, picked.address)?.name) {
        "Radar" -> Kind.RADAR
        "Sleepad" -> Kind.SLEEP
        else -> Kind.UNKNOWN
    }

    // --- Pair ---

    private fun pair() {
        // Checks run in this order, and the first failure toasts and stops. toast returns Unit, so
        // return toast(...) ends pair.
        val target = device ?: return toast(getString(R.string.toast_select_device_first))
        val ssid = binding.etWifiSsid.text?.toString().orEmpty()
        if (ssid.isEmpty()) return toast(getString(R.string.toast_enter_wifi_name))
        val password = binding.etWifiPassword.text?.toString().orEmpty()
        if (password.isEmpty()) return toast(getString(R.string.toast_enter_wifi_password))
        // Only the server and port are trimmed. The Wi-Fi name and password are sent exactly as
        // typed.
        val server = binding.etServerAddress.text?.toString().orEmpty().trim()
        if (server.isEmpty()) return toast(getString(R.string.toast_enter_server_address))
        val portText = binding.etServerPort.text?.toString().orEmpty().trim()
        if (portText.isEmpty()) return toast(getString(R.string.toast_enter_server_port))
        // toIntOrNull also gives null for text like 18a3 or a value too big for an Int.
        val port = portText.toIntOrNull()
        if (port == null || !DeviceServerRules.isValidPort(port)) return toast(getString(R.string.toast_invalid_port_format))
        if (kind == Kind.UNKNOWN) return toast(getString(R.string.toast_unknown_device_type))

        // TLS is decided by the rules from the server and port, not chosen on screen.
        val tls = rules.isTlsPort(server, port)
        // Anything other than a rule saying udp, including no rule at all, means tcp.
        val protocol = if (rules.ruleForDevice(target.deviceName, target.address)?.protocol == "udp") "udp" else "tcp"
        // The validated values are captured now, so edits made during a permission prompt do not
        // change what is sent.
        withPermissions(emptyList()) { configure(target, kind, ssid, password, server, port, tls, protocol) }
    }

    private fun configure(
        target: BleResult, targetKind: Kind, ssid: String, password: String, server: String, port: Int,
        tls: Boolean, protocol: String
    ) {
        // Status lines name the device by its MAC when it has no name.
        val name = target.deviceName ?: target.address
        val serverText = "$server:$port"
        binding.tvStatusOutput.text = getString(R.string.status_text_with_connection, name)
        showProgress(getString(R.string.connecting))
        // Both paths end through done, which reports the result to paired.
        val done = { ok: Boolean -> paired(ok, target, ssid, password, server, port, protocol) }
        try {
            if (targetKind == Kind.RADAR) {
                radar.configure(target.address, ssid, password, server, port, tls, protocol) { step, ok ->
                    when (step) {
                        // A failed connection prints nothing here, but the check below still ends
                        // the run.
                        ConfigStep.CONNECTED -> if (ok) status(getString(R.string.status_text_with_device_connected, name))
                        ConfigStep.WIFI -> status(getString(
                            if (ok) R.string.status_text_with_wifi_success else R.string.status_text_with_wifi_failed, ssid))
                        ConfigStep.SERVER -> status(getString(
                            if (ok) R.string.status_text_with_server_success else R.string.status_text_with_server_failed, serverText))
                    }
                    // Any failed step, or the SERVER step, ends the run. Successful earlier steps
                    // only add status lines.
                    if (!ok || step == ConfigStep.SERVER) done(ok)
                }
            } else {
                // The sleep board takes server and Wi-Fi in one job (server first) and answers
                // once, possibly off the main thread.
                WiFiConfigHelper.getInstance(applicationContext).bleWiFiConfig(
                    DeviceType.DEVICE_TYPE_BM8701_2.type, target.address, server, port, tls,
                    ssid.toByteArray(Charsets.UTF_8), password, null, null, null
                ) { data: CallbackData<*> ->
                    runOnUiThread {
                        if (data.isSuccess) {
                            // Shows the id from the SDK's own DeviceInfo type, not the imported
                            // one, or else the name.
                            val id = (data.result as? com.pelrerex.sdk.wificonfig.DeviceInfo)?.deviceId ?: name
                            status(getString(R.string.status_text_with_device_connected, id))
                            status(getString(R.string.status_text_with_server_success, serverText))
                            status(getString(R.string.status_text_with_wifi_success, ssid))
                        } else {
                            // The failure is shown on the Wi-Fi line, with the SDK's status in
                            // brackets.
                            status(getString(R.string.status_text_with_wifi_failed, "$ssid (${data.status})"))
                        }
                        done(data.isSuccess)
                    }
                }
            }
        } catch (e: RuntimeException) {
            dismissProgress()
            status(e.toString())
            toast(getString(R.string.toast_config_exception))
        }
    }

    private fun paired(ok: Boolean, target: BleResult, ssid: String, password: String, server: String, port: Int, protocol: String) {
        dismissProgress()
        // A failed pairing leaves the histories and config times untouched.
        if (!ok) return toast(getString(R.string.toast_config_failed))
        // One entry per ssid and per server address and port, the newest first.
        wifiHistory.removeAll { it.ssid == ssid }
        wifiHistory.add(0, WifiConfig(ssid, password))
        // Server addresses match ignoring case, so Example.com replaces example.com when the port
        // is the same.
        serverHistory.removeAll { it.serverAddress.equals(server, ignoreCase = true) && it.port == port }
        // The protocol is stored uppercased, e.g. TCP.
        serverHistory.add(0, ServerConfig(server, port, protocol.uppercase()))
        historyChanged()

        // The scan screen shows these per device name and per MAC.
        val now = System.currentTimeMillis()
        val times = getSharedPreferences(ScanActivity.PREFS_CONFIG_TIMES, MODE_PRIVATE).edit()
        // Keys are "name:" or "mac:" plus the value. A missing or empty name writes only the MAC
        // key, and both keys go in one apply.
        target.deviceName?.takeIf { it.isNotEmpty() }?.let { times.putLong("name:$it", now) }
        times.putLong("mac:${target.address}", now).apply()
        toast(getString(R.string.toast_config_success))
    }

    // --- Query ---

    private fun query() {
        val target = device ?: return toast(getString(R.string.toast_select_device_first))
        if (kind == Kind.UNKNOWN) return toast(getString(R.string.toast_unknown_device_type))
        // kind is copied now because the action may run later, after a permission prompt.
        val targetKind = kind
        withPermissions(emptyList()) {
            showProgress(getString(R.string.connecting))
            if (targetKind == Kind.RADAR) {
                // Makes two BLE calls in sequence: the query, then a nearby Wi-Fi scan. A failed
                // query ends with a toast and no scan.
                radar.query(target.address) { info, ok ->
                    if (!ok || info == null) {
                        dismissProgress()
                        toast(getString(R.string.toast_get_wifi_failed))
                    } else {
                        // The nearby networks are added to what the query read; without them the
                        // query's own reading is shown.
                        radar.scanNearbyWiFiForDevice(target.address) { scanned, scanOk ->
                            dismissProgress()
                            showRadarInfo(if (scanOk && scanned != null) scanned else info)
                        }
                    }
                }
            } else {
                // The sleep board is read in a single call, and its answer is moved to the main
                // thread before touching views.
                WiFiConfigHelper.getInstance(applicationContext).bleWiFiConfigGet(
                    DeviceType.DEVICE_TYPE_BM8701_2.type, target.address
                ) { data: CallbackData<*> ->
                    runOnUiThread {
                        dismissProgress()
                        // A success whose result is of another type is treated as a failure.
                        val setting = data.result as? WifiSetting
                        if (data.isSuccess && setting != null) showSleepBoardInfo(setting)
                        else toast(getString(R.string.toast_get_wifi_failed))
                    }
                }
            }
        }
    }

    private fun showRadarInfo(info: DeviceInfo) {
        // The first line shows the ssid as joined or failed, according to the device's
        // wifiConnected flag.
        val lines = mutableListOf(getString(
            if (info.wifiConnected) R.string.status_text_with_wifi_success else R.string.status_text_with_wifi_failed,
            info.ssid.orEmpty()))
        // The server line appears only when an address was read, and a null tls counts as off.
        info.serverAddress?.let { host ->
            val tls = if (info.tls == true) " ${getString(R.string.switch_tls_encryption)}" else ""
            lines += getString(R.string.status_text_with_server_success, "$host:${info.serverPort}$tls ${info.protocol.orEmpty()}")
        }
        info.nearbyNetworks.forEach { lines += "${it.ssid}  ${getString(R.string.format_rssi, it.rssi)}" }
        binding.tvStatusOutput.text = lines.joinToString("\n")
    }

    private fun showSleepBoardInfo(setting: WifiSetting) {
        // The board's fields come zero-padded.
        fun clean(text: String?) = text.orEmpty().trim { it <= ' ' }
        val lines = mutableListOf(
            getString(R.string.status_text_with_wifi_success, clean(setting.ssid)),
            "${getString(R.string.hint_wifi_password)}: ${clean(setting.password)}"
        )
        // An ipType of 1 adds staticIp, staticCode and staticGateway on one line.
        if (clean(setting.ipType) == "1") lines += "${setting.staticIp} / ${setting.staticCode} / ${setting.staticGateway}"
        binding.tvStatusOutput.text = lines.joinToString("\n")
    }

    // --- QR ---

    private fun showQrDialog() {
        val dialogBinding = DialogQrScanBinding.inflate(layoutInflater)
        // The scanner view is built in code and fills the dialog's container.
        val scanner = DecoratedBarcodeView(this)
        dialogBinding.barcodeContainer.addView(scanner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogBinding.root)
        dialogBinding.btnQrClose.setOnClickListener { dialog.dismiss() }
        // The camera runs only while the dialog is up.
        dialog.setOnDismissListener {
            scanner.pause()
            qrDialog = null
        }
        // decodeSingle delivers one result, and dismissing the dialog then pauses the camera
        // through the listener above.
        scanner.decodeSingle { result ->
            dialog.dismiss()
            findQrDevice(result.text)
        }
        qrDialog = dialog
        dialog.show()
        // Resuming after show starts the camera.
        scanner.resume()
    }

    /** Looks, in a short BLE scan, for the device the QR text names by its name or its MAC. */
    private fun findQrDevice(text: String?) {
        val wanted = text?.trim().orEmpty()
        // An empty or blank code counts as a failed scan.
        if (wanted.isEmpty()) return toast(getString(R.string.qr_scan_failed))
        // A device without Bluetooth, or with Bluetooth off, gives no scanner.
        val scanner: BluetoothLeScanner = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: return toast(getString(R.string.device_not_found))
        showProgress(getString(R.string.qr_matching_device, wanted))
        // Matches are posted to mainHandler, so endQrSearch always runs on the main thread, as the
        // timeout does.
        val search = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val found = result.toBleResult()
                // Matches on name or MAC, ignoring case. A null name never matches.
                if (found.deviceName.equals(wanted, ignoreCase = true) || found.address.equals(wanted, ignoreCase = true)) {
                    // Several results may match before the scan stops, but only the first post
                    // gets past the identity check.
                    mainHandler.post { endQrSearch(this, scanner, found) }
                }
            }
        }
        qrSearch = search
        // The timeout is never cancelled. After a match it finds qrSearch changed and returns.
        mainHandler.postDelayed({ endQrSearch(search, scanner, null) }, QR_SCAN_MS)
        scanner.startScan(search)
    }

    private fun endQrSearch(search: ScanCallback, scanner: BluetoothLeScanner, found: BleResult?) {
        // Only the search still held in qrSearch is ended, which drops stale timeouts, duplicate
        // matches and searches replaced by a newer one.
        if (qrSearch !== search) return
        qrSearch = null
        scanner.stopScan(search)
        dismissProgress()
        if (found == null) return toast(getString(R.string.device_not_found))
        selectDevice(found, kindOfRule(found))
        toast(getString(R.string.qr_device_selected, found.deviceName ?: found.address))
    }

    // --- Histories ---

    private fun loadHistories() {
        val prefs = getSharedPreferences(PREFS_HISTORY, MODE_PRIVATE)
        // A missing key reads as an empty list. Each entry is a JSON object inside a JSON array
        // string.
        fun read(key: String) = prefs.getString(key, null)?.let { raw -> JSONArray(raw).let { a -> List(a.length()) { a.getJSONObject(it) } } }.orEmpty()
        // mapTo appends into the lists the adapters will hold, keeping their saved order, newest
        // first.
        read(KEY_WIFI).mapTo(wifiHistory) { WifiConfig(it.getString("ssid"), it.getString("password"), it.getLong("timestamp")) }
        read(KEY_SERVERS).mapTo(serverHistory) {
            ServerConfig(it.getString("serverAddress"), it.getInt("port"), it.getString("protocol"), it.getLong("timestamp"))
        }
    }

    private fun historyChanged() {
        // Each change rewrites both lists whole, in list order, so the newest-first order survives
        // a restart.
        val wifi = wifiHistory.map { JSONObject().put("ssid", it.ssid).put("password", it.password).put("timestamp", it.timestamp) }
        val servers = serverHistory.map {
            JSONObject().put("serverAddress", it.serverAddress).put("port", it.port).put("protocol", it.protocol).put("timestamp", it.timestamp)
        }
        getSharedPreferences(PREFS_HISTORY, MODE_PRIVATE).edit()
            .putString(KEY_WIFI, JSONArray(wifi).toString())
            .putString(KEY_SERVERS, JSONArray(servers).toString())
            .apply()
        // Edits can remove and insert anywhere, so both lists are redrawn in full.
        binding.rvWifiHistory.adapter?.notifyDataSetChanged()
        binding.rvServerHistory.adapter?.notifyDataSetChanged()
        showHistoryTitles()
    }

    private fun showHistoryTitles() {
        binding.tvRecentWifi.text = if (wifiHistory.isEmpty()) getString(R.string.no_recent_networks)
        else getString(R.string.recent_networks_count, wifiHistory.size)
        binding.tvRecentServer.text = if (serverHistory.isEmpty()) getString(R.string.no_recent_servers)
        else getString(R.string.recent_servers_count, serverHistory.size)
    }

    // --- Helpers ---

    /** Runs action once Bluetooth (and the extra permissions) may be used; a denial toasts why. */
    private fun withPermissions(extra: List<String>, action: () -> Unit) {
        // Without a Bluetooth adapter the action is dropped with a toast, even when extra holds
        // only the camera.
        if (getSystemService(BluetoothManager::class.java)?.adapter == null) return toast(getString(R.string.bluetooth_not_supported))
        // Only permissions not yet granted are requested. When none are missing, the action runs
        // at once, synchronously.
        val missing = (extra + ScanActivity.bluetoothPermissions()).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return action()
        afterPermissions = action
        permissionLauncher.launch(missing.toTypedArray())
    }

    private fun deniedMessage(denied: Set<String>): String {
        // Camera plus anything else gives the general message, and camera alone gets its own.
        // Otherwise Android 12 (S) and later name Bluetooth, and older versions name location.
        val camera = Manifest.permission.CAMERA in denied
        return getString(when {
            camera && denied.size > 1 -> R.string.permissions_required
            camera -> R.string.camera_permission_required
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> R.string.bluetooth_permission_required
            else -> R.string.location_permission_required
        })
    }

    private fun status(line: String) {
        // Appends below whatever configure set, one line per step.
        binding.tvStatusOutput.append("\n$line")
    }

    private fun showProgress(message: String) {
        // At most one progress dialog exists. The user cannot cancel it, so every path that shows
        // one must dismiss it.
        dismissProgress()
        val dialogBinding = DialogMessageBinding.inflate(layoutInflater)
        dialogBinding.message.text = message
        progress = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(dialogBinding.root)
            setCancelable(false)
            show()
        }
    }

    private fun dismissProgress() {
        progress?.dismiss()
        progress = null
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val PREFS_HISTORY = "main_history"
        private const val KEY_WIFI = "wifi"
        private const val KEY_SERVERS = "servers"
        /**
         * Length of the QR device search: 10 seconds.
         */
        private const val QR_SCAN_MS = 10_000L
    }
}
