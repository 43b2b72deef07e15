/*
 * Shared Compose pieces for the app's screens: spacing constants, a bordered card that stacks
 * rows, setting and info rows, notice and error text, status indicators, and helpers that turn
 * latency values and node unavailability keys into text and colours. None of the composables keep
 * state of their own. They take plain values and an optional click callback, and their colours
 * come from the theme. latencyText, latencyTint and reasonLabelRes are plain functions, while
 * reasonShortLabel has to run inside composition because it reads a string resource.
 */
package com.belrania.radar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrania.radar.R
import com.belrania.radar.ui.theme.badRed
import com.belrania.radar.ui.theme.cardBg
import com.belrania.radar.ui.theme.cardBorder
import com.belrania.radar.ui.theme.dotOff
import com.belrania.radar.ui.theme.latencyColor
import com.belrania.radar.ui.theme.okGreen
import com.belrania.radar.ui.theme.onAccent
import com.belrania.radar.ui.theme.textBody
import com.belrania.radar.ui.theme.textPrimary
import com.belrania.radar.ui.theme.textSecond

// ── 各页共用的尺寸 ─────────────────────────────────────────
val PAGE_PADDING = 16.dp
val CARD_GAP = 12.dp
val CARD_RADIUS = 16.dp
val CARD_BORDER_WIDTH = 1.dp
val CARD_PADDING = 16.dp
/**
 * SettingsRow uses this as a minimum height, so a row with a subtitle can grow taller.
 */
val ROW_HEIGHT = 56.dp

@Composable
fun ScreenTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
        color = textPrimary,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** 白底描边卡片，内容竖排。 */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    // The Card gives the shape, border and colour. The inner Column adds the padding, so callers
    // place rows straight into its ColumnScope.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CARD_RADIUS),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
        border = BorderStroke(CARD_BORDER_WIDTH, cardBorder),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(CARD_PADDING), content = content)
    }
}

/** 一行设置项：标题（可带副标题）、右侧取值与箭头；副标题与取值同用 [valueColor]。 */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String = "",
    value: String = "",
    titleColor: Color = textPrimary,
    valueColor: Color = textSecond,
    showDivider: Boolean = true,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Column {
        // The row is clickable only when onClick is given, so rows without one get no ripple or
        // click semantics.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = ROW_HEIGHT)
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width the value and chevron leave, so a
            // long title wraps instead of pushing them off.
            Column(Modifier.weight(1f)) {
                Text(title, color = titleColor, fontSize = 16.sp)
                // An empty string counts as absent: an empty subtitle or value adds no Text at
                // all.
                if (subtitle.isNotEmpty()) Text(subtitle, color = valueColor, fontSize = 13.sp)
            }
            if (value.isNotEmpty()) Text(value, color = valueColor, fontSize = 14.sp)
            // The chevron always uses textSecond, so a coloured value never tints the arrow.
            if (chevron) Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = textSecond)
        }
        // The divider sits under the row, outside the clickable area.
        if (showDivider) ThinDivider()
    }
}

/** 页面顶部提示条：底色 [NoticeStripColor]，图标与文字着 [color]。 */
@Composable
fun NoticeStrip(text: String, color: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(NoticeStripColor)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The icon is decorative (null description), so the Text carries the meaning for
        // accessibility.
        Icon(Icons.Filled.Info, null, Modifier.size(16.dp), tint = color)
        Text(text, color = color, fontSize = 13.sp)
    }
}

@Composable
fun ErrorText(text: String) {
    Text(text, color = badRed, fontSize = 13.sp)
}

@Composable
fun InfoRow(label: String, value: String, valueColor: Color = textBody) {
    // The label takes the remaining width, so the values line up at the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(1f), color = textSecond, fontSize = 13.sp)
        Text(value, color = valueColor, fontSize = 13.sp)
    }
}

@Composable
fun StatusDot(color: Color) {
    Box(Modifier.size(10.dp).clip(CircleShape).background(color))
}

/** 状态卡右侧的圆形电源徽标：已连接为绿，否则为灰。 */
@Composable
fun CircleBadge(active: Boolean) {
    // Only the background changes with active. The icon keeps the onAccent tint in both states.
    Box(
        Modifier.size(52.dp).clip(CircleShape).background(if (active) okGreen else dotOff),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.PowerSettingsNew, null, Modifier.size(28.dp), tint = onAccent)
    }
}

/** 延迟文案：未测为「-」，不可达（负数）为「超时」。 */
fun latencyText(ms: Long?): String = when {
    // For example: null → "-", -1 → "超时", 0 → "0 ms", 85 → "85 ms".
    ms == null -> "-"
    ms < 0L -> "超时"
    else -> "$ms ms"
}

/**
 * Only null gets textSecond. Every number, negatives included, goes to latencyColor; RulesTest
 * shows -5 → badRed, 0–79 → okGreen, 80–149 → warnOrange and 150 → badRed.
 */
fun latencyTint(ms: Long?): Color = if (ms == null) textSecond else latencyColor(ms)

/** [com.belrania.radar.data.Node.unavailableKey] 对应的不可用原因文案。 */
fun reasonLabelRes(key: String): Int = when (key) {
    "disabled" -> R.string.nodes_reason_disabled
    "maintenance" -> R.string.nodes_reason_maintenance
    "need_auth" -> R.string.nodes_reason_need_auth
    "no_sync" -> R.string.nodes_reason_no_sync
    "offline" -> R.string.nodes_reason_offline
    else -> R.string.nodes_reason_unavailable
}

/** 节点行右侧的短标签：停用 / 离线 / 维护有专门的短词，其余用原因文案。 */
@Composable
fun reasonShortLabel(key: String): String = stringResource(
    when (key) {
        "disabled" -> R.string.nodes_disabled
        "offline" -> R.string.nodes_offline
        "maintenance" -> R.string.nodes_maintenance
        else -> reasonLabelRes(key)
    },
)
