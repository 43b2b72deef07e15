/*
 * Appends timestamped, tagged lines to a persistent log file in the app's files directory, and
 * offers full reads, the last line, the size and deletion. step, fail, info and beginSession all
 * go through write, which holds one lock while it appends and trims the file once it passes the
 * byte limit. readAll and clear share that lock, but sizeBytes does not take it. Every operation
 * swallows I/O errors and returns empty text, zero or nothing instead.
 */
package com.belrania.radar.core

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 连接流程日志 —— 给用户看的「本次连接发生了什么」。
 *
 * 每一步打时间戳落盘到 `filesDir/connect.log`（持久化，可查/复制/清空）。
 *
 * 用法：连接路径上关键动作前后调 [step]（前）/[fail]（失败）/[info]（信息）；一次连接开头调
 * [beginSession] 打分隔头。整体经 [lock] 串行写，容量超 [MAX_BYTES] 自动砍旧只留尾部 [KEEP_LINES] 行。
 */
object ConnectLog {
    private const val FILE_NAME = "connect.log"
    /**
     * Checked after each append; once the file passes 200 KiB, trim cuts it to the last 800 lines.
     */
    private const val MAX_BYTES = 200 * 1024L
    private const val KEEP_LINES = 800
    private val lock = Any()

    fun file(context: Context): File = File(context.applicationContext.filesDir, FILE_NAME)

    /** 关键动作（即将做的事）。 */
    fun step(context: Context, message: String) = write(context, "STEP", message)

    /** 失败 / 异常。 */
    fun fail(context: Context, message: String) = write(context, "FAIL", message)

    /** 一般信息。 */
    fun info(context: Context, message: String) = write(context, "INFO", message)

    /** 一次连接的开头分隔头，带 build/系统/ABI/包名 信息，方便区分多次重试。 */
    fun beginSession(context: Context, reason: String) {
        write(
            context, "STEP",
            "===== 连接流程开始（$reason） build=${BuildTag.VALUE} android=${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT}) abi=${Build.SUPPORTED_ABIS.joinToString(",")} pkg=${context.packageName} =====",
        )
    }

    /** 整个文件内容（供展示 / 复制）。 */
    fun readAll(context: Context): String = synchronized(lock) {
        runCatching {
            val f = file(context)
            if (!f.isFile) "" else f.readText(Charsets.UTF_8)
        }.getOrDefault("")
    }

    /** 最后一行；空则 ""。超长时只保留末尾 [maxChars] 个字符。 */
    fun tail(context: Context, maxChars: Int = 160): String {
        // trimEnd drops the trailing newline so the last real line is returned, not an empty one;
        // for example, with maxChars 160 a 200-char line becomes an ellipsis plus its final 160
        // chars.
        val last = readAll(context).trimEnd().lineSequence().lastOrNull() ?: ""
        return if (last.length <= maxChars) last else "…" + last.takeLast(maxChars)
    }

    /** 文件大小（字节）。 */
    fun sizeBytes(context: Context): Long = runCatching {
        val f = file(context)
        if (f.isFile) f.length() else 0L
    }.getOrDefault(0L)

    /** 删除日志文件。 */
    fun clear(context: Context) = synchronized(lock) {
        runCatching { file(context).delete() }
        // Returns Unit explicitly so the synchronized block does not yield delete's boolean.
        Unit
    }

    private fun write(context: Context, tag: String, message: String) {
        runCatching {
            synchronized(lock) {
                val f = file(context)
                f.parentFile?.mkdirs()
                // The pattern has no year, and times use the device's default time zone.
                val ts = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
                f.appendText("$ts [$tag] $message\n", Charsets.UTF_8)
                if (f.length() > MAX_BYTES) trim(f)
            }
        }
    }

    /** 容量超限：只保留末 [KEEP_LINES] 行并加一个开头标记。 */
    private fun trim(f: File) {
        val lines = f.readText(Charsets.UTF_8).lineSequence().toList()
        // A file over the byte limit with 800 lines or fewer is left as is, and this check runs
        // again on every later write.
        if (lines.size <= KEEP_LINES) return
        val kept = lines.takeLast(KEEP_LINES).joinToString("\n") + "\n"
        // The whole file is rewritten, with a marker line placed before the kept tail.
        f.writeText("(…更早的记录已丢弃…)\n" + kept, Charsets.UTF_8)
    }
}
