package com.belrania.radar.core

import java.io.IOException

/**
 * 用户中途停止连接时使用的异常，用来与普通的连接失败区分。
 */
internal class ConnectAbortedException(message: String) : IOException(message)
