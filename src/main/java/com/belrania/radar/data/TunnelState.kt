package com.belrania.radar.data

/** 隧道连接状态。 */
enum class TunnelState { IDLE, CONNECTING, CONNECTED, RECONNECTING, ERROR }
