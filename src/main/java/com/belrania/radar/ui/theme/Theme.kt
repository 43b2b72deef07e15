package com.belrania.radar.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── 白 + 绿 调色板 ─────────────────────────────────────────
val pageBg = Color(0xFFEDF0F4)        // 极淡灰底
val cardBg = Color(0xFFFFFFFF)        // 卡片白
val cardBorder = Color(0xFFE1E6EC)    // 卡片描边
val textPrimary = Color(0xFF101317)   // 主字
val textBody = Color(0xFF14171A)      // 正文字，比主字淡一阶
val textSecond = Color(0xFF5F6875)    // 次字(灰)
val TextWeak = Color(0xFF7C8593)      // 弱字
val onAccent = Color(0xFFFFFFFF)      // 绿按钮上的字
val transparent = Color(0x00000000)

// 语义色
val okGreen = Color(0xFF0E8C45)       // 成功/在线
val badRed = Color(0xFFD92D20)         // 错误
val warnOrange = Color(0xFFA85F08)     // 中延迟字
val divider = Color(0xFFE3E7ED)       // 分隔线

// 连接卡片
val connectedCard = Color(0xFFE3F7EA) // 已连接卡底(淡绿)
val idleCard = Color(0xFFE7EAEF)      // 未连接卡底
val idleText = Color(0xFF3A424C)      // 未连接态文字
val dotOff = Color(0xFFB4BCC7)        // 断开态小圆点
val stripBg = Color(0xFFE8ECF1)       // 连接后胶囊条底

// 禁用态绿
val okGreenDisabled = Color(0xFF4E8F6C)

// 底部 tab：选中底色 / 未选文字色
val tabSelectedBg = Color(0xFFE3F7EA)  // 同 connectedCard
val TabInactive = Color(0xFF6B7280)

/**
 * Brand, IdleGray and SwitchOffTrack are aliases, so changing okGreen, textSecond or dotOff
 * recolors them too.
 */
val Brand = okGreen                   // 强调绿
val BrandDark = Color(0xFF0A6E36)     // 深绿

val IdleGray = textSecond
val SwitchOffTrack = dotOff

/** 延迟数字着色：<80 绿 / 80-149 橙 / ≥150 红 / 不可达(-1) 红。 */
fun latencyColor(ms: Long): Color = when {
    // Any negative value counts as unreachable, not only -1. It is checked first so it never falls
    // into the green branch.
    ms < 0L -> badRed
    // Upper bounds are exclusive: 79 is green, 80 and 149 are orange, 150 is red.
    ms < 80L -> okGreen
    ms < 150L -> warnOrange
    else -> badRed
}

/**
 * Only a light scheme exists, so system dark mode does not change the theme.
 */
private val colors = lightColorScheme(
    primary = okGreen,
    onPrimary = onAccent,
    secondary = okGreen,
    onSecondary = onAccent,
    background = pageBg,
    onBackground = textPrimary,
    surface = cardBg,
    onSurface = textPrimary,
    surfaceVariant = idleCard,
    onSurfaceVariant = textSecond,
    error = badRed,
    onError = onAccent,
    outline = cardBorder,
    outlineVariant = divider,
)

@Composable
fun RadarTheme(content: @Composable () -> Unit) {
    // Typography() keeps Material 3 defaults; only colors are customized.
    MaterialTheme(colorScheme = colors, typography = Typography(), content = content)
}
