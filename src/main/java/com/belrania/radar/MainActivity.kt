/*
 * Drives the VPN connect flow from the Compose UI. A connect tap goes through
 * viewModel.requestConnect with connectWithPermission as its callback, and VpnService.prepare then
 * decides whether the system consent dialog must appear before TunnelService starts. A refusal of
 * that dialog is reported back to the view model. On Android 13 and later the notification
 * permission is requested from onCreate when it is not yet granted. A lifecycle observer forwards
 * start and stop events to the view model as foreground and background signals.
 */
package com.belrania.radar

import android.Manifest
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belrania.radar.core.ConnectLog
import com.belrania.radar.core.TunnelService
import com.belrania.radar.ui.RootScreen
import com.belrania.radar.ui.theme.RadarTheme

class MainActivity : ComponentActivity() {
    /** 启动隧道前询问系统 VPN 授权。 */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                ConnectLog.step(this, "VPN 授权：用户点了『确定』(RESULT_OK)，启动 TunnelService")
                TunnelService.start(this)
            } else {
                ConnectLog.fail(this, "VPN 授权：用户没有点『确定』(resultCode=${result.resultCode})，判定连接失败")
                viewModel.onVpnConsentDenied()
            }
        }

    /** Android 13+ 通知授权，未授予时连接状态通知无法常驻显示。 */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) toast("未授予通知权限，连接状态将无法常驻显示")
        }

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycle.addObserver(lifecycleObserver)

        requestNotificationPermissionIfNeeded()

        setContent {
            RadarTheme {
                RootScreen(
                    viewModel = viewModel,
                    onConnectRequest = { viewModel.requestConnect { connectWithPermission() } },
                    onDisconnectRequest = { viewModel.disconnectTunnel() },
                )
            }
        }
    }

    private fun connectWithPermission() {
        // Runs before prepare, so the view model records the attempt whether the dialog is shown,
        // skipped, or prepare throws.
        viewModel.onConnectRequested()

        // prepare() 抛出任何 Throwable 都不往上抛，按「已授权」继续启动。
        val prepareIntent = try {
            VpnService.prepare(this)
        } catch (t: Throwable) {
            ConnectLog.fail(this, "VPN 授权：prepare() 抛异常 ${t::class.java.simpleName}: ${t.message}（按已授权继续）")
            null
        }
        // A non-null Intent means consent is still needed; null means it is already held.
        if (prepareIntent != null) {
            ConnectLog.step(this, "VPN 授权：prepare() 返回授权 Intent，拉起系统弹窗")
            vpnPermissionLauncher.launch(prepareIntent)
        } else {
            ConnectLog.step(this, "VPN 授权：已授权（prepare() == null），直接启动 TunnelService")
            TunnelService.start(this)
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // ---- 前后台 hook ----

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) = viewModel.onForeground()
        override fun onStop(owner: LifecycleOwner) = viewModel.onBackground()
    }

}
