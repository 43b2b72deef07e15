/*
 * Builds the app's top-level screen: a scaffold with a three-item bottom bar whose body shows the
 * connect, nodes or mine page, or the about page when that sub-page is open. It collects the view
 * model's state, shows each non-empty notice as a snackbar before clearing it, and opens an update
 * dialog whenever an update is available. The selected tab, the open sub-page and a login request
 * counter live in remembered local state, and picking any tab closes the sub-page. A crash-log
 * strip sits above every page body.
 */
package com.belrania.radar.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belrania.radar.MainViewModel
import com.belrania.radar.R
import com.belrania.radar.core.Clipboard
import com.belrania.radar.core.CrashLogger
import com.belrania.radar.ui.theme.cardBg
import com.belrania.radar.ui.theme.divider
import com.belrania.radar.ui.theme.okGreen
import com.belrania.radar.ui.theme.pageBg
import com.belrania.radar.ui.theme.stripBg
import com.belrania.radar.ui.theme.tabSelectedBg
import com.belrania.radar.ui.theme.textBody
import com.belrania.radar.ui.theme.textSecond
import com.belrania.radar.ui.theme.transparent
import com.belrania.radar.ui.theme.warnOrange

val RootDividerColor = divider

@Composable
fun RootScreen(
    viewModel: MainViewModel,
    onConnectRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    // Every new state from the view model recomposes this screen, and collection pauses while the
    // lifecycle is below STARTED, the default minimum for this collector.
    val st by viewModel.state.collectAsStateWithLifecycle()
    // Remembered so the snackbar queue survives recomposition.
    val snack = remember { SnackbarHostState() }
    // 0 = CONNECT（主区域），1 = NODES，2 = MINE
    var tab by remember { mutableIntStateOf(0) }
    // When this is not NONE, the body shows the sub-page instead of the selected tab's page, while
    // the bottom bar keeps its selection.
    var sub by remember { mutableStateOf(SubPage.NONE) }
    // 「重新登录」请求计数：每次递增后传给 MineScreen
    var loginTrigger by remember { mutableIntStateOf(0) }

    // The effect restarts whenever the notice text changes. showSnackbar suspends until the
    // snackbar is dismissed or times out, so consumeNotice only runs after the notice has been
    // shown. If the notice changes before then, the old effect is cancelled and its consumeNotice
    // is skipped.
    LaunchedEffect(st.notice) {
        val notice = st.notice
        if (notice.isNotEmpty()) {
            snack.showSnackbar(notice)
            viewModel.consumeNotice()
        }
    }

    // 更新提示弹窗：下载中禁用「立即更新」按钮
    st.updateAvailable?.let { u ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            title = { Text(stringResource(R.string.update_title)) },
            text = {
                Column {
                    // For example, versionName 1.4.0 with versionCode 12 gives
                    // "新版本：1.4.0（versionCode 12）".
                    Text("新版本：" + u.versionName + "（versionCode " + u.versionCode + "）")
                    Spacer(Modifier.height(8.dp))
                    // Blank or whitespace-only notes fall back to a fixed placeholder, so the
                    // dialog never shows an empty body.
                    Text(u.releaseNotes.ifBlank { "（无更新说明）" },
                        color = textSecond, fontSize = 13.sp)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !st.updating,
                    onClick = { viewModel.downloadAndInstall() },
                ) {
                    Text(stringResource(R.string.update_now))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissUpdate() }) {
                    Text(stringResource(R.string.update_later))
                }
            },
        )
    }

    // The padding the scaffold passes to the body is applied to the column, so page content clears
    // the bottom bar.
    Scaffold(
        containerColor = pageBg,
        bottomBar = {
            NavigationBar(
                containerColor = cardBg,
                tonalElevation = 0.dp,
            ) {
                // Each item's position in this list is the tab value it sets, and the body's when
                // block reads that value. Reordering the list therefore changes which page each
                // item opens.
                listOf(
                    Icons.Filled.PowerSettingsNew to R.string.tab_home,
                    Icons.Filled.AccountTree to R.string.tab_nodes,
                    Icons.Filled.Person to R.string.tab_mine,
                ).forEachIndexed { index, (icon, label) ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = {
                            tab = index
                            sub = SubPage.NONE
                        },
                        icon = { ScreenIcon(icon, tab == index) },
                        label = { Text(stringResource(label), fontSize = 11.sp) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { p ->
        Column(Modifier.padding(p).fillMaxSize()) {
            // Placed before the sub-page and tab switch, so it stays composed across navigation
            // and keeps its hidden or visible state.
            CrashLogStrip()
            when (sub) {
                // Closing the about page only clears the sub-page, which returns to whichever tab
                // was selected before.
                SubPage.ABOUT -> AboutScreen { sub = SubPage.NONE }
                SubPage.NONE -> when (tab) {
                    // onNeedLogin bumps loginTrigger so MineScreen receives a new value even when
                    // tab is already 2. The previous value alone would not signal a repeat
                    // request.
                    0 -> ConnectScreen(
                        st,
                        viewModel,
                        onConnectRequest,
                        onDisconnectRequest,
                        onGoNodes = { tab = 1 },
                        onNeedLogin = {
                            loginTrigger++
                            sub = SubPage.NONE
                            tab = 2
                        },
                    )
                    // Any tab value other than 0 or 1 falls through to the mine page below.
                    1 -> NodesScreen(st, viewModel)
                    else -> MineScreen(st, viewModel, { sub = SubPage.ABOUT }, loginTrigger)
                }
            }
        }
    }
}

/**
 * Draws a 28dp circle behind a 20dp icon, tinted only when the item is selected.
 */
@Composable
private fun ScreenIcon(
    icon: ImageVector,
    selected: Boolean,
) {
    // 选中时在图标背后显示圆形高亮块
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(CircleShape)
            .background(if (selected) tabSelectedBg else transparent),
        contentAlignment = Alignment.Center,
    ) {
        // No content description is given here because the navigation item's label supplies the
        // text.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}

// 崩溃日志提示条：首次组合时检测一次，有未读崩溃日志则显示；
// 点击后复制日志到剪贴板、标记已读并隐藏。
@Composable
private fun CrashLogStrip() {
    // Captured once and used in the click handler to read, copy and mark the crash log.
    val ctx = LocalContext.current
    // Starts false, so the strip stays hidden until the effect below finishes its check.
    var visible by remember { mutableStateOf(false) }
    // Keyed on Unit, so the check runs once each time the strip enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // 读取失败按不显示处理
        visible = runCatching { CrashLogger.count(ctx) > 0 && CrashLogger.hasUnseen(ctx) }
            .getOrDefault(false)
    }
    // A hidden strip emits nothing and takes no space in the column.
    if (!visible) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = PAGE_PADDING, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(stripBg)
            .clickable {
                // If reading fails, the result is an empty string, which then takes the fallback
                // text path below and skips markViewed.
                val log = runCatching { CrashLogger.readAll(ctx) }.getOrDefault("")
                // A blank log copies the "no crash log" string instead, so the clipboard always
                // receives some text.
                val text = log.ifBlank { ctx.getString(R.string.crash_banner_none) }
                Clipboard.copyWithToast(
                    ctx, "radar-crash", text,
                    ctx.getString(R.string.crash_copied),
                    ctx.getString(R.string.crash_copy_failed),
                )
                // 有日志时复制即标记已读，随后隐藏提示条
                runCatching { if (log.isNotBlank()) CrashLogger.markViewed(ctx) }
                // The strip hides after any tap, even when the log was blank. It is only checked
                // again when the strip next enters composition.
                visible = false
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Filled.Info, null, Modifier.size(16.dp),
            tint = warnOrange)
        // Weight 1f lets the message take the remaining width, which pushes the copy label to the
        // row's end.
        Text(stringResource(R.string.crash_banner), Modifier.weight(1f),
            color = textBody, fontSize = 13.sp)
        Text(stringResource(R.string.crash_copy), color = okGreen, fontSize = 13.sp)
    }
}
