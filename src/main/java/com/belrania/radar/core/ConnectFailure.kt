package com.belrania.radar.core

/**
 * 最近一次连接失败的归因。
 *
 * - [reason]：要显示给用户的文案（已带上归因字样）。
 * - [terminal]：是否为**终态失败**（不可自愈）；非终态失败视为偶发、可恢复。
 */
internal class ConnectFailure(val reason: String, val terminal: Boolean)
