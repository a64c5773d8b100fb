/*
 * Picks the server, port, TLS flag and protocol for a BLE device by matching device identifiers
 * against rule name prefixes. Default rules come from a cached remote template, or from the
 * built-in list when that is missing or invalid. Per-rule user overrides, stored as a JSON object
 * keyed by rule name, are layered on top, and a separately stored custom rule takes precedence
 * over them all. All state lives in the "ble_config" preferences, and refreshFromRemote replaces
 * the cache on a background thread only when the downloaded text parses as a valid template.
 */
package com.beltenia

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class DeviceServerRules(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ble_config", Context.MODE_PRIVATE)

    fun defaultRules(): List<DeviceServerRule> {
        // The cached text is reparsed on every call, so a cache that parseTemplate rejects
        // silently falls back to BUILT_IN.
        return prefs.getString(KEY_REMOTE_CACHE, null)?.let(::parseTemplate) ?: BUILT_IN
    }

    fun currentRules(): List<DeviceServerRule> {
        val changes = userRuleOverrides()
        // Only rules present in the defaults can be overridden, and each field falls back on its
        // own; for example, an override {"port": 0} keeps the default port because parsePort
        // rejects 0.
        return defaultRules().map { default ->
            val change = changes.optJSONObject(default.name) ?: return@map default
            default.copy(
                prefix = change.optString("prefix").ifEmpty { default.prefix },
                server = change.optString("server").ifEmpty { default.server },
                port = parsePort(change.opt("port")) ?: default.port,
                tls = change.opt("tls")?.let { parseTls(it) } ?: default.tls,
                protocol = change.optString("protocol").takeIf { it == "tcp" || it == "udp" } ?: default.protocol
            )
        }
    }

    fun customRule(): DeviceServerRule? {
        val raw = prefs.getString(KEY_USER_CUSTOM, null) ?: return null
        // Malformed JSON or a rule that parseRule rejects reads as no custom rule.
        return runCatching { parseRule(JSONObject(raw)) }.getOrNull()
    }

    fun ruleForDevice(vararg candidates: String?): DeviceServerRule? {
        // A rule matches when any non-null candidate starts with its prefix, ignoring case; for
        // example, "tsblu-42" matches prefix "TSBLU".
        val matches = { rule: DeviceServerRule -> candidates.any { it?.startsWith(rule.prefix, ignoreCase = true) == true } }
        // A matching custom rule wins outright, even over TLS defaults.
        customRule()?.takeIf(matches)?.let { return it }
        // Among the matching rules, a TLS one is preferred.
        val matching = currentRules().filter(matches)
        return matching.firstOrNull { it.tls } ?: matching.firstOrNull()
    }

    fun isTlsPort(server: String, port: Int): Boolean {
        // The custom rule is placed first, so it wins in both lookups below.
        val rules = listOfNotNull(customRule()) + currentRules()
        // An exact server-and-port match is tried first, then any rule on the same port; with the
        // built-ins, isTlsPort("other.host", 8443) returns true through the port-only fallback,
        // and an unknown port gives false.
        return rules.firstOrNull { it.server.equals(server.trim(), ignoreCase = true) && it.port == port }?.tls
            ?: rules.firstOrNull { it.port == port }?.tls
            ?: false
    }

    internal fun userRuleOverrides(): JSONObject {
        // Corrupt stored JSON is treated as having no overrides.
        val rules = prefs.getString(KEY_USER_RULES, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        // Migrates the older prefix-only map into the per-rule overrides.
        prefs.getString(KEY_USER_PREFIXES, null)?.let { runCatching { JSONObject(it) }.getOrNull() }?.let { old ->
            old.keys().forEach { name ->
                val change = rules.optJSONObject(name) ?: JSONObject().also { rules.put(name, it) }
                // An existing prefix override is kept in preference to the value from the old map.
                if (!change.has("prefix")) change.put("prefix", old.optString(name))
            }
            // The old key is removed when the merged result is written, so the migration runs once
            // per stored old map.
            prefs.edit().remove(KEY_USER_PREFIXES).putString(KEY_USER_RULES, rules.toString()).apply()
        }
        return rules
    }

    fun saveUserPrefix(ruleName: String, prefix: String) {
        val rules = userRuleOverrides()
        val cleanPrefix = prefix.trim()
        val defaultPrefix = defaultRules().firstOrNull { it.name == ruleName }?.prefix.orEmpty()
        val change = rules.optJSONObject(ruleName) ?: JSONObject()

        // An empty prefix, or one equal to the default ignoring case, removes the override; an
        // unknown ruleName compares against an empty default prefix.
        if (cleanPrefix.isEmpty() || cleanPrefix.equals(defaultPrefix, ignoreCase = true)) {
            change.remove("prefix")
        } else {
            change.put("prefix", cleanPrefix)
        }

        putOrRemove(rules, ruleName, change)
    }

    fun saveUserRule(
        ruleName: String,
        prefix: String,
        server: String,
        port: Int?,
        tls: Boolean,
        protocol: String = "tcp"
    ) {
        // Names that no default rule carries are ignored without saving anything.
        val defaultRule = defaultRules().firstOrNull { it.name == ruleName } ?: return
        val rules = userRuleOverrides()
        // Starting from an empty object means this call replaces every earlier override for the
        // rule, whereas saveUserPrefix edits only the prefix.
        val change = JSONObject()
        val cleanPrefix = prefix.trim()
        val cleanServer = server.trim().lowercase()

        if (cleanPrefix.isNotEmpty() && !cleanPrefix.equals(defaultRule.prefix, ignoreCase = true)) {
            change.put("prefix", cleanPrefix)
        }
        if (cleanServer.isNotEmpty() && cleanServer != defaultRule.server) {
            change.put("server", cleanServer)
        }
        // A null or out-of-range port keeps the default instead of being stored.
        if (isValidPort(port) && port != defaultRule.port) {
            change.put("port", port)
        }
        if (tls != defaultRule.tls) {
            change.put("tls", tls)
        }
        // The protocol is not validated here; currentRules ignores any stored value other than
        // "tcp" or "udp".
        if (protocol != defaultRule.protocol) {
            change.put("protocol", protocol)
        }

        putOrRemove(rules, ruleName, change)
    }

    private fun putOrRemove(rules: JSONObject, ruleName: String, change: JSONObject) {
        // Dropping an empty change keeps rules that equal their defaults out of storage.
        if (change.length() == 0) rules.remove(ruleName) else rules.put(ruleName, change)
        prefs.edit().putString(KEY_USER_RULES, rules.toString()).apply()
    }

    fun saveCustomRule(
        prefix: String,
        server: String,
        port: Int?,
        tls: Boolean,
        protocol: String = "tcp"
    ) {
        // parseRule trims and lowercases the fields and rejects an empty prefix or server; an
        // unknown protocol becomes "tcp".
        val rule = if (isValidPort(port)) parseRule(
            JSONObject()
                .put("name", CUSTOM_NAME)
                .put("prefix", prefix)
                .put("server", server)
                .put("port", port)
                .put("tls", tls)
                .put("protocol", protocol)
        ) else null

        // Any invalid input erases the previously saved custom rule rather than leaving it in
        // place.
        if (rule == null) {
            prefs.edit().remove(KEY_USER_CUSTOM).apply()
            return
        }

        // The normalised fields are stored so that customRule reads back exactly the rule that was
        // validated.
        val raw = JSONObject()
            .put("name", rule.name)
            .put("prefix", rule.prefix)
            .put("server", rule.server)
            .put("port", rule.port)
            .put("tls", rule.tls)
            .put("protocol", rule.protocol)
        prefs.edit().putString(KEY_USER_CUSTOM, raw.toString()).apply()
    }

    /**
     * The remote template cache is kept, so defaults still come from the last successful refresh.
     */
    fun clearUserOverrides() {
        prefs.edit()
            .remove(KEY_USER_PREFIXES)
            .remove(KEY_USER_RULES)
            .remove(KEY_USER_CUSTOM)
            .apply()
    }

    fun refreshFromRemote(completion: ((Boolean) -> Unit)? = null) {
        Thread {
            var updated = false
            // URLs are tried in order, and the loop stops at the first one that yields a valid
            // template.
            for (url in REMOTE_URLS) {
                val raw = runCatching {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        conn.connectTimeout = 8000
                        conn.readTimeout = 8000
                        conn.useCaches = false
                        conn.setRequestProperty("Cache-Control", "no-cache")
                        // A non-200 status gives null, and connection or read failures, including
                        // the 8-second timeouts, are turned into null by runCatching.
                        if (conn.responseCode != 200) null else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                }.getOrNull()
                if (raw != null && parseTemplate(raw) != null) {
                    prefs.edit().putString(KEY_REMOTE_CACHE, raw).apply()
                    Log.d(TAG, "Remote rules updated from $url")
                    updated = true
                    break
                }
                // This is logged both when the fetch fails and when the content is invalid.
                Log.w(TAG, "Remote rules invalid from $url")
            }
            // The completion runs on the main thread and gets true only if the cache was replaced.
            completion?.let { done -> Handler(Looper.getMainLooper()).post { done(updated) } }
        }.start()
    }

    companion object {
        const val CUSTOM_NAME = "Custom"

        fun isValidPort(port: Int?): Boolean {
            return port != null && port in 1..65535
        }

        val BUILT_IN = listOf(
            DeviceServerRule("Radar", "TSBLU", "app.vendor.example", 8443, true),
            DeviceServerRule("Sleepad", "BM87", "app.vendor.example", 29010, false)
        )

        private val REMOTE_URLS = listOf(
            "https://www.vendor.example/device_config.json",
            "https://pilot.vendor.example/device_config.json"
        )
        private const val TAG = "DeviceServerRules"
        private const val KEY_REMOTE_CACHE = "deviceServerRemoteTemplateV4"
        private const val KEY_USER_PREFIXES = "deviceServerUserPrefixesV4"
        private const val KEY_USER_RULES = "deviceServerUserRulesV5"
        private const val KEY_USER_CUSTOM = "deviceServerUserCustomV4"

        private fun parseTls(value: Any?): Boolean? {
            // A missing value or JSON null counts as false, while unrecognised strings or types
            // return null, which makes parseRule reject the rule.
            if (value == null || value == JSONObject.NULL) return false
            return when (value) {
                is Boolean -> value
                is String -> when (value.trim().uppercase()) {
                    "Y", "YES", "TRUE", "1" -> true
                    "N", "NO", "FALSE", "0", "" -> false
                    else -> null
                }
                is Number -> value.toInt() != 0
                else -> null
            }
        }

        private fun parsePort(value: Any?): Int? {
            val port = when (value) {
                is Number -> value.toInt()
                is String -> value.trim().toIntOrNull()
                else -> null
            }
            return port?.takeIf(::isValidPort)
        }

        private fun parseProtocol(value: Any?): String {
            // A missing or unsupported protocol defaults to "tcp".
            return (value as? String)?.trim()?.lowercase()?.takeIf { it == "tcp" || it == "udp" } ?: "tcp"
        }

        internal fun parseRule(item: JSONObject): DeviceServerRule? {
            val name = (item.opt("name") as? String)?.trim().orEmpty()
            val prefix = (item.opt("prefix") as? String)?.trim().orEmpty()
            val server = (item.opt("server") as? String)?.trim()?.lowercase().orEmpty()
            // An invalid port or TLS value rejects the whole rule, as do empty name, prefix or
            // server fields below.
            val port = parsePort(item.opt("port")) ?: return null
            val tls = parseTls(item.opt("tls")) ?: return null
            val protocol = parseProtocol(item.opt("protocol"))
            if (name.isEmpty() || prefix.isEmpty() || server.isEmpty()) return null
            return DeviceServerRule(name, prefix, server, port, tls, protocol)
        }

        internal fun parseTemplate(raw: String): List<DeviceServerRule>? {
            return runCatching {
                val json = JSONObject(raw)
                // A missing "rules" array throws, and runCatching turns that into null.
                val rules = json.getJSONArray("rules")
                // The return inside the inline map exits parseTemplate, so one invalid rule
                // rejects the entire template.
                val parsed = (0 until rules.length()).map { parseRule(rules.getJSONObject(it)) ?: return null }
                // Rejects empty templates and rule names that repeat regardless of case.
                if (parsed.isEmpty() || parsed.map { it.name.lowercase() }.toSet().size != parsed.size) {
                    return null
                }
                parsed
            }.getOrNull()
        }
    }
}
