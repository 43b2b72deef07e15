package com.belrania.radar.core

import java.io.File
import kotlin.jvm.JvmStatic

/**
 * 进程内 Rust 隧道的 JNI 包装，加载 `libradar-tunnel.so`。
 * 本对象由调用方手动起停。
 */
object NativeTunnel {

    /** 原生库可用？加载失败时为 false，调用方应安全降级而非崩溃。 */
    val available: Boolean = runCatching {
        // Runs once when the object is first used. Calling the external functions while
        // unavailable throws UnsatisfiedLinkError.
        System.loadLibrary("radar-tunnel")
    }.isSuccess

    val loadError: String = if (available) "" else "未找到 libradar-tunnel.so（当前 ABI 不支持）"

    /**
     * 启动隧道转发。
     *  - [yamlPath]：配置 yaml 的**绝对路径**；
     *  - [tunFd]：TUN 设备的原生 fd；
     *  - 返回是否成功启动。
     */
    @JvmStatic external fun start(yamlPath: String, tunFd: Int): Boolean

    /** 停止隧道转发。 */
    @JvmStatic external fun stop(): Boolean

    /** 隧道是否在运行。 */
    @JvmStatic external fun isRunning(): Boolean

    /** 当前转发统计计数。 */
    @JvmStatic external fun stats(): LongArray

    /**
     * 把 [yaml] 写到 [configFile]，再以其绝对路径起转发。写文件失败时抛异常。
     */
    fun startWithConfigFile(configFile: File, yaml: String, tunFd: Int): Boolean {
        configFile.parentFile?.mkdirs()
        // Overwrites any earlier config. The native side reads it through the absolute path passed
        // below.
        configFile.writeText(yaml, Charsets.UTF_8)
        return start(configFile.absolutePath, tunFd)
    }
}
