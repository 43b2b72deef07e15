package com.belrania.radar

import com.belrania.radar.core.NativeTunnel
import com.belrania.radar.data.TunnelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Run by its own surefire execution, in a JVM without the native tunnel on java.library.path. */
@RunWith(RobolectricTestRunner::class)
class NativeMissingTest : ScreenTest() {
    @Test
    fun aMissingNativeLibraryEndsInErrorWithItsReason() {
        launch()
        paidLogin("hana")
        connect()
        until { state.tunnel.state == TunnelState.ERROR }
        assertFalse(NativeTunnel.available)
        assertEquals("转发内核不可用：未找到 libradar-tunnel.so（当前 ABI 不支持）", state.tunnel.lastError)
    }
}
