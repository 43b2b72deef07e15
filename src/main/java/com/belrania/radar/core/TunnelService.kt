/*
 * Runs the VPN tunnel as a foreground service. onStartCommand launches one run() coroutine, which
 * repeats connect, watch and backoff until stopping is set or a failure ends it. connectSteps
 * reads the chosen node and the credentials, builds the TUN interface, renders the socks5 YAML and
 * passes the TUN file descriptor to NativeTunnel. Every status change goes through publish, which
 * writes both companion StateFlows and refreshes the notification. stopping and tun are volatile
 * because stopTunnel and onDestroy run on the main thread, while run() works on the IO dispatcher.
 */
package com.belrania.radar.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.belrania.radar.MainActivity
import com.belrania.radar.R
import com.belrania.radar.data.Config
import com.belrania.radar.data.NodesRepository
import com.belrania.radar.data.SettingsStore
import com.belrania.radar.data.TunnelState
import com.belrania.radar.data.TunnelStatus
import com.belrania.radar.data.humanBytes
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 本地 VPN 隧道服务：建 TUN、写 socks5 配置、起原生转发，并把状态推给界面与前台通知。
 *
 * 原生侧停止运行或偶发失败时，若开着自动重连，按 [Config.RECONNECT_DELAYS_MS] 退避重连，
 * 最多 [Config.RECONNECT_MAX_ATTEMPTS] 次；终态失败（[ConnectFailure.terminal]）不重试。
 */
class TunnelService : VpnService() {

    /**
     * The status flows live at process level, so they outlive any one service instance and keep
     * the last published value after it stops.
     */
    companion object {
        private const val ACTION_STOP = "com.belrania.radar.action.STOP_TUNNEL"
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 1
        private const val STATS_INTERVAL_MS = 1000L

        /**
         * Both flows are written only by publish, with the same status each time.
         */
        private val _state = MutableStateFlow(TunnelStatus())
        val state: StateFlow<TunnelStatus> = _state.asStateFlow()

        private val _directState = MutableStateFlow(TunnelStatus())
        val directState: StateFlow<TunnelStatus> = _directState.asStateFlow()

        /**
         * startForegroundService obliges the service to call startForeground soon after, and
         * onStartCommand does so before it launches any connection work.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TunnelService::class.java))
        }

        /**
         * Stopping goes through startService with ACTION_STOP rather than stopService, so the
         * running instance handles it in onStartCommand and tears down the native side and the TUN
         * itself.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, TunnelService::class.java).setAction(ACTION_STOP))
        }

        /** 连接时长：不足 1 小时为 mm:ss，否则 h:mm:ss。 */
        fun formatDuration(ms: Long): String {
            // Counts whole seconds and truncates the rest. For example, 3 725 000 ms gives total
            // 3725, h=1, m=2, s=5 and prints 1:02:05, while 65 000 ms prints 01:05.
            val total = ms / 1000
            val h = total / 3600; val m = total % 3600 / 60; val s = total % 60
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
            else String.format(Locale.US, "%02d:%02d", m, s)
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. The scope is cancelled only
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so SettingsStore is built on first use, after the service has been attached to its
     * Context.
     */
    private val store by lazy { SettingsStore(this) }
    /**
     * The current run() coroutine. A new one is launched only when this is null or has finished.
     */
    private var job: Job? = null
    /**
     * Set by stopTunnel and onDestroy, and cleared only when a new run() is launched. run and
     * connectSteps check it after each suspending step, so a stop in the middle of a connect never
     * ends in a CONNECTED status.
     */
    @Volatile private var stopping = false
    /**
     * Kept so the stop paths can close the descriptor from another thread. closeTun closes it and
     * sets it back to null.
     */
    @Volatile private var tun: TunSession? = null
    /**
     * A getter, so the system service is looked up on each use.
     */
    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request returns START_NOT_STICKY, so the system does not recreate the service
        // after it stops itself.
        if (intent?.action == ACTION_STOP) {
            stopTunnel("用户断开")
            return START_NOT_STICKY
        }
        // Creating a channel whose id already exists only updates its name and description, so
        // this can run on every start.
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW)
                .apply { description = getString(R.string.notif_channel_desc) },
        )
        // Runs on every start command, before the work is launched, so the foreground notification
        // is up in time.
        startForeground(NOTIFICATION_ID, notification(TunnelStatus(state = TunnelState.CONNECTING)))
        // A second start while a run is active only refreshes the notification. It neither resets
        // stopping nor starts a parallel connection.
        if (job?.isActive != true) {
            stopping = false
            job = scope.launch { run() }
        }
        // START_STICKY lets the system restart a killed service with a null intent, and that
        // intent reaches the launch branch above.
        return START_STICKY
    }

    override fun onRevoke() {
        stopTunnel("系统收回了 VPN 授权")
    }

    /**
     * stopping is set first, so a loop that is between checks still exits. scope.cancel then ends
     * run() and its delays.
     */
    override fun onDestroy() {
        stopping = true
        scope.cancel()
        closeTun()
        super.onDestroy()
    }

    /** 连接，并在连接断掉后按需重连，直到停止或失败。 */
    private suspend fun run() {
        // One connect-log session per run, not one per reconnect attempt.
        ConnectLog.beginSession(this, "启动隧道")
        // Counts consecutive reconnects. At 0, progress publishes CONNECTING. It goes back to 0
        // after each connection that reached CONNECTED.
        var attempt = 0
        while (!stopping) {
            val outcome = connect(attempt)
            // A stop during connect returns without logging a failure, leaving the idle status
            // that stopTunnel published.
            if (stopping) return
            // published means connectSteps reached CONNECTED. The session then stays in watch()
            // until the native side stops, and that end always counts as a retryable failure.
            val failure = if (outcome.published) {
                attempt = 0
                watch()
                if (stopping) return
                ConnectFailure("转发内核已停止运行", terminal = false)
            } else failureOf(outcome.error)
            ConnectLog.fail(this, failure.reason)
            closeTun()
            // Gives up on a terminal failure, when auto reconnect is off, or once attempt has
            // reached the maximum. For example, if the maximum were 3, attempt goes 0→1→2→3 over
            // three failures, and the fourth failure ends in ERROR.
            if (failure.terminal || !store.autoReconnect() || attempt >= Config.RECONNECT_MAX_ATTEMPTS) {
                publish(TunnelStatus(state = TunnelState.ERROR, detail = failure.reason, lastError = failure.reason))
                // ERROR stays in the status flows, while the notification that publish just posted
                // is removed along with the foreground state.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }
            attempt++
            publish(
                TunnelStatus(
                    state = TunnelState.RECONNECTING, reconnectAttempt = attempt,
                    detail = "重连中（第 $attempt 次）", lastError = failure.reason,
                ),
            )
            // The delay index is attempt−1, clamped to the last entry. With a three-entry table,
            // attempts 1, 2 and 3 use entries 0, 1 and 2, and attempt 5 reuses entry 2.
            delay(Config.RECONNECT_DELAYS_MS[minOf(attempt - 1, Config.RECONNECT_DELAYS_MS.size - 1)])
        }
    }

    private suspend fun connect(attempt: Int): ConnectOutcome = try {
        withTimeout(Config.CONNECT_TOTAL_TIMEOUT_MS) { connectSteps(attempt) }
        ConnectOutcome(published = true, error = null)
    } catch (e: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so it must be caught before the
        // rethrow branch. Otherwise a timeout, including the inner establish timeout, would cancel
        // run() instead of becoming a retryable failure.
        ConnectOutcome(published = false, error = e)
    } catch (e: CancellationException) {
        // Any other cancellation comes from the job being cancelled by stopTunnel or onDestroy,
        // and is passed on.
        throw e
    } catch (e: Throwable) {
        // Every other error, ConsentMissingException and ConnectAbortedException included, becomes
        // an outcome that failureOf classifies.
        ConnectOutcome(published = false, error = e)
    }

    private suspend fun connectSteps(attempt: Int) {
        progress(attempt, "读取所选节点与账号")
        // Settings are read afresh on every attempt, so a change of node or account takes effect
        // on the next reconnect.
        val nodeId = store.nodeId()
        val username = store.username()
        val password = store.password()
        // The node must be in the fetched directory. A missing id throws IllegalStateException,
        // which failureOf treats as terminal.
        val directory = NodesRepository.shared().fetch()
        val node = directory.nodes.firstOrNull { it.id == nodeId }
            ?: throw IllegalStateException("所选节点不在节点表中（$nodeId）")
        // A missing native library is terminal. It is checked before any TUN is created.
        if (!NativeTunnel.available) throw IllegalStateException("转发内核不可用：${NativeTunnel.loadError}")

        progress(attempt, "建立 VPN 隧道")
        // VpnService.Builder.establish returns null when VPN consent has not been granted. DNS
        // falls back from the stored setting to the directory's first non-blank server, then to
        // Config.DEFAULT_DNS.
        val session = withTimeout(Config.ESTABLISH_TIMEOUT_MS) {
            establish(store.dns().ifBlank { directory.dns.firstOrNull { it.isNotBlank() } ?: Config.DEFAULT_DNS })
        } ?: throw ConsentMissingException("系统没有给出 TUN 设备（VPN 未授权）")
        // Stored before the stop check, so a stop that arrives now can still close the descriptor.
        tun = session
        if (stopping) throw ConnectAbortedException("建立隧道时已停止")

        progress(attempt, "启动转发：${node.name}（${node.host}:${node.port}）")
        val yaml = Socks5Config.yaml(node.host, node.port, username, password, Config.TUN_MTU)
        // The native call gets the config file, the YAML text and the raw fd. The
        // ParcelFileDescriptor stays in tun and is closed only by closeTun.
        if (!NativeTunnel.startWithConfigFile(File(filesDir, "tunnel.yaml"), yaml, session.fd)) {
            throw IOException("转发内核启动失败")
        }
        if (stopping) throw ConnectAbortedException("启动转发时已停止")
        // startedAtMillis uses elapsedRealtime, so wall-clock changes do not affect the shown
        // duration.
        publish(
            TunnelStatus(
                state = TunnelState.CONNECTED, nodeId = node.id, nodeName = node.name,
                host = node.host, port = node.port, startedAtMillis = SystemClock.elapsedRealtime(),
            ),
        )
        ConnectLog.step(this, "已连接：${node.name}（${node.host}:${node.port}）")
    }

    /**
     * Routes all IPv4 and IPv6 traffic, but addAllowedApplication limits the VPN to
     * Config.GAME_PACKAGE. If that package is not installed, the call throws, and failureOf treats
     * it as terminal.
     */
    private fun establish(dns: String): TunSession? {
        val pfd = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(Config.TUN_MTU)
            .addAddress(Config.TUN_IPV4, 32)
            .addAddress(Config.TUN_IPV6, 128)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer(dns)
            .addAllowedApplication(Config.GAME_PACKAGE)
            .establish() ?: return null
        // The raw fd is valid only while pfd stays open.
        return TunSession(pfd, pfd.fd)
    }

    /** 连着时每秒读一次流量；原生侧停止运行即返回。 */
    private suspend fun watch() {
        // Each update copies the current status, so the node and start time carry over from
        // CONNECTED.
        while (!stopping && NativeTunnel.isRunning()) {
            val stats = NativeTunnel.stats()
            // Index 1 becomes txBytes and index 3 becomes rxBytes. A shorter array gives 0 for any
            // missing field.
            publish(_state.value.copy(txBytes = stats.getOrElse(1) { 0L }, rxBytes = stats.getOrElse(3) { 0L }))
            delay(STATS_INTERVAL_MS)
        }
    }

    /**
     * Consent and abort failures are terminal and keep their message. Timeouts and IOExceptions
     * are retried. Anything else, including the IllegalStateExceptions from connectSteps and a
     * null error, is terminal.
     */
    private fun failureOf(e: Throwable?): ConnectFailure = when (e) {
        is ConsentMissingException, is ConnectAbortedException -> ConnectFailure(e.message.orEmpty(), terminal = true)
        is TimeoutCancellationException -> ConnectFailure("连接超时", terminal = false)
        is IOException -> ConnectFailure("网络错误：${e.message ?: e.javaClass.simpleName}", terminal = false)
        else -> ConnectFailure(e?.message ?: e?.javaClass?.simpleName ?: "未知原因", terminal = true)
    }

    private fun progress(attempt: Int, detail: String) {
        ConnectLog.step(this, detail)
        // 重连中的尝试保持 RECONNECTING，不回落成 CONNECTING。
        if (attempt == 0) publish(TunnelStatus(state = TunnelState.CONNECTING, detail = detail))
    }

    /**
     * Runs on the main thread. It stops the native side and closes the TUN directly rather than
     * waiting for run() to unwind.
     */
    private fun stopTunnel(reason: String) {
        ConnectLog.step(this, "断开隧道：$reason")
        stopping = true
        job?.cancel()
        if (NativeTunnel.available) NativeTunnel.stop()
        closeTun()
        publish(TunnelStatus())
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * A failure on close is ignored. tun is cleared either way, so a second call does nothing.
     */
    private fun closeTun() {
        tun?.let { runCatching { it.pfd.close() } }
        tun = null
    }

    /**
     * IDLE posts no notification, so stopTunnel's idle status does not bring back the notification
     * that stopForeground removes. Notify failures are swallowed.
     */
    private fun publish(status: TunnelStatus) {
        _state.value = status
        _directState.value = status
        if (status.state != TunnelState.IDLE) {
            runCatching { notifications.notify(NOTIFICATION_ID, notification(status)) }
        }
    }

    /**
     * Rebuilt on every publish, including each one-second stats update. setOnlyAlertOnce keeps
     * those updates silent, and the two PendingIntents use different request codes.
     */
    private fun notification(status: TunnelStatus): Notification {
        val title = when (status.state) {
            TunnelState.CONNECTED -> R.string.notif_title_connected
            TunnelState.RECONNECTING -> R.string.notif_title_reconnect
            else -> R.string.notif_title_connecting
        }
        val text = if (status.state == TunnelState.CONNECTED) {
            "${status.nodeName}  ↑ ${humanBytes(status.txBytes)}  ↓ ${humanBytes(status.rxBytes)}"
        } else status.detail
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val stop = PendingIntent.getService(this, 1, Intent(this, TunnelService::class.java).setAction(ACTION_STOP), flags)
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(title))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.notif_action_disconnect), stop)
            .build()
    }
}
