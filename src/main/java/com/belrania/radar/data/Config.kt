package com.belrania.radar.data

object Config {
    /** 控制面地址；系统属性 radar.base 可改指（本机的面板替身）。 */
    val BASE: String = System.getProperty("radar.base") ?: "http://203.0.113.10:7218"
    const val GAME_PACKAGE = "com.tencent.tmgp.dfm"

    /** 节点延迟探测超时（ms） */
    const val LATENCY_TIMEOUT_MS = 2000

    /** 重连指数退避（秒 → 毫秒）：2、4、8、16、30，共 10 次 */
    val RECONNECT_DELAYS_MS = longArrayOf(2000L, 4000L, 8000L, 16000L, 30000L)
    const val RECONNECT_MAX_ATTEMPTS = 10

    /** 节点列表 SSE 断开后指数退避（ms） */
    val SSE_BACKOFF_MS = longArrayOf(2000L, 4000L, 8000L, 16000L, 30000L)

    /** SSE 失败超过此次数后回落到轮询 */
    const val SSE_FALLBACK_AFTER_FAILURES = 3

    /** SSE 降级后节点列表轮询间隔 */
    const val SSE_FALLBACK_POLL_INTERVAL_MS = 10_000L

    /** SSE 已建立但本地多久未收到任何事件/keepalive 就补一次 HTTP 节点列表 */
    const val SSE_FRAME_FALLBACK_MIN_INTERVAL_MS = 10_000L

    /** 拉取节点列表的最小间隔 */
    const val NODES_MIN_INTERVAL_MS = 2000L

    /** 等待系统 VPN 授权时显示的状态文案 */
    const val WAIT_CONSENT_DETAIL = "等待系统 VPN 授权…"

    /** 连接总超时 */
    const val CONNECT_TOTAL_TIMEOUT_MS = 25_000L

    /** 建立 VPN 连接的超时上限 */
    const val ESTABLISH_TIMEOUT_MS = 20_000L

    /** 允许的服务端时钟偏差（秒） */
    const val SERVER_CLOCK_SLACK_SEC = 300L

    /** 等待系统 VPN 授权的最大时长 */
    const val CONSENT_WAIT_TIMEOUT_MS = 90_000L

    const val TUN_MTU = 1500
    const val TUN_IPV4 = "198.18.0.1"
    const val TUN_IPV6 = "fd00:1:1::1"
    const val DEFAULT_DNS = "223.5.5.5"
}
