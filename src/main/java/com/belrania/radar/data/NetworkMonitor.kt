/*
 * Keeps a server-sent event connection open while enabled, reconnecting with backoff, and turns
 * its data lines into directory callbacks. consumeStream runs the connect, read, close and wait
 * loop; readFrames pulls lines, framePayload filters them, and onFrame either publishes or asks
 * for a throttled refresh. Failure counters shared by the loop and the frame handler decide when
 * startPolling begins periodic refreshes, and a successful connection stops them. setStreamActive
 * and stop must change streamActive, since every loop checks it to exit.
 */
package com.belrania.radar.data

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * 网络监控器：消费 SSE 事件流（[Api.openEventStream]），把每帧解出的 `NodeDirectory` 交给回调。
 *
 *  - 断流后按 `Config.SSE_BACKOFF_MS` 退避重连；
 *  - 连续 3 次失败后降级为每 10000 ms 调一次 [onFallbackRefresh] 轮询，流恢复即停止轮询；
 *  - 仅在 [setStreamActive] 为 true 时保持连接；
 *  - 帧解析失败或 `nodes` 为空时立刻补一次 [onFallbackRefresh]（10s 冷却），不清空列表。
 */
class NetworkMonitor(
    private val api: Api = Api(),
    private val onDirectory: (NodeDirectory) -> Unit,
    private val onFallbackRefresh: () -> Unit,
) {
    val nodes: NodesRepository = NodesRepository.shared()

    /**
     * SupervisorJob keeps one failing child, such as a poll or refresh launch, from cancelling the
     * stream job or the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var streamJob: Job? = null

    // 以下状态会在主线程（setStreamActive）与 IO 协程之间跨线程访问，除 retryAttempt 外均为 @Volatile。
    @Volatile private var streamActive = false
    @Volatile private var polling = false
    private var retryAttempt = 0
    @Volatile private var consecutiveFailures = 0
    // 帧解析失败的累计次数，用于回退刷新的原因文本。
    @Volatile private var frameParseFailures = 0

    // 上次触发 fallbackRefresh 的时刻，用于 10s 冷却。
    @Volatile private var lastFallbackAt = 0L

    /**
     * Counters are reset so a re-enabled stream starts from the first backoff entry; ensureStream
     * ignores the call if a consumer is still running.
     */
    fun setStreamActive(active: Boolean) {
        streamActive = active
        if (active) {
            retryAttempt = 0
            consecutiveFailures = 0
            ensureStream()
        } else {
            stopStream()
            stopPolling()
        }
    }

    fun stop() {
        streamActive = false
        stopStream()
        stopPolling()
    }

    private fun stopStream() {
        streamJob?.cancel()
        streamJob = null
    }

    /**
     * Clearing polling lets a later run of failures start a new poll job.
     */
    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
        polling = false
    }

    private fun ensureStream() {
        if (!streamActive) return
        if (streamJob?.isActive == true) return
        streamJob = scope.launch { consumeStream() }
    }

    // 降级轮询任务：连续 3 次断流失败仍未恢复时启动，流重新连上即停止。
    private var pollJob: Job? = null

    private suspend fun consumeStream() {
        while (streamActive) {
            var response: Response? = null
            try {
                response = withContext(Dispatchers.IO) { api.openEventStream() }
                // Both counters reset as soon as the connection opens, before any frame arrives.
                retryAttempt = 0
                consecutiveFailures = 0
                stopPolling()  // 流已连上，停止降级轮询
                readFrames(response)
            } catch (_: CancellationException) {
                return // 协程被取消：干净退出，不再重连。
            } catch (t: Throwable) {
                // 连接或读取失败：计一次失败，累计到阈值后降级为轮询。
                noteStreamFailure(t)
            } finally {
                // Closing here releases each attempt's connection whether reading ended, threw or
                // was cancelled.
                runCatching { response?.close() }
            }
            if (!streamActive) break
            // The index is clamped to the last entry: with three delays and retryAttempt 5, index
            // 2 is used, so the longest delay repeats. A stream that ended normally had
            // retryAttempt reset, so it waits the first delay.
            val delayMs = Config.SSE_BACKOFF_MS[minOf(retryAttempt, Config.SSE_BACKOFF_MS.size - 1)]
            retryAttempt++
            try {
                delay(delayMs)
            } catch (_: CancellationException) {
                break
            }
        }
    }

    // 记一次断流失败；连续 3 次且尚未轮询时降级为轮询。
    private fun noteStreamFailure(cause: Throwable) {
        // The !polling check keeps a single poll job however many failures follow.
        consecutiveFailures++
        if (consecutiveFailures >= Config.SSE_FALLBACK_AFTER_FAILURES && !polling) startPolling(cause)
    }

    private fun startPolling(cause: Throwable) {
        polling = true
        Log.w(
            "NetworkMonitor",
            "SSE 连续失败 $consecutiveFailures 次（${cause.javaClass.simpleName}: ${cause.message}），降级为每 ${Config.SSE_FALLBACK_POLL_INTERVAL_MS} ms 轮询一次",
        )
        pollJob = scope.launch {
            // 先等待再轮询：起轮询前已连续失败多次，不立刻补拉。
            while (streamActive) {
                delay(Config.SSE_FALLBACK_POLL_INTERVAL_MS)
                if (!streamActive) break
                // runCatching keeps a throwing callback from ending the poll loop.
                runCatching { onFallbackRefresh() }
            }
        }
    }

    // 逐行读 SSE：仅 `data:` 行取 payload 交给 onFrame，其余行丢弃；流结束（null）即返回。
    private suspend fun readFrames(response: Response) {
        // A missing body throws, so the caller counts it as a stream failure.
        val source = response.body?.source() ?: throw IOException("SSE 响应体为空")
        while (streamActive) {
            // End of stream returns null, which ends readFrames without an exception;
            // consumeStream then counts no failure and reconnects after the backoff.
            val line = withContext(Dispatchers.IO) { source.readUtf8Line() } ?: break
            val payload = framePayload(line) ?: continue
            // Any data line, even one that later fails to parse, resets the failure counters.
            retryAttempt = 0
            consecutiveFailures = 0
            onFrame(payload)
        }
    }

    // 解析一帧 payload：得到非空 nodes 即发布；解析失败或 nodes 为空则补一次刷新。
    // 解析与回调的异常均由 runCatching 吞掉，不会中断读帧循环。
    private fun onFrame(payload: String?) {
        // A parse exception becomes null, so it takes the same branch as an empty node list.
        val directory = payload?.let { runCatching { NodeDirectory.from(it) }.getOrNull() }
        if (directory != null && directory.nodes.isNotEmpty()) {
            consecutiveFailures = 0
            runCatching { onDirectory(directory) }
        } else {
            frameParseFailures++
            fallbackRefresh("帧解析失败（第 $frameParseFailures 次）")
        }
    }

    // 立即补一次刷新，10s 冷却防密集坏帧反复拉取。
    private fun fallbackRefresh(@Suppress("UNUSED_PARAMETER") reason: String) {
        val now = System.currentTimeMillis()
        // With a 10000 ms interval and a refresh at t=1000, a call at t=5000 returns here; one at
        // t=11000 proceeds.
        if (now - lastFallbackAt < Config.SSE_FRAME_FALLBACK_MIN_INTERVAL_MS) return
        lastFallbackAt = now
        // Launched so the refresh runs off the frame-reading path.
        scope.launch { runCatching { onFallbackRefresh() } }
    }

    companion object {
        // 从一行 SSE 文本抽 payload。空行与 `:` 注释行 → null；
        // 仅 `data:` 取去空白后的后缀（为空则 null）；其余行 → null。
        fun framePayload(line: String): String? {
            // For example "data: {x}" gives "{x}", while "data:   " and "event: x" both give null.
            if (line.isEmpty() || line.startsWith(":")) return null
            if (!line.startsWith("data:")) return null
            val body = line.removePrefix("data:").trim()
            return body.ifEmpty { null }
        }
    }
}
