/*
 * Renders the node list screen from a UiState snapshot and sends user actions to MainViewModel.
 * NodesScreen stacks a title, a probe card, an optional error line, and then either an empty-list
 * message or a lazy list. The probe button calls refreshLatency and is disabled while
 * state.probing is true. Each list entry goes through nodeListItem, which works out the selected
 * flag and latency for one node from the state and hands them to NodeRow; clicking a row calls
 * selectNode. The screen holds no state of its own, so changes appear only when a new UiState is
 * passed in.
 */
package com.belrania.radar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belrania.radar.MainViewModel
import com.belrania.radar.UiState
import com.belrania.radar.R
import com.belrania.radar.data.Node
import com.belrania.radar.ui.theme.stripBg
import com.belrania.radar.ui.theme.textPrimary
import com.belrania.radar.ui.theme.textSecond
import com.belrania.radar.ui.theme.textBody
import com.belrania.radar.ui.theme.cardBg
import com.belrania.radar.ui.theme.cardBorder
import com.belrania.radar.ui.theme.okGreen
import com.belrania.radar.ui.theme.dotOff
import com.belrania.radar.ui.theme.warnOrange
import com.belrania.radar.ui.theme.divider

val NoticeStripColor = stripBg

@Composable
fun NodesScreen(state: UiState, viewModel: MainViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = PAGE_PADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenTitle(stringResource(R.string.nodes_title))
        Spacer(Modifier.height(CARD_GAP))

        SettingsCard {
            Row(
                modifier = Modifier.fillMaxWidth().height(ROW_HEIGHT),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.nodes_probe), color = textPrimary, fontSize = 16.sp)
                    Text(
                        if (state.probing) stringResource(R.string.nodes_probing)
                        else stringResource(R.string.nodes_probe_hint),
                        color = textSecond, fontSize = 13.sp
                    )
                }
                // Disabling the button while probing blocks a second refreshLatency call until
                // state.probing turns false again. refreshButtonLabel switches its text and colour
                // on the same flag.
                TextButton(
                    onClick = { viewModel.refreshLatency() },
                    enabled = !state.probing
                ) {
                    refreshButtonLabel(state)
                }
            }
        }

        // The error line is added above the list, not in place of it, so existing rows stay
        // visible under an error message.
        if (state.nodesError.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            ErrorText(state.nodesError)
        }

        // Both conditions are needed. While nodesLoading is true, an empty list still takes the
        // else branch, so the list area with only its footer shows instead of an early empty
        // message.
        if (state.nodes.isEmpty() && !state.nodesLoading) {
            Spacer(Modifier.height(24.dp))
            Text(
                text = stringResource(R.string.nodes_empty),
                color = textSecond, fontSize = 14.sp
            )
        } else {
            Spacer(Modifier.height(CARD_GAP))
            LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps each row's Compose state tied to its node when the list is
                // reordered. Ids must be unique within state.nodes, because LazyColumn throws on
                // duplicate keys.
                items(state.nodes, key = { it.id }) { node ->
                    nodeListItem(node, state, viewModel)
                }
                // The footer is a trailing list item, so it scrolls with the rows and always
                // follows the last one.
                item { nodesListFooter() }
            }
        }
    }
}

/**
 * Draws one node card. Only node.selectable decides whether the card takes clicks and is drawn at
 * full opacity. An unavailable card is dimmed to 40% and shows a short reason label where the
 * latency would be.
 */
@Composable
private fun NodeRow(
    node: Node,
    selected: Boolean,
    latencyMs: Long?,
    onClick: () -> Unit
) {
    val available = node.selectable
    val reason = node.reason.trim()
    // When an unavailable node has an empty unavailableKey, the label falls back to the key
    // "unavailable". For an available node, a null latencyMs is passed to latencyText unchanged.
    val latencyLabel = if (available) latencyText(latencyMs)
    else reasonShortLabel(node.unavailableKey.ifEmpty { "unavailable" })
    val latencyColor = when {
        !available -> textSecond
        else -> latencyTint(latencyMs)
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (available) 1f else 0.4f)
            .clickable(enabled = available, onClick = onClick),
        shape = RoundedCornerShape(CARD_RADIUS),
        colors = CardDefaults.cardColors(containerColor = cardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
        border = BorderStroke(CARD_BORDER_WIDTH, cardBorder)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot follows node.online, which is separate from selectable, so an online node
            // can still be shown disabled.
            StatusDot(color = if (node.online) okGreen else dotOff)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = node.name.ifBlank { "-" },
                        color = textBody,
                        fontSize = 16.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // When selected, the name turns semibold and a short green tag is added after
                    // it.
                    if (selected) {
                        Spacer(Modifier.width(8.dp))
                        Text("已选", color = okGreen, fontSize = 11.sp)
                    }
                }
                // Because reason was trimmed above, a whitespace-only reason adds no line. Longer
                // text is cut at two lines with an ellipsis.
                if (reason.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = reason,
                        color = warnOrange,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(2.dp))
                Text(node.subtitle, color = textSecond, fontSize = 13.sp)
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = latencyLabel,
                color = latencyColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

@Composable
fun ThinDivider() {
    HorizontalDivider(thickness = 1.dp, color = divider)
}

/**
 * The label text and colour both follow state.probing, matching the enabled flag on the button in
 * NodesScreen.
 */
@Composable
fun refreshButtonLabel(state: UiState) {
    Text(
        stringResource(if (state.probing) R.string.nodes_probe_running else R.string.nodes_probe_idle),
        color = if (state.probing) textSecond else okGreen,
    )
}

@Composable
fun nodeListItem(node: Node, state: UiState, viewModel: MainViewModel) {
    // Selection compares ids, not node objects, so the highlight holds when the list is refreshed
    // with new instances. Latency is looked up by id and is null when the map has no entry for
    // that node.
    NodeRow(
        node = node,
        selected = node.id == state.selectedNodeId,
        latencyMs = state.latency[node.id],
        onClick = { viewModel.selectNode(node) },
    )
}

@Composable
fun nodesListFooter() {
    Text(
        stringResource(R.string.nodes_synced),
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        color = textSecond,
        fontSize = 12.sp,
    )
}
