package com.belrania.radar

import com.belrania.radar.data.Api
import com.belrania.radar.data.NetworkMonitor
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A dropped event stream is retried after 2 s, then 4 s, then 8 s (Config.SSE_BACKOFF_MS). */
@RunWith(RobolectricTestRunner::class)
class EventStreamBackoffTest : ScreenTest() {
    @Test
    fun reconnectsFollowTheBackoffTable() {
        val attempts = AtomicInteger()
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (true) runCatching { server.accept().close(); attempts.incrementAndGet() } }
        val monitor = NetworkMonitor(Api("http://127.0.0.1:${server.localPort}"), {}, {})
        monitor.setStreamActive(true)
        Thread.sleep(9_000) // attempts at 0 s, 2 s and 6 s; the next waits until 14 s
        monitor.stop()
        server.close()
        assertEquals(3, attempts.get())
    }
}
