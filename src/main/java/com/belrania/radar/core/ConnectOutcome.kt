package com.belrania.radar.core

/**
 * [TunnelService.connect] 的收口结果。[published] = 是否已发布就绪。
 * false 时 [error] 是连接失败的原因（可能为空）。
 */
internal class ConnectOutcome(val published: Boolean, val error: Throwable?)
