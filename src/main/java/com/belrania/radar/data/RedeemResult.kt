/*
 * Parses a redeem response loosely: blank or non-JSON text yields the fallback message with no
 * times, and otherwise it tries several alternative key names for the message, the expiry and the
 * remaining seconds.
 */
package com.belrania.radar.data

import org.json.JSONObject

/** 兑换接口的返回：提示文案、到期时间、剩余秒数。 */
data class RedeemResult(val message: String, val expireAt: Long?, val remainSec: Long?) {

    companion object {
        private val MESSAGE_KEYS = listOf("detail", "message", "msg", "note", "result", "status")
        private val EXPIRE_KEYS = listOf("expire_at", "expireAt", "expired_at", "expiry")
        private val REMAIN_KEYS = listOf("remain_sec", "remainSec", "remain", "seconds")

        fun from(text: String, fallbackMessage: String): RedeemResult {
            if (text.isBlank()) return RedeemResult(fallbackMessage, null, null)
            val root = try {
                JSONObject(text)
            } catch (_: Exception) {
                return RedeemResult(fallbackMessage, null, null)
            }
            // Time fields are looked up in a nested account or user object if one exists, falling
            // back to the root itself.
            val account = root.optJSONObject("account")
                ?: root.optJSONObject("user")
                ?: root

            // The message is read only from the root, taking the first non-blank value in key
            // order.
            val msg = MESSAGE_KEYS.asSequence()
                .map { root.optString(it, "") }
                .firstOrNull { it.isNotBlank() }
                ?: fallbackMessage

            return RedeemResult(
                message = msg,
                expireAt = pickLong(account, root, EXPIRE_KEYS),
                remainSec = pickLong(account, root, REMAIN_KEYS),
            )
        }

        /** 按键顺序先查 account 再查根对象，取第一个非空值。 */
        private fun pickLong(account: JSONObject, root: JSONObject, keys: List<String>): Long? {
            for (k in keys) {
                // For each key, account is checked before root, and a present but non-numeric
                // value yields 0 rather than moving on to the next key.
                if (account.has(k) && !account.isNull(k)) return account.optLong(k, 0L)
                if (root.has(k) && !root.isNull(k)) return root.optLong(k, 0L)
            }
            return null
        }
    }
}
