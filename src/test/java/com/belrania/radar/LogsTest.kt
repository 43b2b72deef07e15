/*
 * Checks the two log files behind About through their public calls: the connect log dropping its
 * oldest lines once it grows too large, and the crash log's begin/end entries with their viewed
 * marks.
 */
package com.belrania.radar

import com.belrania.radar.core.ConnectLog
import com.belrania.radar.core.CrashLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The files behind About: the connect log's trim and the crash log's entries. */
@RunWith(RobolectricTestRunner::class)
class LogsTest : ScreenTest() {

    @Test
    fun connectLogKeepsItsTailOnceTooLarge() {
        ConnectLog.clear(app)
        // 1200 lines of more than 200 bytes each add up to well over 200 KiB, which forces the
        // trim.
        repeat(1200) { ConnectLog.info(app, "第 $it 行 " + "x".repeat(200)) }
        val lines = ConnectLog.readAll(app).trimEnd().lines()
        // Allows 1 KiB above 200 KiB after the trim.
        assertTrue(ConnectLog.sizeBytes(app) <= 200 * 1024L + 1024)
        assertTrue(lines.first().startsWith("(…更早的记录已丢弃…)"))
        assertTrue(lines.last().contains("第 1199 行"))
        // tail keeps the last 20 characters and puts an ellipsis in front of them.
        assertEquals("…" + lines.last().takeLast(20), ConnectLog.tail(app, 20))
    }

    @Test
    fun crashLogSplitsEntriesAndMarksOnlyTheNewestViewed() {
        val begin = "===== radar-crash v1 begin ====="
        val end = "===== radar-crash v1 end ====="
        CrashLogger.file(app).writeText("残片\n$begin\nA\n$end\n$begin\nB\n$end\n$begin\nC 截断")
        // The leading fragment without a begin mark is not counted. The unterminated last entry
        // is.
        assertEquals(3, CrashLogger.count(app))
        assertTrue(CrashLogger.hasUnseen(app))
        CrashLogger.markViewed(app) // the newest entry has no end mark: nothing to mark
        assertTrue(CrashLogger.hasUnseen(app))

        CrashLogger.file(app).writeText("$begin\nA\n$end\n$begin\nB\n$end\n")
        CrashLogger.markViewed(app)
        // Only the newest entry gets a viewed line, placed just before its end mark. A stays
        // unmarked.
        assertEquals("$begin\nA\n$end\n$begin\nB\nviewed   : 1\n$end\n", CrashLogger.readAll(app))
        assertFalse(CrashLogger.hasUnseen(app))

        // A new crash after an older one was viewed is unseen until it is viewed itself.
        CrashLogger.file(app).appendText("$begin\nC\n$end\n")
        assertTrue(CrashLogger.hasUnseen(app))
        CrashLogger.markViewed(app)
        assertTrue(CrashLogger.readAll(app).endsWith("C\nviewed   : 1\n$end\n"))
        assertFalse(CrashLogger.hasUnseen(app))
        CrashLogger.clear(app)
        assertEquals(0, CrashLogger.count(app))
    }
}
