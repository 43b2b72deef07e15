package com.belrania.radar.core

import java.io.IOException

/**
 * 未拿到 [android.net.VpnService.prepare] 授权：系统 VPN 弹窗没成功完成（或用户拒绝了弹窗）。
 * 与普通 IOException 区分，便于调用方提示用户去授权。
 */
internal class ConsentMissingException(message: String) : IOException(message)
