/*
 * Application subclass whose only startup work is installing the crash logger.
 */
package com.belrania.radar

import android.app.Application
import com.belrania.radar.core.CrashLogger

/** 进程入口：最先装好崩溃日志处理器。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLogger.install(this)
    }
}
