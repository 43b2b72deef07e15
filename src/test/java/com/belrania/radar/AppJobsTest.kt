/*
 * Drives MainActivity through the ScreenTest helpers against Panel, one job per test: startup,
 * node loading and selection, latency probing, login and logout, account refresh, card redemption,
 * update checks, and the About screen's logs. Checks read the UI state and the settings store, and
 * use until wherever the work ends after a click has returned. Panel state and the node cache
 * carry over between tests, so a test that changes them resets Panel and waits out the cache
 * window.
 */
package com.belrania.radar

import android.content.ClipboardManager
import androidx.lifecycle.Lifecycle
import com.belrania.radar.core.ConnectLog
import com.belrania.radar.core.CrashLogger
import com.belrania.radar.data.Api
import com.belrania.radar.stubs.Panel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job, started from MainActivity's screens against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest : ScreenTest() {

    @Test
    fun appStartsWithThreeTabsAndTheCrashHandler() {
        launch()
        listOf(R.string.tab_home, R.string.tab_nodes, R.string.tab_mine).forEach { assertTrue(shows(s(it))) }
        // Matches on the class name, so the check passes for CrashLogger or any class nested in
        // it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.contains("CrashLogger"))
    }

    @Test
    fun nodesLoadTheBestIsPickedAndALostNodeIsNoticed() {
        launch()
        // The six nodes come from Panel's table. hk-1 is picked as best only later, so the
        // selection is awaited.
        assertEquals(6, state.nodes.size)
        until { state.selectedNodeId == "hk-1" }
        Panel.updateNode("hk-1", "maintenance", true) // pushed over the event stream
        // Taking hk-1 into maintenance moves the selection to jp-1 and shows the lost-node notice
        // with that reason's text.
        until { shows(s(R.string.connect_node_lost, "香港 1", s(R.string.nodes_reason_maintenance))) }
        assertEquals("jp-1", state.selectedNodeId)
        // The store is written after the state changes, so its value is polled.
        until { runBlocking { store.nodeId() } == "jp-1" }
    }

    @Test
    fun anEmptyNodeListStillEndsTheLoad() {
        launch()
        state.nodes.forEach { Panel.updateNode(it.id, "port", 0) } // the panel now lists no usable node
        Thread.sleep(2_100) // past the node cache's reuse window
        // Forces a new fetch. The only thing checked is that loading ends even with no usable
        // node.
        model.refreshNodes()
        until { !state.nodesLoading }
        Panel.reset()
        Thread.sleep(2_100) // the next test's fetch then sees the panel's table, not the cached empty one
    }

    @Test
    fun aTappedNodeIsSelected() {
        launch()
        click(s(R.string.tab_nodes))
        click("东京 1")
        assertEquals("jp-1", state.selectedNodeId)
        until { runBlocking { store.nodeId() } == "jp-1" } // the store writes after the tap returns
    }

    @Test
    fun latencyRefreshPutsFailedNodesLast() {
        launch()
        click(s(R.string.tab_nodes))
        click(s(R.string.nodes_probe_idle))
        until { state.latency.isNotEmpty() && !state.probing }
        // -1 marks a failed probe. Only the set of the first two is checked, because the order
        // among reachable nodes depends on the measured times.
        assertEquals(-1L, state.latency["sg-1"])
        assertTrue(state.latency.getValue("hk-1") >= 0)
        val order = state.nodes.map { it.id }
        assertEquals(setOf("hk-1", "jp-1"), order.take(2).toSet())
        assertEquals(listOf("sg-1", "us-1", "kr-1", "tw-1"), order.drop(2))
    }

    @Test
    fun loginStoresTokenAndCredentialsAndAWrongPasswordIsRefused() {
        launch()
        loginAs("alice", "pw1")
        assertEquals("alice", state.account!!.user)
        runBlocking {
            assertEquals(state.token, store.token())
            assertEquals("alice" to "pw1", store.username() to store.password())
        }
        click(s(R.string.mine_logout))
        loginAs("alice", "wrong")
        assertFalse(state.loggedIn)
        // The same 401 message that ApiErrorsTest expects from Api.
        assertEquals("账号密码错误 / 登录已过期（401）", state.accountError)
    }

    @Test
    fun accountLoadsAndA401ClearsTheLogin() {
        // Logs in directly through Api before launch, so the activity starts already signed in.
        val token = Api().login("bob", "pw")
        runBlocking { store.setCredentials("bob", "pw"); store.setToken(token) }
        launch()
        until { state.account != null }
        assertEquals("bob", state.account!!.user)
        Panel.reset() // the panel no longer knows the token
        // Going down to CREATED and back to RESUMED triggers the account reload, which now gets a
        // 401.
        moveTo(Lifecycle.State.CREATED)
        moveTo(Lifecycle.State.RESUMED)
        until { !state.loggedIn && runBlocking { store.token() }.isEmpty() }
        assertEquals(s(R.string.gate_login_expired), state.accountError)
        // The 401 clears the stored username as well as the token.
        runBlocking { assertEquals("", store.username()) }
    }

    @Test
    fun redeemRefusesBlankAndUnpaidCardsAndAPaidOneMovesTheExpiry() {
        launch()
        loginAs("dave", "pw")
        val expired = state.account!!.expireAt
        // A blank card is refused locally, before any dialog or request.
        model.redeem("   ")
        assertEquals("请填写卡密", state.redeemError)
        click(s(R.string.mine_renew))
        type(s(R.string.mine_renew_card), "UNPAID")
        clickInDialog("兑换续费")
        until { state.redeemError.isNotEmpty() && !state.redeeming }
        assertEquals("卡密无效或未付款", state.redeemError)
        Panel.markPaid("CARD-7", 24)
        // Typed with spaces around it, so the redeem succeeds only if the card is trimmed.
        // markPaid gave it 24 hours.
        type(s(R.string.mine_renew_card), "  CARD-7 ")
        clickInDialog("兑换续费")
        until { state.account!!.expireAt > expired }
        // The range allows for time passing between the redeem and this check.
        assertTrue(state.account!!.remainSec in 23 * 3600L..24 * 3600L)
        assertEquals("", state.redeemError)
    }

    @Test
    fun logoutClearsEverything() {
        launch()
        loginAs("erin", "pw")
        click(s(R.string.mine_logout))
        assertFalse(state.loggedIn)
        assertNull(state.account)
        assertTrue(shows(s(R.string.mine_not_login)))
        until { runBlocking { listOf(store.token(), store.username(), store.password()) } == listOf("", "", "") }
    }

    @Test
    fun checkUpdateAndARefusedDownload() {
        launch()
        click(s(R.string.tab_mine))
        click(s(R.string.mine_check_update))
        // With no package published, the check reports none. The next publish is reported as
        // already current.
        until { s(R.string.update_no_package) in notices }
        Panel.publish(4, "1.0.3", byteArrayOf(1, 2, 3))
        click(s(R.string.mine_check_update))
        until { s(R.string.update_latest) in notices }
        // served differs from the published bytes, so the download fails its sha256 check and the
        // file is deleted.
        Panel.publish(5, "1.0.4", byteArrayOf(1, 2, 3), served = byteArrayOf(9, 9, 9), notes = "修复若干问题")
        click(s(R.string.mine_check_update))
        until { shows(s(R.string.update_title)) }
        assertTrue(shows("修复若干问题"))
        clickInDialog(s(R.string.update_now))
        until { "更新包校验失败（sha256 不匹配）" in notices }
        assertFalse(java.io.File(app.cacheDir, "updates/radar-update.apk").exists())
    }

    @Test
    fun aboutCopiesAndClearsBothLogs() {
        // Written before launch, so the connect log already has a line when About opens.
        ConnectLog.step(app, "连接步骤甲")
        launch()
        click(s(R.string.tab_mine))
        click(s(R.string.mine_about))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        click(s(R.string.crash_copy))
        // The crash copy also carries the connect log under its own header.
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("===== connect.log =====\n"))
        assertTrue(shows(s(R.string.crash_copied)))
        click(s(R.string.crash_clear))
        assertEquals(0, CrashLogger.count(app))
        click(s(R.string.connectlog_copy))
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("连接步骤甲"))
        assertTrue(shows(s(R.string.connectlog_copied)))
        click(s(R.string.connectlog_clear))
        assertEquals("", ConnectLog.readAll(app))
        assertTrue(shows(s(R.string.connectlog_empty)))
    }

    @Test
    fun aCrashLandsInCrashLogAndShowsOnTheStrip() {
        // The thread's uncaught exception goes to the handler App installed, which writes it to
        // the crash log.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertTrue(CrashLogger.readAll(app).contains("exception: java.lang.IllegalStateException: boom"))
        launch()
        assertTrue(shows(s(R.string.crash_banner)))
        click(s(R.string.tab_mine))
        click(s(R.string.mine_about))
        // About reports the single crash entry.
        assertTrue(shows("已记录 1 次"))
    }
}
