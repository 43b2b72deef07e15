/*
 * Models one server node built from a control-plane JSON object and derives from its fields
 * whether it can be picked and what status text to show. `from` parses the JSON, filling gaps with
 * defaults and `-1` markers for metrics it lacks. The computed properties then read those fields
 * on every access, with no cached state. `unavailableKey` decides the reason and
 * `unavailableLabel` turns that key into display text.
 */
package com.belrania.radar.data

import org.json.JSONObject

data class Node(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val region: String,
    val capacity: Int,
    val sortOrder: Int,
    val enabled: Boolean,
    val maintenance: Boolean,
    val primary: Boolean,
    val game: String,
    val status: String,
    val onlineUsers: Int,
    val cpuPercent: Double,
    val memoryPercent: Double,
    val loadPercent: Double,
    val dbSyncOk: Boolean,
    val authorized: Boolean = true,
    val usable: Boolean? = null,
    val reasonCode: String = "",
    val reason: String = "",
) {
    /**
     * Matching ignores case, so "Online" and "ONLINE" both count as online.
     */
    val online: Boolean get() = status.equals("online", ignoreCase = true)

    /** usable 为 null 时按启用、未维护、在线、已授权且无原因判断 */
    val selectable: Boolean
        get() =
            enabled && !maintenance && online && authorized && usable != false && reason.isBlank()

    /**
     * Returns "" when nothing blocks the node; otherwise one of the keys that `unavailableLabel`
     * maps to text.
     */
    val unavailableKey: String
        get() {
            // An explicit reason code wins over the flags. For example, "repair" yields
            // "maintenance" even when `maintenance` is false. An unrecognised code falls through
            // to the flag checks below.
            val code = reasonCode.trim().lowercase()
            when (code) {
                "disabled", "stopped" -> return "disabled"
                "maintenance", "repair" -> return "maintenance"
                "need_auth", "no_auth", "unauthorized" -> return "need_auth"
                "no_sync", "unsynced", "db_sync", "not_synced" -> return "no_sync"
                "offline", "down" -> return "offline"
            }
            // The order sets priority: a node that is both unauthorized and disabled reports
            // "need_auth".
            if (!authorized) return "need_auth"
            if (!enabled) return "disabled"
            if (maintenance) return "maintenance"
            if (usable == false) return "unavailable"
            if (reason.isNotBlank()) return "unavailable"
            if (!online) return "offline"
            return ""
        }

    /**
     * The key "unavailable" and any unknown key fall to the generic else label.
     */
    val unavailableLabel: String
        get() = when (unavailableKey) {
            "disabled" -> "已停用"
            "maintenance" -> "维护中"
            "need_auth" -> "未授权"
            "no_sync" -> "未同步"
            "offline" -> "离线"
            "" -> ""
            else -> "不可用"
        }

    /**
     * A capacity of zero or less gives 0.0 instead of dividing by zero; 30 users over 120 capacity
     * gives 0.25.
     */
    val crowdRatio: Double
        get() = if (capacity > 0) onlineUsers.toDouble() / capacity else 0.0

    val subtitle: String
        get() {
            val area = region.ifBlank { "-" }
            // The count is shown only when both the capacity and the user count are known. For
            // example, region "" with 30/120 gives "- · 在线 30/120", and a user count of -1 shows
            // "-".
            val crowd =
                if (capacity > 0 && onlineUsers >= 0) "$onlineUsers/$capacity" else "-"
            return "$area · 在线 $crowd"
        }

    companion object {
        /**
         * Treats a missing key, JSON null, or the literal text "null" in any case as empty, and
         * trims all other values.
         */
        private fun str(json: JSONObject, key: String): String {
            if (!json.has(key) || json.isNull(key)) return ""
            val v = json.optString(key, "")
            if (v.equals("null", ignoreCase = true)) return ""
            return v.trim()
        }

        /**
         * Accepts booleans, numbers (2 gives true) and common words ("YES " gives true). Returns
         * null for unknown words or other types, so callers can apply their own default.
         */
        private fun boolOrNull(json: JSONObject, key: String): Boolean? {
            if (!json.has(key) || json.isNull(key)) return null
            val raw = json.opt(key)
            when (raw) {
                is Boolean -> return raw
                is Number -> return raw.toInt() != 0
                is String -> {
                    val s = raw.trim().lowercase()
                    return when (s) {
                        "1", "true", "y", "yes", "on" -> true
                        "0", "false", "n", "no", "off", "" -> false
                        else -> null
                    }
                }
            }
            return null
        }

        /**
         * `isNull` is also true for absent keys, so missing metrics become -1. `authorized`
         * defaults to true when it is absent or unparseable. The reason code falls back to the
         * camelCase key when the snake_case one is empty.
         */
        fun from(json: JSONObject): Node {
            return Node(
                id = json.optString("id", ""),
                name = json.optString("name", ""),
                host = json.optString("host", ""),
                port = json.optInt("port", 0),
                region = json.optString("region", "-"),
                capacity = json.optInt("capacity", 0),
                sortOrder = json.optInt("sort_order", 0),
                enabled = json.optBoolean("enabled", false),
                maintenance = json.optBoolean("maintenance", false),
                primary = json.optBoolean("primary", false),
                game = json.optString("game", ""),
                status = json.optString("status", "offline"),
                onlineUsers = if (json.isNull("online_users")) -1
                else json.optInt("online_users", -1),
                cpuPercent = if (json.isNull("cpu_percent")) -1.0
                else json.optDouble("cpu_percent", -1.0),
                memoryPercent = if (json.isNull("memory_percent")) -1.0
                else json.optDouble("memory_percent", -1.0),
                loadPercent = if (json.isNull("load_percent")) -1.0
                else json.optDouble("load_percent", -1.0),
                dbSyncOk = json.optBoolean("db_sync_ok", true),
                authorized = boolOrNull(json, "authorized") ?: true,
                usable = boolOrNull(json, "usable"),
                reasonCode = str(json, "reason_code").ifEmpty { str(json, "reasonCode") },
                reason = str(json, "reason"),
            )
        }
    }
}
