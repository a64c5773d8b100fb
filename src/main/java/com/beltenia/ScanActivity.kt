/*
 * Runs a timed BLE scan and lets the user pick one device, returning it with the chosen kind as
 * the activity result. Tapping scan goes through withPermissions to startScan; each callback
 * result lands in found via add, and refreshList filters and sorts found into the adapter. found
 * keeps every device heard, matching or not, so changing the kind, the free filter or the config
 * re-filters at once without rescanning. stopScan ends a scan once, whether the timer, the button,
 * a scan failure or onDestroy calls it.
 */
package com.beltenia

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltenia.databinding.ActivityScanBinding
import com.beltenia.databinding.ItemDeviceBinding
import com.common.BleResult
import com.common.BleUtils.toBleResult
import com.common.DefaultConfig
import com.common.FilterType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Scans for BLE devices of the kind chosen (radar, sleep board, or a free filter) and returns the tapped one.
 */
@SuppressLint("MissingPermission")
class ScanActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScanBinding
    /**
     * Lazy because the activity cannot read preferences while it is being constructed; the first
     * read happens in onCreate.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_CONFIG, MODE_PRIVATE) }
    /**
     * Bound to the main looper, so endScan runs on the UI thread, where stopScan touches binding.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val adapter = DeviceAdapter()

    /** Every device the current scan has heard, one per address, matching or not. */
    private val found = LinkedHashMap<String, BleResult>()
    /**
     * Holds the scanner that startScan started, so stopScan stops that same one; null whenever no
     * scan runs.
     */
    private var scanner: BluetoothLeScanner? = null
    /**
     * Guards stopScan, so of the timer, the button, onScanFailed and onDestroy, only the first
     * call after a start does anything.
     */
    private var scanning = false
    private var radarName = DefaultConfig.RADAR_DEVICE_NAME
    private var filterType = DefaultConfig.DEFAULT_FILTER_TYPE
    /**
     * The action waiting on the permission dialog; the launcher clears it before running it, so it
     * runs at most once.
     */
    private var afterPermissions: (() -> Unit)? = null
    /**
     * One shared instance, so removeCallbacks in stopScan can cancel the pending timeout by
     * identity.
     */
    private val endScan = Runnable { stopScan() }

    /**
     * An empty result counts as refused; if all are granted the stored action runs; otherwise the
     * message names Bluetooth on Android 12 (S) and up, location below.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = afterPermissions
        afterPermissions = null
        // Keys of every permission the user refused.
        val denied = result.filterValues { !it }.keys
        when {
            result.isEmpty() -> toast(R.string.permissions_required)
            denied.isEmpty() -> action?.invoke()
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> toast(R.string.bluetooth_permission_required)
            else -> toast(R.string.location_permission_required)
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            add(result.toBleResult())
        }

        override fun onBatchScanResults(results: List<ScanResult>) {
            results.forEach { add(it.toBleResult()) }
        }

        // Stops with reportEmpty on, so a failed scan that listed nothing shows the "cannot find
        // device" toast.
        override fun onScanFailed(errorCode: Int) {
            stopScan()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.title_scan_device)

        // A missing value falls back to the default, as does a stored filter type name that
        // matches no FilterType constant.
        radarName = prefs.getString(KEY_RADAR_NAME, null) ?: DefaultConfig.RADAR_DEVICE_NAME
        filterType = prefs.getString(KEY_FILTER_TYPE, null)
            ?.let { name -> FilterType.values().firstOrNull { it.name == name } }
            ?: DefaultConfig.DEFAULT_FILTER_TYPE

        binding.rvDevices.layoutManager = LinearLayoutManager(this)
        binding.rvDevices.adapter = adapter
        binding.btnBack.setOnClickListener { finish() }
        binding.btnConfig.setOnClickListener { showConfigDialog() }
        // The one button toggles: it stops a running scan, or starts one once permissions are
        // granted.
        binding.btnScan.setOnClickListener { if (scanning) stopScan() else withPermissions(::startScan) }
        binding.radioDeviceType.setOnCheckedChangeListener { _, _ -> showFilter() }
        binding.inputFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = refreshList()
        })
        // Applies the first visibility and list for whichever radio button is checked at start.
        showFilter()
    }

    override fun onDestroy() {
        // No toast while leaving, and the scan stops so no callback updates a destroyed screen.
        stopScan(reportEmpty = false)
        super.onDestroy()
    }

    private fun showConfigDialog() {
        ConfigDialog(this).apply {
            setRadarDeviceName(radarName)
            setFilterType(filterType)
            setOnConfigChangedListener { name, type ->
                radarName = name
                filterType = type
                // Stored by enum name, which onCreate looks up with FilterType.values().
                prefs.edit().putString(KEY_RADAR_NAME, name).putString(KEY_FILTER_TYPE, type.name).apply()
                showFilter()
            }
        }.show()
    }

    /** The free filter's label and input show only for radio_filter; the list follows the kind. */
    private fun showFilter() {
        val free = binding.radioDeviceType.checkedRadioButtonId == R.id.radio_filter
        binding.filterLabel.setText(
            when (filterType) {
                FilterType.DEVICE_NAME -> R.string.filter_device_name
                FilterType.MAC -> R.string.filter_mac
                FilterType.UUID -> R.string.filter_uuid
            }
        )
        binding.filterLabel.visibility = if (free) View.VISIBLE else View.GONE
        binding.inputFilter.visibility = if (free) View.VISIBLE else View.GONE
        refreshList()
    }

    /**
     * Any other id, including none checked, counts as a radar.
     */
    private fun kind(): String = when (binding.radioDeviceType.checkedRadioButtonId) {
        R.id.radio_pelrerex -> KIND_SLEEP
        R.id.radio_filter -> KIND_FILTER
        else -> KIND_RADAR
    }

    /** Name and MAC compare as prefixes ignoring case; a UUID must equal one of the advertised service UUIDs. */
    private fun matches(device: BleResult, value: String, type: FilterType): Boolean = when (type) {
        // An unnamed device never matches by name; an empty value matches every named device,
        // since every string starts with "".
        FilterType.DEVICE_NAME -> device.deviceName?.startsWith(value, ignoreCase = true) == true
        // For example, "aa:bb" matches "AA:BB:CC:DD:EE:FF".
        FilterType.MAC -> device.address.startsWith(value, ignoreCase = true)
        FilterType.UUID -> device.advertiseData?.serviceUuids?.any { it.equals(value, ignoreCase = true) } == true
    }

    private fun withPermissions(action: () -> Unit) {
        // No Bluetooth adapter at all: the toast is shown and the action never runs.
        if (getSystemService(BluetoothManager::class.java)?.adapter == null) return toast(R.string.bluetooth_not_supported)
        // Only permissions not yet granted are requested.
        val missing = bluetoothPermissions().filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return action()
        afterPermissions = action
        permissionLauncher.launch(missing.toTypedArray())
    }

    private fun startScan() {
        // With Bluetooth switched off the adapter gives no LE scanner, which gets the same "not
        // supported" toast.
        val leScanner = getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
            ?: return toast(R.string.bluetooth_not_supported)
        // Each scan starts from an empty list, not from what the last scan heard.
        found.clear()
        refreshList()
        scanner = leScanner
        scanning = true
        binding.btnScan.setText(R.string.stop)
        // The timer stops the scan after SCAN_PERIOD_MS, 10 seconds, unless the button stops it
        // first.
        handler.postDelayed(endScan, SCAN_PERIOD_MS)
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // No scan filters, so every advertiser is reported and kept; the choice of what to show
        // happens later, in refreshList.
        leScanner.startScan(null, settings, scanCallback)
    }

    private fun stopScan(reportEmpty: Boolean = true) {
        if (!scanning) return
        scanning = false
        // Without this, the timer of a scan stopped by hand could fire during a later scan and cut
        // it short.
        handler.removeCallbacks(endScan)
        scanner?.stopScan(scanCallback)
        scanner = null
        binding.btnScan.setText(R.string.scan)
        // Counts shown rows, not found, so a scan that heard only non-matching devices still
        // toasts.
        if (reportEmpty && adapter.itemCount == 0) toast(R.string.cannot_find_device_click_to_refresh)
    }

    private fun add(device: BleResult) {
        // Keyed by address: a repeat advertisement replaces the entry, refreshing its RSSI without
        // adding a row.
        found[device.address] = device
        refreshList()
    }

    /**
     * Shows the devices that match the kind, strongest first: a radar by the configured radar name and the free
     * filter by input_filter, both compared as filterType says; a sleep board by the Sleepad rule's name prefix.
     */
    private fun refreshList() {
        val (value, type) = when (kind()) {
            // If no rule is named SLEEP_RULE, or its prefix is null, value is null and the list
            // comes out empty.
            KIND_SLEEP -> DeviceServerRules(this).currentRules().firstOrNull { it.name == SLEEP_RULE }?.prefix to FilterType.DEVICE_NAME
            KIND_FILTER -> binding.inputFilter.text.toString().trim() to filterType
            else -> radarName.trim() to filterType
        }
        // Strongest first: RSSI -55 is listed before -70.
        adapter.show(found.values.filter { value != null && matches(it, value, type) }.sortedByDescending { it.rssi })
    }

    private fun pick(device: BleResult) {
        // BleResult is Serializable, so the whole scan record travels in the extra.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_BLE_RESULT, device).putExtra(EXTRA_DEVICE_KIND, kind()))
        finish()
    }

    private fun toast(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private inner class DeviceAdapter : RecyclerView.Adapter<DeviceAdapter.Holder>() {
        private var items = emptyList<BleResult>()
        private val times by lazy { getSharedPreferences(PREFS_CONFIG_TIMES, MODE_PRIVATE) }
        private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        inner class Holder(val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root)

        fun show(devices: List<BleResult>) {
            items = devices
            // The whole list is replaced, so every row is rebound.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemDeviceBinding.inflate(layoutInflater, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val device = items[position]
            val row = holder.binding
            row.tvDeviceId.text = device.deviceName ?: getString(R.string.unknown_device)
            row.tvRssi.text = getString(R.string.format_rssi, device.rssi)
            // With STRONG_RSSI -60 and MEDIUM_RSSI -80, -60 is strong, -70 medium and -85 weak.
            val signal = when {
                device.rssi >= STRONG_RSSI -> R.color.signal_strong
                device.rssi >= MEDIUM_RSSI -> R.color.signal_medium
                else -> R.color.signal_weak
            }
            row.viewSignalIndicator.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@ScanActivity, signal))
            // Times are looked up under "name:" plus the name and "mac:" plus the address; an
            // unnamed device gets an empty name time.
            row.tvConfigTime.text = time(device.deviceName?.let { "name:$it" })
            row.tvMacConfigTime.text = time("mac:${device.address}")
            row.root.setOnClickListener { pick(device) }
        }

        /** The last configuration time the main screen kept under key, empty when never. */
        private fun time(key: String?): String {
            // The contains check is needed because getLong's 0 default would format as a real
            // date.
            if (key == null || !times.contains(key)) return ""
            return format.format(Date(times.getLong(key, 0L)))
        }
    }

    companion object {
        const val EXTRA_BLE_RESULT = "ble_result"
        const val EXTRA_DEVICE_KIND = "device_kind"
        const val KIND_RADAR = "radar"
        const val KIND_SLEEP = "sleep"
        private const val KIND_FILTER = "filter"

        /** Where the radar name and filter type that ConfigDialog edits are kept (DeviceServerRules' file). */
        private const val PREFS_CONFIG = "ble_config"
        private const val KEY_RADAR_NAME = "radarDeviceName"
        private const val KEY_FILTER_TYPE = "filterType"
        /** Where the main screen keeps when it last configured each device name and MAC. */
        const val PREFS_CONFIG_TIMES = "config_times"
        private const val SLEEP_RULE = "Sleepad"
        /**
         * 10 seconds per scan.
         */
        private const val SCAN_PERIOD_MS = 10_000L
        /**
         * In dBm; rows at or above this are tinted signal_strong.
         */
        private const val STRONG_RSSI = -60
        /**
         * Rows at or above this, and below STRONG_RSSI, are tinted signal_medium; lower ones
         * signal_weak.
         */
        private const val MEDIUM_RSSI = -80

        /** What scanning and connecting over BLE need on this Android version. */
        fun bluetoothPermissions(): List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and up requires the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT
            // permissions; before that, BLE scans need fine location.
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
