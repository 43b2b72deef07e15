/*
 * Plain JVM tests of the parsing and formatting rules: node directory filtering and unavailability
 * keys, account and redeem field lookup, remaining-time text, latency colour bands, connect error
 * text per tunnel state, event stream line parsing, and socks5 YAML validation.
 */
package com.belrania.radar

import com.belrania.radar.core.Socks5Config
import com.belrania.radar.data.AccountInfo
import com.belrania.radar.data.NetworkMonitor
import com.belrania.radar.data.NodeDirectory
import com.belrania.radar.data.RedeemResult
import com.belrania.radar.data.TunnelState
import com.belrania.radar.data.TunnelStatus
import com.belrania.radar.data.formatRemain
import com.belrania.radar.ui.theme.badRed
import com.belrania.radar.ui.theme.latencyColor
import com.belrania.radar.ui.theme.okGreen
import com.belrania.radar.ui.theme.warnOrange
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, without an Android host. */
class RulesTest {

    @Test
    fun nodeDirectoryDropsBadEntriesAndNodesReportWhyTheyAreUnavailable() {
        val dir = NodeDirectory.from(
            """{"revision":7,"nodes":[1,{"id":"","host":"h","port":1},{"id":"a","host":"","port":1},
               {"id":"b","host":"h","port":0},{"id":"c","host":"h","port":70000},
               {"id":"ok","host":"h","port":443,"status":"online","enabled":true,"authorized":"yes"}]}""",
        )
        // Only ok survives. A non-object entry, an empty id, an empty host, and ports 0 and 70000
        // are all dropped.
        assertEquals(listOf("ok"), dir.nodes.map { it.id })
        assertTrue(dir.nodes.single().selectable)
        // A missing dns list reads as empty, while a top-level array is rejected.
        assertEquals(emptyList<String>(), NodeDirectory.from("{}").dns)
        assertThrows(Exception::class.java) { NodeDirectory.from("[]") }

        // Builds a one-node directory with the extra fields and returns that node's
        // unavailableKey.
        fun key(json: String) = NodeDirectory.from("""{"nodes":[{"id":"n","host":"h","port":1,$json}]}""").nodes.single().unavailableKey
        // A repair reason_code gives maintenance even when unauthorized. The string "0" counts as
        // unauthorized and beats enabled false. Disabled beats maintenance.
        assertEquals("maintenance", key(""""reason_code":"repair","authorized":false"""))
        assertEquals("need_auth", key(""""authorized":"0","enabled":false"""))
        assertEquals("disabled", key(""""enabled":false,"maintenance":true"""))
        assertEquals("maintenance", key(""""enabled":true,"maintenance":true"""))
        // usable false or a free-text reason gives the generic key, and an enabled online node
        // gets an empty key.
        assertEquals("unavailable", key(""""enabled":true,"usable":false"""))
        assertEquals("unavailable", key(""""enabled":true,"reason":"满载""""))
        assertEquals("offline", key(""""enabled":true,"status":"offline""""))
        assertEquals("", key(""""enabled":true,"status":"online""""))
    }

    @Test
    fun accountAndRedeemResultsReadTheirFieldsWhereverThePanelPutsThem() {
        // Fields are found both under a nested user object and at the top level. An empty traffic
        // object still counts as hasTraffic.
        val nested = AccountInfo.from(JSONObject("""{"user":{"username":"amy","expire_at":100,"remain_sec":5},"traffic":{}}"""))
        assertEquals("amy", nested.user)
        assertEquals(100L to 5L, nested.expireAt to nested.remainSec)
        assertTrue(nested.hasTraffic)
        val top = AccountInfo.from(JSONObject("""{"user":"bo","expire_at":0,"enabled":false}"""))
        assertEquals("bo", top.user)
        // expire_at 0 with no remain field gives remainSec -1 and forever.
        assertEquals(-1L, top.remainSec)
        assertTrue(top.forever)
        assertFalse(top.enabled)

        // An unparsable or blank body falls back to the given message, with no times.
        assertEquals(RedeemResult("兜底", null, null), RedeemResult.from("not json", "兜底"))
        assertEquals(RedeemResult("兜底", null, null), RedeemResult.from(" ", "兜底"))
        val r = RedeemResult.from("""{"msg":"好","account":{"remain":9,"detail":"x"},"expire_at":5,"expireAt":6}""", "兜底")
        // expire_at wins over expireAt, and remain is read from inside account.
        assertEquals(RedeemResult("好", 5, 9), r)
    }

    @Test
    fun remainTextAndLatencyColourBounds() {
        // -1 means forever and 0 expired. From a minute up, only the two largest units show: 90061
        // s is 1 day 1 h 1 min 1 s, shown as 1天1小时.
        assertEquals("永久", formatRemain(-1))
        assertEquals("已到期", formatRemain(0))
        assertEquals("59秒", formatRemain(59))
        assertEquals("1分0秒", formatRemain(60))
        assertEquals("1小时0分", formatRemain(3600))
        assertEquals("1天1小时", formatRemain(90061))
        assertEquals(listOf(badRed, okGreen, okGreen, warnOrange, warnOrange, badRed),
            listOf(-5L, 0L, 79L, 80L, 149L, 150L).map { latencyColor(it) })
    }

    @Test
    fun connectErrorForEachTunnelState() {
        // The notice wins in ERROR and CONNECTING. ERROR without a notice shows the detail or a
        // generic retry text. RECONNECTING shows the last error with the attempt, or nothing.
        // CONNECTED ignores the notice.
        fun error(status: TunnelStatus, notice: String = "") = UiState(tunnel = status, notice = notice).connectError
        assertEquals("提示", error(TunnelStatus(TunnelState.ERROR, detail = "x"), "提示"))
        assertEquals("连接失败，请重试", error(TunnelStatus(TunnelState.ERROR)))
        assertEquals("连接失败：超时", error(TunnelStatus(TunnelState.ERROR, detail = "超时")))
        assertEquals("", error(TunnelStatus(TunnelState.RECONNECTING, reconnectAttempt = 2, detail = "重连中（第 2 次）")))
        assertEquals("上次失败：断流（正在自动重连，第 2 次）",
            error(TunnelStatus(TunnelState.RECONNECTING, reconnectAttempt = 2, detail = "重连中（第 2 次）", lastError = "断流")))
        assertEquals("提示", error(TunnelStatus(TunnelState.CONNECTING), "提示"))
        assertEquals("", error(TunnelStatus(TunnelState.CONNECTED), "提示"))
    }

    @Test
    fun eventStreamLinesYieldOnlyDataPayloads() {
        // Only a data line with a non-blank payload yields text, trimmed on both sides. Comments,
        // other fields and blank data give null.
        assertEquals("{}", NetworkMonitor.framePayload("data:  {} "))
        listOf("", ": keepalive", "data:", "data:   ", "event: nodes", "id: 3").forEach { assertNull(NetworkMonitor.framePayload(it)) }
    }

    @Test
    fun socks5ConfigValidatesTheServerAndQuotesCredentials() {
        // Values are single-quoted with embedded quotes doubled, and an empty username leaves the
        // username line out.
        val yaml = Socks5Config.yaml("node.example", 1080, "o'neil", "p w")
        assertTrue(yaml.contains("  address: 'node.example'\n  port: 1080\n"))
        assertTrue(yaml.contains("  username: 'o''neil'\n  password: 'p w'\n"))
        assertFalse(Socks5Config.yaml("h", 1, "", "pw").contains("username"))
        // Rejected inputs: a blank host, ports outside 1–65535, a host with a scheme or a space,
        // and a 256-character username.
        listOf<() -> Unit>(
            { Socks5Config.yaml(" ", 1, "", "") },
            { Socks5Config.yaml("h", 0, "", "") },
            { Socks5Config.yaml("h", 65536, "", "") },
            { Socks5Config.yaml("socks5://h", 1, "", "") },
            { Socks5Config.yaml("h h", 1, "", "") },
            { Socks5Config.yaml("h", 1, "u".repeat(256), "") },
        ).forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }
}
