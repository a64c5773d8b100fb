/*
 * Full-screen dialog that edits a radar name, a filter type and one server endpoint per rule. On
 * creation it builds an editable row for each rule from DeviceServerRules, plus a trailing custom
 * row. It rebuilds those rows when a remote refresh reports a change, or after the sync button
 * clears user overrides. The prefixInputs, serverInputs and tlsInputs maps link each row's views
 * to its rule name; fillServerRules empties them and addRow fills them. Confirm parses and saves
 * every row, and only if every row passes does it report the name and filter and dismiss.
 */
package com.beltenia

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.common.FilterType
import com.google.android.material.button.MaterialButton

/**
 * Radar 配置弹窗
 */
class ConfigDialog(context: Context) :
    Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {

    private val etRadarName: EditText
    private val filterButtons: Map<FilterType, MaterialButton>
    private val layoutServerRules: LinearLayout

    /**
     * Changed only by setFilterType and read when confirm calls the listener.
     */
    private var selectedFilterType = FilterType.DEVICE_NAME
    /**
     * Null until setOnConfigChangedListener is called; confirm then skips the callback but still
     * saves rules and dismisses.
     */
    private var onConfigChangedListener: ((String, FilterType) -> Unit)? = null
    private val rules = DeviceServerRules(context)

    private val prefixInputs = mutableMapOf<String, EditText>()
    private val serverInputs = mutableMapOf<String, EditText>()
    private val tlsInputs = mutableMapOf<String, Switch>()

    init {
        // 设置Dialog内容视图
        setContentView(R.layout.popup_configure)

        // 设置Dialog窗口属性
        window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // 初始化视图
        etRadarName = findViewById(R.id.et_radar_name)

        // 筛选按钮
        filterButtons = mapOf(
            FilterType.DEVICE_NAME to findViewById(R.id.btn_filter_device_name),
            FilterType.MAC to findViewById(R.id.btn_filter_mac),
            FilterType.UUID to findViewById(R.id.btn_filter_uuid)
        )

        // 设置筛选按钮点击监听
        filterButtons.forEach { (type, button) ->
            button.setOnClickListener {
                setFilterType(type)
            }
        }

        layoutServerRules = findViewById(R.id.layout_server_rules)
        fillServerRules(rules.currentRules(), rules.customRule())
        // Rows are filled from the current rules first, so the dialog can be used at once; a
        // successful refresh rebuilds them and discards anything typed in the meantime.
        rules.refreshFromRemote { refreshed ->
            if (refreshed) fillServerRules(rules.currentRules(), rules.customRule())
        }

        // 同步：拉取远程规则后清除用户覆盖，显示默认规则
        val syncButton = findViewById<Button>(R.id.btn_config_sync)
        syncButton.setOnClickListener {
            // The button stays disabled until the refresh callback runs, so repeated taps cannot
            // start further refreshes.
            syncButton.isEnabled = false
            rules.refreshFromRemote {
                // This runs whatever the callback reports, so overrides are cleared even when
                // nothing changed remotely, and the custom row is shown blank.
                rules.clearUserOverrides()
                fillServerRules(rules.defaultRules(), customRule = null)
                syncButton.isEnabled = true
            }
        }

        // 设置确认按钮点击监听
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            serverInputs.forEach { (ruleName, input) ->
                // 服务器格式为 host:[tcp|udp]port，未写协议时默认 tcp
                val raw = input.text.toString().trim()
                // The last colon splits the text, so "example.com:udp9000" gives server
                // "example.com" and endpoint "udp9000"; with no colon, or a colon at index 0, both
                // are empty.
                val colonIndex = raw.lastIndexOf(':')
                val server = if (colonIndex > 0) raw.substring(0, colonIndex).trim() else ""
                val endpoint = if (colonIndex > 0) raw.substring(colonIndex + 1).trim() else ""
                val match = Regex("^(tcp|udp)?(\\d+)$", RegexOption.IGNORE_CASE).matchEntire(endpoint)
                // An unmatched protocol group yields an empty string, which becomes tcp: "8080"
                // gives tcp and 8080, "UDP53" gives udp and 53, and "abc" fails to match, leaving
                // port null.
                val protocol = match?.groupValues?.get(1)?.lowercase()?.ifEmpty { "tcp" } ?: "tcp"
                val port = match?.groupValues?.get(2)?.toIntOrNull()
                val prefix = prefixInputs[ruleName]?.text.toString()
                val tls = tlsInputs[ruleName]?.isChecked ?: false
                // The custom row may keep an empty server and needs a valid port only when a
                // server is given; every other row needs both.
                if (ruleName == DeviceServerRules.CUSTOM_NAME) {
                    if (server.isNotEmpty() && !DeviceServerRules.isValidPort(port)) {
                        input.error = "host:port (1-65535)"
                        // Returning leaves the dialog open and skips the listener, but rows
                        // earlier in insertion order have already been saved.
                        return@setOnClickListener
                    }
                    rules.saveCustomRule(prefix, server, port, tls, protocol)
                } else {
                    if (server.isEmpty() || !DeviceServerRules.isValidPort(port)) {
                        input.error = "host:port (1-65535)"
                        return@setOnClickListener
                    }
                    rules.saveUserRule(ruleName, prefix, server, port, tls, protocol)
                }
            }
            onConfigChangedListener?.invoke(etRadarName.text.toString(), selectedFilterType)
            dismiss()
        }

        // 设置取消按钮点击监听
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        // 默认选中 DEVICE_NAME
        setFilterType(FilterType.DEVICE_NAME)
    }

    /**
     * Emptying the maps first stops confirm from saving rows that are no longer shown; the custom
     * row is always appended last and is blank when customRule is null.
     */
    private fun fillServerRules(rules: List<DeviceServerRule>, customRule: DeviceServerRule?) {
        layoutServerRules.removeAllViews()
        prefixInputs.clear()
        serverInputs.clear()
        tlsInputs.clear()

        val inflater = LayoutInflater.from(context)
        rules.forEach { rule ->
            addRow(inflater, rule.name, rule.prefix, serverText(rule), rule.tls)
        }
        addRow(
            inflater,
            DeviceServerRules.CUSTOM_NAME,
            customRule?.prefix.orEmpty(),
            customRule?.let { serverText(it) }.orEmpty(),
            customRule?.tls ?: false
        )
    }

    private fun serverText(rule: DeviceServerRule): String {
        // This mirrors confirm's parsing: udp gets an explicit prefix and any other protocol gets
        // none, so server "h" with udp port 53 becomes "h:udp53" and with tcp port 80 becomes
        // "h:80".
        return "${rule.server}:${if (rule.protocol == "udp") "udp" else ""}${rule.port}"
    }

    private fun addRow(
        inflater: LayoutInflater,
        ruleName: String,
        prefix: String,
        server: String,
        tls: Boolean
    ) {
        val row = inflater.inflate(R.layout.item_server_rule, layoutServerRules, false)
        row.findViewById<TextView>(R.id.tv_rule_name).text = "$ruleName Prefix:"
        val prefixInput = row.findViewById<EditText>(R.id.et_rule_prefix)
        prefixInput.setText(prefix)
        val serverInput = row.findViewById<EditText>(R.id.et_rule_server)
        serverInput.setText(server)
        val tlsInput = row.findViewById<Switch>(R.id.sw_rule_tls)
        tlsInput.isChecked = tls
        // Entries are keyed by rule name, so a later row with the same name replaces an earlier
        // one here.
        prefixInputs[ruleName] = prefixInput
        serverInputs[ruleName] = serverInput
        tlsInputs[ruleName] = tlsInput
        layoutServerRules.addView(row)
    }

    /**
     * 设置 Radar 名称
     */
    fun setRadarDeviceName(name: String) {
        etRadarName.setText(name)
    }

    /**
     * 设置筛选类型
     */
    fun setFilterType(filterType: FilterType) {
        selectedFilterType = filterType

        // 更新所有筛选按钮的背景颜色和文字颜色
        val selectedColor = ContextCompat.getColor(context, R.color.primary)
        // The chosen button gets a primary fill with white text; the others get a transparent fill
        // with primary text.
        filterButtons.forEach { (type, button) ->
            val isSelected = (type == filterType)
            button.setBackgroundTintList(
                ColorStateList.valueOf(if (isSelected) selectedColor else Color.TRANSPARENT)
            )
            button.setTextColor(if (isSelected) Color.WHITE else selectedColor)
        }
    }

    /**
     * 设置配置变更监听器
     */
    fun setOnConfigChangedListener(listener: (radarDeviceName: String, filterType: FilterType) -> Unit) {
        // Replaces any earlier listener.
        onConfigChangedListener = listener
    }
}
