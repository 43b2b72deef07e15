/*
 * Parses the account JSON into an immutable record. Expiry and login fields are read from the top
 * level first and then from a nested "user" object, while quotas and the rest come only from the
 * top level. The derived getters decide between a permanent label and formatted expiry text.
 */
package com.belrania.radar.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 账号信息（登录成功的 token 用 GET /v1/account 换取）。
 */
data class AccountInfo(
    val ok: Boolean,
    val user: String,
    val enabled: Boolean,
    val expireAt: Long,          // <= 0 = 永久
    val remainSec: Long,         // < 0 = 永久
    val createdAt: Long,
    val maxDevices: Int,
    val maxConnections: Int,
    val onlineDevices: Int,
    val onlineIps: List<String>,
    val cardHours: Int,
    val cardAt: Long,
    val remark: String,
    val hasTraffic: Boolean
) {
    /**
     * True if either field signals no expiry. Because from() defaults a missing remain_sec to -1,
     * a response without it always counts as forever.
     */
    val forever: Boolean get() = expireAt <= 0 || remainSec < 0

    val remainText: String get() = if (forever) "永久" else formatRemain(remainSec)
    val expireText: String get() = if (forever) "永久" else formatEpoch(expireAt)

    companion object {
        fun from(o: JSONObject): AccountInfo {
            // A missing online_ips array yields an empty list, and optString turns non-string
            // entries into text.
            val ips: JSONArray? = o.optJSONArray("online_ips")
            val ipList = ArrayList<String>()
            if (ips != null) for (i in 0 until ips.length()) ipList.add(ips.optString(i))

            // 账号字段优先取顶层，取不到再落到 "user" 子对象。
            val user = o.optJSONObject("user")
            fun topOrUserString(key: String, fallback: String = ""): String {
                // If the top-level value is itself an object, it is treated as empty so the nested
                // field is used. For example, when "user" is the sub-object, the name comes from
                // user.user, then from top-level "username", then from user.username.
                val top = if (o.optJSONObject(key) != null) "" else o.optString(key, "")
                if (top.isNotEmpty()) return top
                return user?.optString(key, fallback) ?: fallback
            }
            fun topOrUserLong(key: String, fallback: Long = 0L): Long {
                // Any top-level key wins, even one whose value cannot be read as a number, which
                // gives the fallback without checking the sub-object.
                return if (o.has(key)) o.optLong(key, fallback) else (user?.optLong(key, fallback) ?: fallback)
            }

            return AccountInfo(
                ok = o.optBoolean("ok", true),
                user = topOrUserString("user", topOrUserString("username", "")),
                enabled = o.optBoolean("enabled", true),
                expireAt = topOrUserLong("expire_at", 0L),
                remainSec = topOrUserLong("remain_sec", -1L),
                createdAt = topOrUserLong("created_at", 0L),
                maxDevices = o.optInt("max_devices", 0),
                maxConnections = o.optInt("max_connections", 0),
                onlineDevices = o.optInt("online_devices", 0),
                onlineIps = ipList,
                cardHours = o.optInt("card_hours", 0),
                cardAt = topOrUserLong("card_at", 0L),
                remark = o.optString("remark", ""),
                hasTraffic = !o.isNull("traffic")
            )
        }
    }
}
