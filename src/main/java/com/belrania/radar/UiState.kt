/*
 * Holds the whole screen state as one immutable value, where the defaults mean empty, idle or
 * logged out, and computes read-only views from the stored fields on each access. The tunnel
 * status and the notice fields together drive the error text shown for a connection attempt.
 */
package com.belrania.radar

import com.belrania.radar.data.AccountInfo
import com.belrania.radar.data.Node
import com.belrania.radar.data.TunnelState
import com.belrania.radar.data.TunnelStatus
import com.belrania.radar.data.UpdateInfo

data class UiState(
    val tunnel: TunnelStatus = TunnelStatus(),
    val nodes: List<Node> = emptyList(),
    val selectedNodeId: String = "",
    val nodesLoading: Boolean = false,
    val nodesError: String = "",
    val nodesSyncedAt: Long = 0,
    val notice: String = "",
    val nodeNotice: String = "",
    val latency: Map<String, Long> = emptyMap(),
    val probing: Boolean = false,
    val username: String = "",
    val password: String = "",
    val token: String = "",
    val account: AccountInfo? = null,
    val accountLoading: Boolean = false,
    val accountError: String = "",
    val redeemError: String = "",
    val redeeming: Boolean = false,
    val gateChecking: Boolean = false,
    val updateAvailable: UpdateInfo? = null,
    val updating: Boolean = false,
) {
    /**
     * Any non-empty token counts as logged in, so clearing the token is what logs the user out.
     */
    val loggedIn: Boolean get() = token.isNotEmpty()
    val connected: Boolean get() = tunnel.state == TunnelState.CONNECTED
    val busy: Boolean get() = tunnel.state == TunnelState.CONNECTING || tunnel.state == TunnelState.RECONNECTING
    /**
     * Null when selectedNodeId is empty or matches no node in the current list.
     */
    val selectedNode: Node? get() = nodes.find { it.id == selectedNodeId }

    // Message shown for the current tunnel state; empty when there is nothing to report.
    val connectError: String get() {
        // In the ERROR state a notice takes priority over the text built from the tunnel detail.
        if (notice.isNotEmpty() && tunnel.state == TunnelState.ERROR) return notice
        return when (tunnel.state) {
            TunnelState.ERROR ->
                if (tunnel.detail.isBlank()) "连接失败，请重试" else "连接失败：${tunnel.detail}"
            TunnelState.RECONNECTING -> {
                // The last error falls back to the detail; text that only repeats the attempt
                // counter is dropped, so attempt 3 with detail "重连中（第 3 次）" and no last error
                // yields an empty string.
                val lastErr = tunnel.lastError.ifBlank { tunnel.detail }
                if (lastErr.isBlank() || lastErr == "重连中（第 ${tunnel.reconnectAttempt} 次）") ""
                else "上次失败：$lastErr（正在自动重连，第 ${tunnel.reconnectAttempt} 次）"
            }
            // While CONNECTING, only a notice is shown, never the tunnel detail.
            TunnelState.CONNECTING -> if (notice.isNotEmpty()) notice else ""
            else -> ""
        }
    }
}
