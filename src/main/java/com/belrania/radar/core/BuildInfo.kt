/*
 * Holds the app's version name and code for use by the crash log.
 */
package com.belrania.radar.core

/**
 * 应用版本信息，供崩溃日志等共用，避免各处各自硬编码版本而漂移。
 */
internal object BuildInfo {
    val versionName: String = "1.0.3"

    val versionCode: Int = 4
}
