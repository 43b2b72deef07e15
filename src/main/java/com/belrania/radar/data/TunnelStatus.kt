/*
 * Holds an immutable snapshot of a tunnel's state, endpoint, counters and messages.
 */
package com.belrania.radar.data

/**
 * Every field has a default, so TunnelStatus() yields an IDLE, zeroed status.
 */
data class TunnelStatus(
    val state: TunnelState = TunnelState.IDLE,
    val nodeId: String = "",
    val nodeName: String = "",
    val host: String = "",
    val port: Int = 0,
    val startedAtMillis: Long = 0L,
    val reconnectAttempt: Int = 0,
    val txBytes: Long = 0L,
    val rxBytes: Long = 0L,
    val detail: String = "",
    val lastError: String = "",
)
