/*
 * Renders the about page as a scrolling column of cards: the app name, crash-log controls,
 * connection-log controls, diagnostics, and a back button that calls the caller's onBack. The
 * crash count, connection-log tail and native-kernel status are read once, on first composition,
 * through remember. Each read is wrapped in runCatching, so a failure shows 0, an empty log or
 * "not loaded" instead of breaking the screen. Button handlers update local state directly, so a
 * clear shows up at once without the log being read again.
 */
package com.belrania.radar.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrania.radar.R
import com.belrania.radar.core.Clipboard
import com.belrania.radar.core.ConnectLog
import com.belrania.radar.core.CrashLogger
import com.belrania.radar.core.NativeTunnel
import com.belrania.radar.ui.theme.badRed
import com.belrania.radar.ui.theme.okGreen
import com.belrania.radar.ui.theme.textPrimary
import com.belrania.radar.ui.theme.textSecond
import com.belrania.radar.ui.theme.warnOrange

@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The click handlers use this context to read, copy and clear the logs and to resolve strings,
    // since stringResource cannot be called outside composition.
    val ctx = LocalContext.current
    // 崩溃日志条数
    var crashCount by remember { mutableStateOf(runCatching { CrashLogger.count(ctx) }.getOrDefault(0)) }
    // 连接日志尾部
    var connectLogTail by remember { mutableStateOf(runCatching { ConnectLog.tail(ctx) }.getOrDefault("")) }
    // Status text shared by both crash-card buttons; an empty value hides the status line, and a
    // later press overwrites an earlier message.
    var copied by remember { mutableStateOf("") }
    // Status text for the connection-log card, kept apart so the two cards report independently.
    var connectCopied by remember { mutableStateOf("") }

    // Evaluated once; if reading the flag throws, the diagnostic row reports the kernel as not
    // loaded.
    val kernelLoaded = remember { runCatching { NativeTunnel.available }.getOrDefault(false) }
    // A non-empty load error is appended after the failure label in the kernel row.
    val kernelLoadError = remember { runCatching { NativeTunnel.loadError }.getOrDefault("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = PAGE_PADDING),
        verticalArrangement = Arrangement.Top,
    ) {
        ScreenTitle(stringResource(R.string.about_title))
        Spacer(Modifier.height(CARD_GAP))

        SettingsCard {
            Text(stringResource(R.string.app_name), color = textPrimary, fontSize = 16.sp)
        }
        Spacer(Modifier.height(CARD_GAP))

        SettingsCard {
            Text(stringResource(R.string.crash_title), color = textPrimary, fontSize = 16.sp)
            Spacer(Modifier.height(4.dp))
            // A positive count shows the recorded-times message in orange; zero, including a count
            // that failed to read, shows the empty-state string in the secondary color.
            Text(
                if (crashCount > 0) "已记录 $crashCount 次" else stringResource(R.string.crash_empty),
                color = if (crashCount > 0) warnOrange else textSecond,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Puts both logs into one clipboard entry; the crash log is marked viewed only when
            // the copy succeeds.
            OutlinedButton(
                onClick = {
                    // 同时复制崩溃日志与连接日志
                    val crashText = runCatching { CrashLogger.readAll(ctx) }.getOrDefault("")
                    val connectText = runCatching { ConnectLog.readAll(ctx) }.getOrDefault("")
                    val bundle = buildString {
                        // Each section gets a header, and a blank log is replaced by a
                        // placeholder, so a blank crash log and a connect log of "x" yield the
                        // crash header and placeholder followed by the connect header and "x".
                        append("===== crash.log =====\n")
                        append(crashText.ifBlank { "（暂无崩溃日志）" })
                        append("\n\n===== connect.log =====\n")
                        append(connectText.ifBlank { "（暂无连接日志）" })
                    }
                    val ok = Clipboard.copy(ctx, "radar-crash", bundle)
                    // 仅复制成功才标记已读
                    if (ok) runCatching { CrashLogger.markViewed(ctx) }
                    copied = ctx.getString(if (ok) R.string.crash_copied else R.string.crash_copy_failed)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.crash_copy)) }
            Spacer(Modifier.height(8.dp))
            // Sets crashCount to 0 directly instead of re-reading the log, and the cleared message
            // is shown whatever the clear call returned.
            OutlinedButton(
                onClick = {
                    runCatching { CrashLogger.clear(ctx) }
                    crashCount = 0
                    copied = ctx.getString(R.string.crash_cleared)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.crash_clear)) }
            if (copied.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(copied, color = textSecond, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(CARD_GAP))

        // 连接日志
        SettingsCard {
            Text(stringResource(R.string.connectlog_title), color = textPrimary, fontSize = 16.sp)
            Spacer(Modifier.height(4.dp))
            // The tail is captured at first composition; copying does not refresh it, and only the
            // clear button below blanks it.
            Text(
                if (connectLogTail.isBlank()) stringResource(R.string.connectlog_empty) else connectLogTail,
                color = if (connectLogTail.isBlank()) textSecond else textPrimary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(4.dp))
            Text(stringResource(R.string.connectlog_hint), color = textSecond, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            // Copies the full connection log rather than the displayed tail; a blank log copies
            // the empty-state string, and a failed copy reuses the crash card's failure string.
            OutlinedButton(
                onClick = {
                    val all = runCatching { ConnectLog.readAll(ctx) }.getOrDefault("")
                    val ok = Clipboard.copy(ctx, "radar-connect", all.ifBlank { ctx.getString(R.string.connectlog_empty) })
                    connectCopied = ctx.getString(if (ok) R.string.connectlog_copied else R.string.crash_copy_failed)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.connectlog_copy)) }
            Spacer(Modifier.height(8.dp))
            // Blanking connectLogTail switches the text above to the empty-state string at once.
            OutlinedButton(
                onClick = {
                    runCatching { ConnectLog.clear(ctx) }
                    connectLogTail = ""
                    connectCopied = ctx.getString(R.string.connectlog_cleared)
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.connectlog_clear)) }
            if (connectCopied.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(connectCopied, color = textSecond, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(CARD_GAP))

        SettingsCard {
            Text(stringResource(R.string.about_diag), color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // When loaded, shows the ok label in green; otherwise the fail label plus "：" and the
            // error, for example the fail label followed by "：x" when loadError is "x", in red.
            InfoRow(stringResource(R.string.about_kernel), if (kernelLoaded) stringResource(R.string.about_kernel_ok) else stringResource(R.string.about_kernel_fail) + (if (kernelLoadError.isNotEmpty()) "：$kernelLoadError" else ""), if (kernelLoaded) okGreen else badRed)
            // All ABIs the device reports, joined with commas in the system's order.
            InfoRow(stringResource(R.string.about_abi), Build.SUPPORTED_ABIS.joinToString(", "))
            // Shows the release name with the numeric API level in parentheses.
            InfoRow("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        }
        Spacer(Modifier.height(CARD_GAP))
        OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.back)) }
        Spacer(Modifier.height(CARD_GAP))
    }
}
