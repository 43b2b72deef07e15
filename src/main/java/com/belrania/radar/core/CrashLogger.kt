/*
 * Records uncaught JVM exceptions as delimited entries in a crash file, keeps the newest five and
 * tracks whether the newest one has been viewed. install keeps the previous default handler. The
 * new handler appends an entry, posts a toast, then hands the throwable back to that previous
 * handler or kills the process. Entries are bounded by begin and end marker lines, and
 * splitEntries cuts the text on them for append, count, hasUnseen and markViewed. File reads and
 * writes share one lock, and the volatile lastCrashUnseen flag mirrors whether the newest entry is
 * unviewed.
 */
package com.belrania.radar.core

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import com.belrania.radar.App
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * 应用级 JVM 未捕获崩溃捕获 —— 把堆栈落盘（`filesDir/crash.log`），可查看/复制/清空。
 *
 * 范围：进程级 `Thread.UncaughtExceptionHandler`，捕获主线程与后台线程里没人接的异常。
 * 原生/JNI 崩溃不经 JVM 处理器，本处管不到。
 *
 * 流程：[install] 先记下既有处理器。崩溃时 [append] 写盘 → 再把控制权交回**之前的**处理器，
 * 本处理器**不吞不恢复**。文件最多保留 [MAX_ENTRIES] 条。
 */
object CrashLogger {
    private const val FILE_NAME = "crash.log"
    /**
     * Applied in append by takeLast, so a sixth crash drops the oldest entry.
     */
    private const val MAX_ENTRIES = 5
    private const val MARK_BEGIN = "===== radar-crash v1 begin ====="
    private const val MARK_END = "===== radar-crash v1 end ====="

    private val lock = Any()

    /** 是否有未查看过的崩溃。启动时 [install] 从盘上读一次，[append] 置 true，[markViewed]/[clear] 清除。 */
    @Volatile var lastCrashUnseen: Boolean = false
        private set

    fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILE_NAME)

    /** 安装默认未捕获异常处理器，并从盘上初始化 [lastCrashUnseen]。 */
    fun install(app: App) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Runs on the crashing thread; logging and the toast are wrapped so a failure there still
        // reaches the hand-off below.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                append(app, thread, throwable)
                notifyUser(app)
            }
            // 把控制权交回之前的处理器；没有则手动结束进程。
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                // With no previous handler, the process kills itself; exitProcess(10) follows in
                // case that call returns.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
        // Read from disk once at install, so a crash saved in an earlier run counts as unseen
        // until markViewed.
        lastCrashUnseen = hasUnseen(app)
    }

    private fun append(app: App, thread: Thread, throwable: Throwable) {
        val sw = StringWriter()
        // printStackTrace writes the full trace, including causes, into text before the lock is
        // taken.
        PrintWriter(sw).use { throwable.printStackTrace(it) }
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val entry = buildString {
            appendLine(MARK_BEGIN)
            appendLine("time   : $ts")
            appendLine("thread : ${thread.name}")
            appendLine("device : Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) / ${Build.SUPPORTED_ABIS.joinToString(",")}")
            appendLine("package: ${app.packageName} ${BuildInfo.versionName} (${BuildInfo.versionCode})")
            // The message is added only when non-empty, for example
            // "java.lang.IllegalStateException: boom" versus just the class name.
            appendLine("exception: ${throwable.javaClass.name}${if (throwable.message.isNullOrEmpty()) "" else ": ${throwable.message}"}")
            appendLine("stack  :")
            appendLine(sw.toString().trimEnd())
            appendLine(MARK_END)
        }
        synchronized(lock) {
            val f = file(app)
            f.parentFile?.mkdirs()
            // An unreadable file is treated as empty, so a read failure drops older entries on the
            // rewrite below.
            val existing = runCatching { if (f.isFile) f.readText() else "" }.getOrDefault("")
            // Stored entries plus the new one are cut to the last five; for example, five stored
            // plus one new keeps entries two to six.
            val kept = (splitEntries(existing) + entry).takeLast(MAX_ENTRIES)
            f.writeText(kept.joinToString(""))
            // Set inside the lock with the write so the flag and the file agree.
            lastCrashUnseen = true
        }
    }

    /**
     * 崩溃刚落盘后在主线程弹一个「已记录崩溃日志」的 Toast。仅尽力而为，失败一律忽略。
     */
    private fun notifyUser(app: App) {
        runCatching {
            // Posted to the main looper because Toast needs a looper thread, and the crash may
            // come from a background thread.
            Handler(Looper.getMainLooper()).post {
                runCatching {
                    Toast.makeText(
                        app,
                        "已记录崩溃日志，可在'我的'页查看/复制（首页顶部也有入口）",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
    }

    /** 磁盘上的原始文本（内含时间戳 + `viewed` 标记），用于解析/展示。 */
    fun readAll(context: Context): String = synchronized(lock) {
        val f = file(context)
        runCatching { if (f.isFile) f.readText() else "" }.getOrDefault("")
    }

    /** 当前保留的崩溃条数。 */
    fun count(context: Context): Int = splitEntries(readAll(context)).size

    /** 盘上是否有未查看过的崩溃？无条目 → false；最新条目带 `viewed` 标记 → false。 */
    fun hasUnseen(context: Context): Boolean {
        val entries = splitEntries(readAll(context))
        if (entries.isEmpty()) return false
        // The viewed marker is matched by exact text, spacing included, as markViewed writes it.
        return !entries.last().contains("viewed   : 1")
    }

    /** 把最新崩溃条目标记为已查看。幂等：最新条目已有标记时只清内存标记。 */
    fun markViewed(context: Context) {
        synchronized(lock) {
            val f = file(context)
            runCatching {
                if (!f.isFile) return@runCatching
                val text = f.readText()
                // If the newest entry is already marked, only the in-memory flag is cleared and
                // the file is not touched.
                if (splitEntries(text).lastOrNull()?.contains("viewed   : 1") == true) {
                    lastCrashUnseen = false
                    return@runCatching
                }
                val entries = splitEntries(text)
                if (entries.isEmpty()) return@runCatching
                val newest = entries.last()
                // Inserts the marker before the newest entry's end marker; an entry without an end
                // marker has no match and is rewritten unchanged.
                val marked = newest.replaceFirst("\n$MARK_END", "\nviewed   : 1\n$MARK_END")
                // Entries are rewritten as split, so any text outside begin/end pairs is dropped
                // from the file.
                f.writeText((entries.dropLast(1) + marked).joinToString(""))
                lastCrashUnseen = false
            }
        }
    }

    fun clear(context: Context) {
        synchronized(lock) {
            runCatching { file(context).delete() }
            lastCrashUnseen = false
        }
    }

    /**
     * 把文件按完整条目（begin ... end）切开。begin 之前的残片忽略；缺 end 的尾条目原样保留。
     */
    private fun splitEntries(text: String): List<String> {
        // Blank or empty input yields no entries.
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<String>()
        var search = 0
        while (true) {
            val begin = text.indexOf(MARK_BEGIN, search)
            if (begin < 0) break
            val end = text.indexOf(MARK_END, begin)
            if (end < 0) {
                // An unterminated entry runs to the end of the text and stops the scan.
                out.add(text.substring(begin))
                break
            }
            val endExclusive = end + MARK_END.length
            // Re-adds the newline that follows each end marker, so joined entries stay one per
            // line.
            out.add(text.substring(begin, endExclusive) + "\n")
            // Scanning resumes after this end marker, so text between entries is skipped.
            search = endExclusive
        }
        return out
    }
}
