package com.belrania.radar

import android.app.Notification
import android.app.NotificationManager
import com.belrania.radar.core.NativeTunnel
import com.belrania.radar.data.Config
import com.belrania.radar.data.TunnelState
import com.belrania.radar.stubs.ShadowVpnBuilder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** Connect, disconnect and reconnect, from the Connect tab through TunnelService. */
@RunWith(RobolectricTestRunner::class)
class TunnelJobsTest : ScreenTest() {

    @Test
    fun theExpiryGateRefusesAnUnpaidAccount() {
        launch()
        // A first login creates the Panel account with its expiry already past, so connecting must
        // stop at the expiry gate.
        loginAs("erin", "pw")
        click(s(R.string.tab_home))
        click(s(R.string.btn_connect))
        until { state.tunnel.state == TunnelState.ERROR }
        assertEquals(s(R.string.gate_account_expired), state.tunnel.lastError)
        assertTrue(shows(s(R.string.gate_account_expired)))
        // No queued service intent shows that the gate refused before TunnelService was started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun connectsAfterConsentToTheChosenNodeAndDisconnects() {
        launch()
        paidLogin("frank")
        click(s(R.string.tab_home))
        click(s(R.string.btn_connect))
        until { shadowOf(activity).peekNextStartedActivityForResult() != null } // the system asks for consent
        // With prepare returning null, ShadowVpnBuilder.establish gives a TUN instead of null.
        ShadowVpnService.setPrepareResult(null)
        resultOk(activity)
        runService()
        until { state.tunnel.state == TunnelState.CONNECTED }
        assertEquals("hk-1" to "香港 1", state.tunnel.nodeId to state.tunnel.nodeName)
        val tun = ShadowVpnBuilder.last!!
        assertEquals(listOf("119.29.29.29"), tun.dnsServers)
        assertEquals(listOf(Config.GAME_PACKAGE), tun.allowedApplications)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(s(R.string.notif_title_connected), notification.extras.getString(Notification.EXTRA_TITLE))
        // Advancing the system clock by 65 seconds should read 01:05 on the elapsed timer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        until { shows("${s(R.string.connect_elapsed)} 01:05") }

        click(s(R.string.btn_disconnect))
        // Disconnect starts the service again with a stop intent, which runService delivers.
        runService()
        until { state.tunnel.state == TunnelState.IDLE }
        assertFalse(NativeTunnel.isRunning())
    }

    @Test
    fun reconnectsAfterTheNativeSideStops() {
        launch()
        paidLogin("gina")
        connect()
        until { state.tunnel.state == TunnelState.CONNECTED }
        NativeTunnel.stop()
        until { state.tunnel.state == TunnelState.RECONNECTING }
        assertEquals("重连中（第 1 次）", state.tunnel.detail)
        assertEquals("上次失败：转发内核已停止运行（正在自动重连，第 1 次）", state.connectError)
        // The reconnect can outlast the default 10-second wait.
        until(15_000) { state.tunnel.state == TunnelState.CONNECTED }
        assertTrue(NativeTunnel.isRunning())
    }
}
