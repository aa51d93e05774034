package com.cydetra.vpn

import android.app.Notification
import android.app.NotificationManager
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.cydetra.vpn.vpn.CydeTraVpnService
import com.cydetra.vpn.vpn.TunnelState
import com.cydetra.vpn.vpn.VpnPrefs
import com.cydetra.vpn.vpn.XrayTunnel
import java.io.File
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Test stand-in for the device's VPN interface: Robolectric has no VpnService.Builder, whose
 * address parsing needs Android's libcore. It records the disallowed apps and establishes a
 * descriptor on a temporary file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val disallowed = mutableSetOf<String>()
    }
}

/**
 * Plays the host's part for the tunnel service: the user's VPN consent is given, and the service
 * intents that the app starts are delivered to one running service.
 */
class ServiceHost {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<CydeTraVpnService>? = null
    val service: CydeTraVpnService get() = controller!!.get()

    init {
        ShadowVpnService.setPrepareResult(null) // the user has given VPN consent
        CydeTraVpnService.state.value = TunnelState.Disconnected
    }

    /** The state that a passed licence check leaves in VpnPrefs. */
    fun licensed(untilMs: Long = System.currentTimeMillis() + 86_400_000) = VpnPrefs(app).apply {
        key = "0123456789abcdef0123456789abcdef"
        vlessLink = "vless://11111111-2222-3333-4444-555555555555@vpn.example:443?security=reality&sni=a.example&pbk=abc&sid=01&fp=chrome#Test"
        licenseUntilMs = untilMs
    }

    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val c = controller ?: Robolectric.buildService(CydeTraVpnService::class.java, intent).create().also { controller = it }
            c.withIntent(intent).startCommand(0, 1)
        }
    }

    fun await(what: String, timeoutMs: Long = 30000, ok: (TunnelState) -> Boolean): TunnelState {
        val end = System.currentTimeMillis() + timeoutMs
        while (!ok(CydeTraVpnService.state.value)) {
            shadowOf(Looper.getMainLooper()).idle()
            deliver()
            if (System.currentTimeMillis() > end) throw AssertionError("no $what: ${CydeTraVpnService.state.value}")
            Thread.sleep(50)
        }
        return CydeTraVpnService.state.value
    }

    /** Runs one of the service's private steps on its worker, as its own timers do. */
    fun onWorker(method: String) {
        val worker = CydeTraVpnService::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(service)
        val step = CydeTraVpnService::class.java.getDeclaredMethod(method).apply { isAccessible = true }
        (worker as ExecutorService).submit { step.invoke(service) }.get()
    }

    fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
            ?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    fun close() {
        XrayTunnel.stop()
        controller?.destroy()
    }
}
