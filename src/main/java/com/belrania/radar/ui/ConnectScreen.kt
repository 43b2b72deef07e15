/*
 * Renders the connect page of a tunnel client in Jetpack Compose from a `UiState` snapshot.
 * `ConnectScreen` derives the elapsed connection time, a top notice and the selected node's
 * latency, then passes plain flags to the private `StatusCard`, which picks a title, a subtitle
 * and exactly one action button. User actions do not change state here; they leave through the
 * `onConnect`, `onDisconnect`, `onGoNodes` and `onNeedLogin` callbacks, so the page changes only
 * when the caller supplies a new `UiState`. While connected, a one-second ticker keeps the elapsed
 * time live. `BusyHint` is a separate small spinner that shows only when asked to.
 */
package com.belrania.radar.ui

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belrania.radar.MainViewModel
import com.belrania.radar.R
import com.belrania.radar.UiState
import com.belrania.radar.core.TunnelService
import com.belrania.radar.data.TunnelState
import com.belrania.radar.ui.theme.*
import kotlinx.coroutines.delay

@Composable
fun ConnectScreen(
    state: UiState,
    viewModel: MainViewModel,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onGoNodes: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    val tunnel = state.tunnel
    val connected = state.connected
    val loggedIn = state.loggedIn

    // Tick every second for live elapsed time while connected.
    var tick by remember { mutableLongStateOf(0L) }
    // The effect is keyed on `connected`, so it restarts whenever that flag flips. When
    // `connected` becomes false, the running loop is cancelled and the new coroutine skips the
    // loop, which stops the ticking. Each write to `tick` is a state change that schedules a
    // recomposition.
    LaunchedEffect(connected) {
        while (connected) {
            tick = SystemClock.elapsedRealtime()
            delay(1000L)
        }
    }
    // Reading `tick` here subscribes this composition to it. Each ticker write then recomputes
    // `elapsed` below; without this read the shown time would stay frozen between other state
    // changes.
    @Suppress("UNUSED_EXPRESSION") tick
    // The subtraction only makes sense if `startedAtMillis` comes from the same `elapsedRealtime`
    // clock. For example, a start at 10000 and a current reading of 75000 pass 65000 ms to
    // `formatDuration`. A value of 0 or less means no start time, so `elapsed` stays empty and
    // `StatusCard` falls back to its just-connected text; `coerceAtLeast` keeps a start time later
    // than the clock from giving a negative duration.
    val elapsed = if (connected && tunnel.startedAtMillis > 0L) {
        TunnelService.formatDuration(
            (SystemClock.elapsedRealtime() - tunnel.startedAtMillis).coerceAtLeast(0L),
        )
    } else ""

    val node = state.selectedNode
    // `latency` is null when no node is selected or when the map has no entry for the node's id.
    val latency = node?.let { state.latency[it.id] }

    // Precedence: a notice supplied in state always wins. Otherwise a warning appears only when
    // loading has finished, nodes exist, and yet no node resolved as selected. An empty string
    // means no notice at all.
    val topNotice = when {
        state.nodeNotice.isNotEmpty() -> state.nodeNotice
        !state.nodesLoading && state.nodes.isNotEmpty() && node == null ->
            stringResource(R.string.connect_no_usable_node)
        else -> ""
    }

    // Top-aligned scrollable column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = PAGE_PADDING),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenTitle(stringResource(R.string.connect_title))

        // The gap sits inside the condition, so a hidden notice leaves no extra space above the
        // card.
        if (topNotice.isNotEmpty()) {
            Spacer(Modifier.height(CARD_GAP))
            NoticeStrip(topNotice, warnOrange)
        }

        // `connectEnabled` only matters in the card's connect branch, which is reached when
        // neither connected nor reconnecting. There it depends on `selectedNodeId` being
        // non-empty, not on whether `selectedNode` resolved to a node.
        Spacer(Modifier.height(CARD_GAP))

        // --- big status card + single toggle ---
        StatusCard(
            loggedIn = loggedIn,
            connected = connected,
            connecting = state.busy,
            reconnecting = tunnel.state == TunnelState.RECONNECTING,
            detail = tunnel.detail,
            elapsed = elapsed,
            onConnect = onConnect,
            onDisconnect = onDisconnect,
            onNeedLogin = onNeedLogin,
            connectEnabled = connected || state.selectedNodeId.isNotEmpty(),
        )

        val error = state.connectError
        // The error line appears only for a non-empty `connectError`; `weight(1f)` lets long
        // messages wrap within the row's width.
        if (error.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = error,
                    modifier = Modifier.weight(1f),
                    color = badRed,
                    fontSize = 13.sp,
                )
            }
        }

        Spacer(Modifier.height(CARD_GAP))

        // --- current node tile: tap to jump to the node list ---
        SettingsCard {
            // The subtitle joins the node name and latency text with a middle dot. The colour is
            // neutral with no node; otherwise `latencyTint` picks it from the same possibly-null
            // latency value.
            SettingsRow(
                title = stringResource(R.string.connect_current_node),
                subtitle = node?.let { "${it.name} · ${latencyText(latency)}" }
                    ?: stringResource(R.string.connect_no_node),
                valueColor = if (node == null) textSecond else latencyTint(latency),
                showDivider = false,
                chevron = true,
                onClick = onGoNodes,
            )
        }

        Spacer(Modifier.height(CARD_GAP))
    }
}

/**
 * Turns the tunnel flags into one card. The title, subtitle and button are each chosen by their
 * own ordered checks, so the three do not always describe the same case.
 */
@Composable
private fun StatusCard(
    loggedIn: Boolean,
    connected: Boolean,
    connecting: Boolean,
    reconnecting: Boolean,
    detail: String,
    elapsed: String,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onNeedLogin: () -> Unit,
    connectEnabled: Boolean,
) {
    // Subtle tinted card background per state.
    val bg = if (connected) connectedCard else idleCard
    val titleColor = if (connected) okGreen else idleText

    // Not being logged in overrides every other state, even `connected`. `reconnecting` is checked
    // before `connecting`, so a busy reconnect shows the reconnecting title.
    val title = when {
        !loggedIn -> stringResource(R.string.state_not_login)
        connected -> stringResource(R.string.state_connected)
        reconnecting -> stringResource(R.string.state_reconnecting)
        connecting -> stringResource(R.string.state_connecting)
        else -> stringResource(R.string.state_idle)
    }
    // There is no reconnecting branch here. A reconnect with `busy` set shows `detail` if it is
    // non-blank, and one without `busy` falls through to the tap-to-start hint.
    val subtitle = when {
        !loggedIn -> stringResource(R.string.connect_not_login_hint)
        connected && elapsed.isNotEmpty() -> "${stringResource(R.string.connect_elapsed)} $elapsed"
        connected -> stringResource(R.string.connect_just_now)
        connecting && detail.isNotBlank() -> detail
        connecting -> stringResource(R.string.state_connecting)
        else -> stringResource(R.string.connect_tap_to_start)
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CARD_RADIUS),
        colors = CardDefaults.cardColors(containerColor = bg),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.5.dp),
        border = BorderStroke(CARD_BORDER_WIDTH, cardBorder),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(CARD_PADDING)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = titleColor,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = subtitle,
                        color = textSecond,
                        fontSize = 13.sp,
                    )
                }
                // The badge is active only for a full connection, not while reconnecting.
                CircleBadge(active = connected)
            }

            Spacer(Modifier.height(16.dp))

            // Exactly one toggle button: connect XOR disconnect.
            if (connected || reconnecting) {
                // This branch is tested before the login check. So a reconnecting or connected
                // state always offers disconnect, even when the title reads not-logged-in, and a
                // reconnect can be stopped from here.
                OutlinedButton(
                    onClick = onDisconnect,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = cardBg,
                        contentColor = badRed,
                    ),
                    border = BorderStroke(1.5.dp, badRed),
                ) {
                    Text(
                        stringResource(R.string.btn_disconnect),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else if (!loggedIn) {
                // No `enabled` argument is passed, so the login button can always be pressed and
                // just calls `onNeedLogin`.
                Button(
                    onClick = onNeedLogin,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = okGreen,
                        contentColor = onAccent,
                        disabledContainerColor = okGreenDisabled,
                        disabledContentColor = onAccent,
                    ),
                ) {
                    Text(
                        stringResource(R.string.btn_need_login),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                // The button is disabled during a connect attempt, so repeated taps cannot call
                // `onConnect` again, and it is also disabled when no node id is selected.
                val btnEnabled = connectEnabled && !connecting
                Button(
                    onClick = onConnect,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = btnEnabled,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = okGreen,
                        contentColor = onAccent,
                        disabledContainerColor = okGreenDisabled,
                        disabledContentColor = onAccent,
                    ),
                ) {
                    Text(
                        stringResource(R.string.btn_connect),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
fun BusyHint(visible: Boolean) {
    // An early return emits nothing, so a hidden hint takes no layout space.
    if (!visible) return
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(20.dp)
                .alpha(0.9f),
            color = okGreen,
            strokeWidth = 2.dp,
        )
    }
}
