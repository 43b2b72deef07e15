/*
 * Supplies a fixed build label that ConnectLog writes into each session header line.
 */
package com.belrania.radar.core

/**
 * 构建标识（写进连接日志的会话开头，便于区分构建）。
 */
object BuildTag {
    val VALUE = "app13-login-gate"
}
