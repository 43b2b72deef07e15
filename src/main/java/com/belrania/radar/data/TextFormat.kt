/*
 * Formatting helpers for display text: remaining durations, second-based timestamps and byte
 * counts.
 */
package com.belrania.radar.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 剩余时长按最大单位 + 次单位展示；负数为永久，0 为已到期。 */
fun formatRemain(seconds: Long): String {
    if (seconds < 0) return "永久"
    if (seconds == 0L) return "已到期"
    // For example, 90061 seconds gives d=1 and h=1, so the result is "1天1小时"; smaller units are
    // dropped once a larger one is non-zero.
    val d = seconds / 86400; val h = seconds % 86400 / 3600; val m = seconds % 3600 / 60; val s = seconds % 60
    return when {
        d > 0 -> "${d}天${h}小时"
        h > 0 -> "${h}小时${m}分"
        m > 0 -> "${m}分${s}秒"
        else  -> "${s}秒"
    }
}

/** 秒级时间戳格式化为 yyyy-MM-dd HH:mm；非正数显示 "-"。 */
fun formatEpoch(seconds: Long): String {
    if (seconds <= 0) return "-"
    val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    return f.format(Date(seconds * 1000L))
}

/** 字节数转人类可读（1.4 GB 这类）。 */
fun humanBytes(value: Long): String {
    if (value <= 0) return "0 B"
    val u = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = value.toDouble(); var i = 0
    // Divides by 1024 until the value is below 1024 or the unit reaches TB; for example, 1536
    // becomes "1.5 KB".
    while (v >= 1024 && i < u.size - 1) { v /= 1024; i++ }
    return String.format(Locale.US, "%.1f %s", v, u[i])
}
