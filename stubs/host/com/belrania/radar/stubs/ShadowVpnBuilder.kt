package com.belrania.radar.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the device's VPN under Robolectric, where VpnService.Builder cannot build (its
 * addAddress needs InetAddress.parseNumericAddress, which the JDK lacks). It records what the
 * service asks for; establish() gives a ParcelFileDescriptor on a file that stands in for the TUN
 * device, or null while VpnService.prepare() still asks for consent, as the system does.
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApplications = mutableListOf<String>()

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { addresses += "$address/$prefixLength" }

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.also { routes += "$address/$prefixLength" }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += address }

    @Implementation
    protected fun addAllowedApplication(packageName: String): VpnService.Builder =
        builder.also { allowedApplications += packageName }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        last = this
        val tun = File(app.cacheDir, "tun0").apply { createNewFile() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The builder of the last TUN that was handed out. */
        @Volatile var last: ShadowVpnBuilder? = null
    }
}
