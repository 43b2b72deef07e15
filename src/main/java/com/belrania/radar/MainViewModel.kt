/*
 * A screen-level ViewModel that keeps one UiState flow, replaced whole by copy() on each change,
 * and a separate TunnelStatus flow for the direct tunnel. On start it restores saved login and
 * node choice, fetches nodes, loads the account if a token exists, runs a silent update check, and
 * then mirrors both TunnelService state flows. Node directories arrive from fetches and from
 * NetworkMonitor pushes, and both pass through applyDirectory. Connecting goes through
 * requestConnect, which runs a local check and then an online account check before calling the
 * caller's onAllowed. onConnectRequested then waits for VPN consent with a timeout.
 */
package com.belrania.radar

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belrania.radar.core.BuildInfo
import com.belrania.radar.core.ConnectLog
import com.belrania.radar.core.TunnelService
import com.belrania.radar.core.Updater
import com.belrania.radar.data.AccountInfo
import com.belrania.radar.data.Config
import com.belrania.radar.data.Api
import com.belrania.radar.data.ApiException
import com.belrania.radar.data.NetworkMonitor
import com.belrania.radar.data.Node
import com.belrania.radar.data.NodeDirectory
import com.belrania.radar.data.SettingsStore
import com.belrania.radar.data.TunnelState
import com.belrania.radar.data.TunnelStatus
import com.belrania.radar.ui.reasonLabelRes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面 ViewModel：节点列表与测速、账号登录 / 续费、连接前的账号校验、检查更新，
 * 以及把 [TunnelService] 推来的隧道状态转给界面。
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = SettingsStore(app)
    internal val api = Api()

    /**
     * Pushed directories go through the same applyDirectory path as fetched ones, and the second
     * callback asks for a full refetch, so both share the nodesLoading guard.
     */
    private val monitor = NetworkMonitor(
        api,
        { directory -> applyDirectory(directory) },
        { refreshNodes() },
    )

    /**
     * Internal rather than private, so other code in the module can reach it. Every writer
     * replaces the whole value with a copy, so one update never leaves fields half changed.
     */
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    internal val _directState = MutableStateFlow(TunnelStatus())
    val directState: StateFlow<TunnelStatus> = _directState.asStateFlow()

    init {
        viewModelScope.launch {
            // The saved values are read one after another inside the coroutine and written
            // together in one copy, so the UI never sees a partly restored login.
            val username = store.username()
            val password = store.password()
            val token = store.token()
            val nodeId = store.nodeId()
            _state.value = _state.value.copy(
                username = username,
                password = password,
                token = token,
                selectedNodeId = nodeId,
            )
            // Runs after selectedNodeId is restored, so applyDirectory can keep the saved node if
            // it is still selectable.
            refreshNodes()
            if (token.isNotEmpty()) loadAccount()

            // 启动时静默检查更新。
            checkUpdate(silent = true)
        }
        viewModelScope.launch {
            // Each collector is handed this ViewModel, and tunnel state reaches the UI only
            // through these collectors.
            TunnelService.state.collect(StatusStateCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            TunnelService.directState.collect(DirectStatusCollector(this@MainViewModel))
        }
    }

    val versionName: String get() = BuildInfo.versionName
    val versionCode: Int get() = BuildInfo.versionCode

    val baseUrl: String get() = Config.BASE

    /** 主界面回到前台：打开节点推送，立刻刷新节点与账号信息。 */
    fun onForeground() {
        // The push stream runs only while the screen is in the foreground. onBackground turns it
        // off again.
        monitor.setStreamActive(true)
        refreshNodes()
        if (_state.value.token.isNotEmpty()) loadAccount()
    }

    /** 主界面退到后台：关闭节点推送。 */
    fun onBackground() {
        monitor.setStreamActive(false)
    }

    // ── 节点列表与延迟测速 ─────────────────────────────────────

    /** 刷新节点列表；已在加载中时忽略。 */
    fun refreshNodes() {
        // nodesLoading is cleared only by applyDirectory or by the catch below. A second call made
        // before either has run is dropped.
        if (_state.value.nodesLoading) return
        _state.value = _state.value.copy(nodesLoading = true)
        viewModelScope.launch {
            try {
                applyDirectory(monitor.nodes.fetch())
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    nodesLoading = false,
                    nodesError = "节点列表拉取失败：${e.message ?: e.javaClass.simpleName}",
                )
            }
        }
    }

    /** 把拉到的节点目录落到 UI 状态；原选中节点不可用时改选最优节点并提示。 */
    private fun applyDirectory(directory: NodeDirectory) {
        // An empty directory keeps the previous list and selection and only ends loading, with no
        // error.
        if (directory.nodes.isEmpty()) {
            _state.value = _state.value.copy(nodesLoading = false)
            return
        }
        val s = _state.value

        val selected = s.selectedNodeId
        // The saved node is kept only if it is present and selectable. Otherwise the best
        // selectable node is chosen, or none if there is none.
        val chosen = directory.nodes.firstOrNull { it.id == selected && it.selectable }
            ?: bestNode(directory.nodes, s.latency)
        val selId = chosen?.id ?: ""
        // A notice is built only when a previous selection existed and was replaced. For example,
        // if saved node "a" is listed but not selectable and "b" is chosen, the notice names "a",
        // or its id if the name is blank, plus its reason label. If "a" has vanished from the
        // list, lostNode is null and the old notice stays.
        val lostNode = if (selected.isNotEmpty() && chosen?.id != selected) {
            directory.nodes.firstOrNull { it.id == selected }
        } else null
        val nodeNotice = if (lostNode != null) {
            val name = lostNode.name.ifBlank { lostNode.id }
            getString(R.string.connect_node_lost, name, getString(reasonLabelRes(lostNode.unavailableKey)))
        } else s.nodeNotice

        // An unchanged directory emits no new list. Only the sync time is refreshed, and only if a
        // load was pending or the last sync is more than 10 s old. For example, an identical push
        // 4 s after the last sync changes nothing, while one 12 s after updates nodesSyncedAt.
        if (directory.nodes == s.nodes && selId == selected && nodeNotice == s.nodeNotice) {
            if (s.nodesLoading || System.currentTimeMillis() - s.nodesSyncedAt > 10_000L) {
                _state.value = s.copy(
                    nodesLoading = false,
                    nodesError = "",
                    nodesSyncedAt = System.currentTimeMillis(),
                )
            }
            return
        }

        // The choice is persisted only when it moved to another real node. When chosen is null,
        // selId is "" but storage is left as it is.
        if (chosen != null && chosen.id != selected) {
            persistNode(chosen.id)
        }
        _state.value = s.copy(nodes = directory.nodes, selectedNodeId = selId,
            nodesLoading = false, nodesError = "", nodesSyncedAt = System.currentTimeMillis(),
            nodeNotice = nodeNotice)
    }

    /** 用户手动选择节点；不可选的节点直接忽略。 */
    fun selectNode(node: Node) {
        // A node that is not selectable leaves both the selection and the notice untouched.
        if (!node.selectable) return
        persistNode(node.id)
        _state.value = _state.value.copy(nodeNotice = "")
    }

    private fun persistNode(id: String) {
        _state.value = _state.value.copy(selectedNodeId = id)
        // The state changes at once, while the store write runs later in its own coroutine.
        viewModelScope.launch { store.setNodeId(id) }
    }

    /** 手动「刷新时延」：并行测速所有可选节点，按结果重新排序列表。 */
    fun refreshLatency() {
        // Only one probe round runs at a time, and only selectable nodes are probed.
        if (_state.value.probing) return
        val probeable = _state.value.nodes.filter { it.selectable }
        if (probeable.isEmpty()) {
            _state.value = _state.value.copy(nodesError = "当前没有可用节点可测速")
            return
        }
        _state.value = _state.value.copy(probing = true, nodesError = "")
        viewModelScope.launch {
            val probed = refreshLatencyResults(probeable, this@MainViewModel).toMap()
            // Failed probes (-1) sort after every working node.
            val bySpeed = RefreshSortOrderComparator(LatencyThenComparator(SelectableComparator(), probed))
                .thenBy { it.name }
            // Sorts the list as it stands when probing ends, so nodes applied during the probe are
            // reordered too. The stored latency map is what bestNode uses on later directory
            // updates.
            val reordered = _state.value.nodes.sortedWith(bySpeed)
            _state.value = _state.value.copy(nodes = reordered, latency = probed, probing = false)
        }
    }

    /**
     * Returns null only when no node is selectable. Otherwise the latency comparators pick the
     * winner and name breaks ties.
     */
    private fun bestNode(nodes: List<Node>, latency: Map<String, Long>): Node? {
        val candidates = nodes.filter { it.selectable }
        if (candidates.isEmpty()) return null
        return candidates.minWithOrNull(
            BestNodeSortOrderComparator(BestNodePrimaryComparator(BestNodeLatencyComparator(latency))).thenBy { it.name },
        )
    }

    // ── 账号登录与附带功能 ────────────────────────────────────

    fun onUsernameChange(value: String) { _state.value = _state.value.copy(username = value) }
    fun onPasswordChange(value: String) { _state.value = _state.value.copy(password = value) }

    /**
     * Blank fields give an error even while a login is running. The in-flight guard is checked
     * only after that.
     */
    fun login() {
        val s = _state.value
        if (s.username.isBlank() || s.password.isBlank()) {
            _state.value = s.copy(accountError = "请输入账号和密码")
            return
        }
        if (s.accountLoading) return
        _state.value = s.copy(accountLoading = true, accountError = "", notice = "")
        viewModelScope.launch {
            // Receives the snapshot taken before loading was set. Nodes are refetched only if the
            // login left accountError empty.
            performLogin(s)
            if (_state.value.accountError.isEmpty()) refreshNodes()
        }
    }

    /**
     * Needs a stored token, and returns without effect while another account load or login is
     * running.
     */
    fun loadAccount() {
        val token = _state.value.token
        if (token.isEmpty()) {
            _state.value = _state.value.copy(accountError = "未登录")
            return
        }
        if (_state.value.accountLoading) return
        _state.value = _state.value.copy(accountLoading = true, accountError = "")
        viewModelScope.launch {
            try {
                val info = withContext(Dispatchers.IO) { fetchAccountForLoad(token) }
                _state.value = _state.value.copy(account = info, accountLoading = false, accountError = "")
                // A disabled or expired account is only logged here. Blocking happens in localGate
                // and verifyAccount when connecting.
                accountDenyReason(info)?.let { reason ->
                    ConnectLog.info(getApplication(), "账号校验：$reason enabled=${info.enabled} expire_at=${info.expireAt} remain_sec=${info.remainSec}")
                }
            } catch (e: ApiException) {
                // A 401 means the token is no longer valid, so the login is wiped instead of
                // showing an error.
                if (e.code == 401) clearExpiredLogin() else
                    _state.value = _state.value.copy(accountLoading = false, accountError = e.message ?: e.javaClass.simpleName)
            } catch (e: Exception) {
                _state.value = _state.value.copy(accountLoading = false, accountError = e.message ?: e.javaClass.simpleName)
            }
        }
    }

    // ── 连接/断开本地 VPN 隧道 ───────────────────────────────

    /**
     * 连接前的唯一入口：
     *
     * 1. 先同步过一遍本地门（登录态 + 缓存的 enabled/到期），不通过立即写 ERROR。
     * 2. 通过后把隧道态置 CONNECTING，并清掉上一次遗留的通知。
     * 3. 联网校验 /account：被拒绝则写 ERROR，绝不调 [onAllowed]；通过（或仅有软提示）才调 [onAllowed]。
     */
    fun requestConnect(onAllowed: () -> Unit) {
        // The local check runs before the in-flight guard, so a local denial is shown even while
        // an online check is pending.
        val hardDeny = localGate()
        if (hardDeny != null) { denyConnection(hardDeny); return }
        // 校验进行中时忽略重复点击。
        if (_state.value.gateChecking) return
        _state.value = _state.value.copy(
            tunnel = _state.value.tunnel.copy(state = TunnelState.CONNECTING, detail = getString(R.string.gate_checking)),
            notice = "", nodeNotice = "",
            gateChecking = true,
        )
        viewModelScope.launch {
            val gate = verifyAccount(_state.value.token)
            // Cleared before the decision, so every path below leaves gateChecking false.
            _state.value = _state.value.copy(gateChecking = false)
            // The token is read again because a 401 during the check, or a logout, empties it
            // while the check runs.
            if (_state.value.token.isEmpty() || gate.deny != null) {
                denyConnection(gate.deny ?: getString(R.string.gate_need_login))
                return@launch
            }
            if (gate.soft.isNotEmpty()) {
                _state.value = _state.value.copy(notice = gate.soft)
            }
            onAllowed()
        }
    }

    /** 本地硬门（不联网）：未登录，或缓存的账号已停用 / 到期时返回拒绝原因。 */
    private fun localGate(): String? {
        val s = _state.value
        // All three are needed. A token without a stored username or password still counts as
        // logged out.
        if (s.token.isEmpty() || s.username.isBlank() || s.password.isBlank()) {
            return getString(R.string.gate_need_login)
        }
        // With no cached account the local check passes and the online check decides.
        val account = s.account ?: return null
        return accountDenyReason(account)
    }

    /**
     * 联网校验账号：
     *   - 账号已停用 / 已到期，或服务端回 401 → 硬否决
     *   - 其他 HTTP 错误或网络异常 → 不阻断连接，仅软提示
     */
    private suspend fun verifyAccount(token: String): AccountGate {
        try {
            // A successful fetch replaces the cached account, so the next localGate uses the fresh
            // enabled and expiry values.
            val info = withContext(Dispatchers.IO) { fetchAccount(this@MainViewModel, token) }
            _state.value = _state.value.copy(account = info, accountError = "")
            val deny = accountDenyReason(info)
            if (deny != null) {
                ConnectLog.fail(getApplication(), "账号校验拒绝：$deny（enabled=${info.enabled} expire_at=${info.expireAt} remain_sec=${info.remainSec}）")
                return AccountGate(deny = deny)
            }
            ConnectLog.step(getApplication(), "账号校验通过：账号=${info.user.ifBlank { "未知" }} enabled=${info.enabled} expire_at=${info.expireAt} remain_sec=${info.remainSec}")
            return AccountGate(deny = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Only 401 is a hard deny. It also clears the login, which makes requestConnect's
            // token check fail as well.
            if (e.code == 401) {
                val reason = getString(R.string.gate_login_expired)
                clearExpiredLogin()
                return AccountGate(deny = reason)
            }
            // 其他 HTTP 错误不据此拒绝连接，只给软提示。
            ConnectLog.info(getApplication(), "账号校验拿到 HTTP ${e.code}（${e.message}），不据此拒绝连接，按本地缓存继续")
            return AccountGate(deny = null, soft = getString(R.string.gate_network_soft))
        } catch (e: Throwable) {
            // 断网等网络失败同样只软提示。
            ConnectLog.info(getApplication(), "账号校验网络失败：${e.javaClass.simpleName}: ${e.message}，不据此拒绝连接，按本地缓存继续")
            return AccountGate(deny = null, soft = getString(R.string.gate_network_soft))
        }
    }

    /** 拒绝连接的原因（非空即拒绝）：enabled=false，或设了到期时间且 remain_sec<0（已到期）。 */
    private fun accountDenyReason(info: AccountInfo): String? = when {
        !info.enabled -> getString(R.string.gate_account_disabled)
        // expireAt of 0 means no expiry is set. With expireAt > 0 and remainSec -5 the account is
        // denied as expired, while expireAt 0 with remainSec -5 passes.
        info.expireAt > 0 && info.remainSec < 0 -> getString(R.string.gate_account_expired)
        else -> null
    }

    /** 令牌失效（/account 回 401）：清掉本地令牌与账号口令，回到未登录。 */
    private fun clearExpiredLogin() {
        val reason = getString(R.string.gate_login_expired)
        ConnectLog.fail(getApplication(), "账号校验 401：$reason（已清掉本地令牌与账号口令）")
        // Username and password stay in memory for the form, but the empty token alone makes
        // localGate deny.
        _state.value = _state.value.copy(token = "", account = null, accountLoading = false,
            accountError = reason, notice = reason)
        viewModelScope.launch { store.clearCredentials() }
    }

    /** 在 UI 上呈现「本次不连接」：置 ERROR + 通知条。 */
    private fun denyConnection(reason: String) {
        ConnectLog.fail(getApplication(), "登录门禁拒绝连接：$reason（未启动隧道、未弹 VPN 授权弹窗）")
        // Also clears gateChecking, so a local denial cannot leave the check flag stuck.
        _state.value = _state.value.copy(
            tunnel = _state.value.tunnel.copy(state = TunnelState.ERROR, detail = reason, lastError = reason),
            notice = reason,
            gateChecking = false,
        )
    }

    /** 在通知条提示一次必须登录。 */
    fun requireLogin() {
        _state.value = _state.value.copy(notice = getString(R.string.gate_need_login))
    }

    /**
     * Missing login or an empty card reports onDone(false). A repeat submit while one is running
     * returns without calling onDone at all.
     */
    fun redeem(card: String, onDone: (Boolean) -> Unit = {}) {
        val token = _state.value.token
        if (token.isEmpty()) {
            _state.value = _state.value.copy(redeemError = "请先登录后再续费")
            onDone(false)
            return
        }
        if (card.isBlank()) {
            _state.value = _state.value.copy(redeemError = "请填写卡密")
            onDone(false)
            return
        }
        if (_state.value.redeeming) return // 防重复提交（连点）
        _state.value = _state.value.copy(notice = "", redeemError = "", redeeming = true)
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { redeemCard(token, card) }
                val cur = _state.value.account
                // Fields the server returns replace the cached ones and null fields keep the old
                // values. With no cached account the result stays null.
                val updated = if (cur != null) cur.copy(
                    expireAt = r.expireAt ?: cur.expireAt,
                    remainSec = r.remainSec ?: cur.remainSec,
                ) else null
                _state.value = _state.value.copy(
                    notice = r.message.ifBlank { "续费成功" },
                    account = updated, redeemError = "", redeeming = false,
                )
                // onDone(true) fires before the follow-up loadAccount, so the caller does not wait
                // for the refetch.
                onDone(true)
                // 结果没带齐到期信息时，重新拉一次账号信息。
                if (r.expireAt == null || r.remainSec == null) loadAccount()
            } catch (e: Exception) {
                _state.value = _state.value.copy(redeemError = e.message ?: e.javaClass.simpleName, redeeming = false)
                onDone(false)
            }
        }
    }

    /** 退出登录：隧道未断开时先断开，再清掉令牌与账号口令。 */
    fun logout() {
        val tunnelState = _state.value.tunnel.state
        // Stopping is only requested here. The tunnel is shown as idle right away and the real
        // state arrives later through TunnelService.state.
        if (tunnelState != TunnelState.IDLE) {
            ConnectLog.step(getApplication(), "退出登录：当前隧道状态=${tunnelState}，先断开隧道，再清 token 与账号口令")
            disconnectTunnel()
        } else {
            ConnectLog.step(getApplication(), "退出登录：隧道本来就是断的，直接清 token 与账号口令")
        }
        // Clears the token but keeps the typed username and password. The store still clears the
        // saved credentials.
        _state.value = _state.value.copy(tunnel = TunnelStatus(), notice = "已退出登录", token = "",
            account = null, accountError = "", redeemError = "", gateChecking = false)
        viewModelScope.launch { store.clearCredentials() }
    }

    fun remainText(account: AccountInfo): String = account.remainText

    // ── 检查更新 ───────────────────────────────────────────

    /** 检查更新；[silent] 时只在有新版本时提示，其余结果与失败都不打扰。 */
    fun checkUpdate(silent: Boolean = false) {
        viewModelScope.launch {
            try {
                when (val result = Updater.check(versionCode)) {
                    is Updater.CheckResult.Available -> {
                        // An available update is always stored, even when silent. Only the other
                        // outcomes stay quiet when silent.
                        _state.value = _state.value.copy(updateAvailable = result.info)
                    }

                    is Updater.CheckResult.UpToDate -> {
                        if (!silent) _state.value = _state.value.copy(
                            notice = getString(R.string.update_latest),
                        )
                    }

                    is Updater.CheckResult.NoPackage -> {
                        if (!silent) _state.value = _state.value.copy(
                            notice = getString(R.string.update_no_package),
                        )
                    }

                    is Updater.CheckResult.Failed -> {
                        if (!silent) {
                            _state.value = _state.value.copy(
                                notice = "检查更新失败：${result.message}",
                            )
                        }
                    }
                }
            } catch (t: Throwable) {
                if (!silent) _state.value = _state.value.copy(
                    notice = "检查更新失败：${t.message ?: t.javaClass.simpleName}",
                )
            }
        }
    }

    fun dismissUpdate() { _state.value = _state.value.copy(updateAvailable = null) }

    /** 下载更新包并拉起系统安装。 */
    fun downloadAndInstall() {
        // Needs a stored update offer, and ignores taps while a download is running. The current
        // token is sent with the download.
        val info = _state.value.updateAvailable ?: return
        if (_state.value.updating) return
        _state.value = _state.value.copy(notice = getString(R.string.update_downloading), updating = true)
        viewModelScope.launch {
            val result = Updater.download(getApplication(), info, _state.value.token)
            if (result.isSuccess) {
                val file = result.getOrThrow()
                // A failed install launch is reported with the unknown-source message, and the
                // update offer is cleared either way.
                val launched = Updater.install(getApplication(), file)
                _state.value = _state.value.copy(
                    updating = false, updateAvailable = null,
                    notice = if (launched.isSuccess) getString(R.string.update_installing)
                    else getString(R.string.update_unknown_source),
                )
            } else {
                val msg = result.exceptionOrNull()?.message ?: getString(R.string.update_failed)
                _state.value = _state.value.copy(updating = false, notice = msg)
            }
        }
    }

    /**
     * 点击连接后立即呈现「等待系统 VPN 授权」，并清掉上一次遗留的通知；
     * 90 秒后仍停在这一步则按授权失败处理。
     */
    fun onConnectRequested() {
        _state.value = _state.value.copy(
            tunnel = _state.value.tunnel.copy(state = TunnelState.CONNECTING, detail = Config.WAIT_CONSENT_DETAIL),
            notice = "", nodeNotice = "",
        )

        // The timer fires only if both state and detail still show the consent wait. Any progress
        // detail from the service, or another state, stops it.
        viewModelScope.launch {
            delay(Config.CONSENT_WAIT_TIMEOUT_MS)
            val current = _state.value.tunnel
            if (
                current.state == TunnelState.CONNECTING &&
                current.detail == Config.WAIT_CONSENT_DETAIL
            ) {
                onVpnConsentDenied("等待 VPN 授权超时（90 秒），请再点一次「开启加速」")
            }
        }
    }

    /** 系统 VPN 授权被拒 / 未完成：把隧道态翻为 ERROR 并带上错误提示。 */
    fun onVpnConsentDenied(message: String = "没有 VPN 权限，请在弹窗里点『确定』") {
        // The first error is kept, so a timeout cannot replace a more specific failure already
        // shown.
        val cur = _state.value.tunnel
        // 已落到 ERROR 的别再覆盖。
        if (cur.state == TunnelState.ERROR) return
        _state.value = _state.value.copy(
            tunnel = cur.copy(state = TunnelState.ERROR, detail = message, lastError = message),
        )
    }

    /** 停止隧道服务；真实状态由 [TunnelService.state] 推回。 */
    fun disconnectTunnel() {
        TunnelService.stop(getApplication())
    }

    fun consumeNotice() { _state.value = _state.value.copy(notice = "") }

    /**
     * Loads strings through the Application, so no Activity context is needed. formatArgs fill the
     * resource placeholders.
     */
    private fun getString(resId: Int, vararg formatArgs: Any): String =
        getApplication<Application>().getString(resId, *formatArgs)

    override fun onCleared() {
        // Stops the node monitor before the scope is cleared.
        monitor.stop()
        super.onCleared()
    }
}
