/*
 * Runs CydeTraVpnService under Robolectric through ServiceHost, with the libv2ray stub as the core
 * and ShadowVpnBuilder as the VPN interface. It checks states, notifications and recovery: start
 * and stop, licence expiry, the kill switch when the probe fails, eco sleep and wake on screen and
 * network events, boot auto-connect, and vless link parsing. The service's periodic tick is run by
 * hand on its worker. Where a retry waits for time to pass, the shadow clock is advanced.
 */
package com.cydetra.vpn

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.cydetra.vpn.vpn.CydeTraVpnService
import com.cydetra.vpn.vpn.TunnelState
import com.cydetra.vpn.vpn.VlessLink
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost()

    @After fun close() = host.close()

    /**
     * licensed() writes a key, a link and a licence a day ahead. await keeps idling the main
     * looper and delivering started intents until the state is Connected.
     */
    private fun connect() {
        host.licensed()
        CydeTraVpnService.start(app)
        host.await("connection") { it is TunnelState.Connected }
    }

    @Test
    fun startGoesConnectingThenConnectedWithNotification() {
        val seen = mutableListOf<TunnelState>()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The Unconfined collector runs at once, receiving the current Disconnected value first
        // and then each later state.
        scope.launch { CydeTraVpnService.state.collect { seen += it } }
        connect()
        scope.cancel()
        assertEquals(listOf(TunnelState.Disconnected, TunnelState.Connecting, TunnelState.Connected("Оптимальный")), seen)
        assertEquals("Подключено: Оптимальный", host.notificationText())
        // A second start while connected, followed by a tick, must leave the notification as it
        // was.
        CydeTraVpnService.start(app) // again while connected
        host.deliver(); host.onWorker("tick")
        assertEquals("Подключено: Оптимальный", host.notificationText())
    }

    @Test
    fun stopThenStartAgain() {
        connect()
        CydeTraVpnService.stop(app)
        host.await("stop") { it == TunnelState.Disconnected }
        // The stop ended the service through stopSelf, and the connect() that follows must build a
        // working tunnel again.
        assertTrue(shadowOf(host.service).isStoppedBySelf)
        connect()
    }

    @Test
    fun expiredLicenceRefusesToStart() {
        // A licence that ended a second ago makes the service refuse with an error instead of
        // connecting.
        host.licensed(untilMs = System.currentTimeMillis() - 1000)
        CydeTraVpnService.start(app)
        val s = host.await("refusal") { it is TunnelState.Error } as TunnelState.Error
        assertTrue(s.message, s.message.startsWith("Ключ не проверен или срок истёк"))
    }

    @Test
    fun killSwitchBlocksAnUnreachableServerAndRecoversWhenItIsBack() {
        connect()
        // With the probe reachable, nine ticks keep the tunnel connected.
        repeat(9) { host.onWorker("tick") }
        assertEquals(TunnelState.Connected("Оптимальный"), CydeTraVpnService.state.value)
        val hosts = System.getProperty("libv2ray.hosts")
        // Sends the probe's host to port 1 on this machine, so the stub core's connections to it
        // fail.
        System.setProperty("libv2ray.hosts", "www.gstatic.com=127.0.0.1:1") // a closed port
        try {
            repeat(9) { host.onWorker("tick") }
            assertEquals(TunnelState.KillSwitch("Сервер недоступен"), CydeTraVpnService.state.value)
            assertEquals("Интернет заблокирован (Kill Switch): Сервер недоступен", host.notificationText())
            // In the kill-switch state, a connection through the core's SOCKS port 10808 is
            // refused, as the stub does when the catch-all rule leads to a blackhole, so the
            // socket throws.
            assertThrows(IOException::class.java) {
                Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808))).use {
                    it.connect(InetSocketAddress.createUnresolved("example.org", 80))
                }
            }
        } finally {
            // Restored before recovery is checked, so the probe is no longer sent to the closed
            // port.
            System.setProperty("libv2ray.hosts", hosts)
        }
        // Advancing the shadow clock by 25 seconds lets the next tick retry, and that retry finds
        // the server again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25))
        host.onWorker("tick")
        assertEquals(TunnelState.Connected("Оптимальный"), CydeTraVpnService.state.value)
    }

    @Test
    fun ecoSleepsAnIdleCoreAndScreenOnWakesIt() {
        host.licensed().apply { ecoEnabled = true; ecoMinutes = 1 }
        connect()
        // The total byte counter is set once and never changes, so the service sees no traffic.
        ShadowTrafficStats.setTotalRxBytes(1_000_000) // the device counts traffic; none flows
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // Twelve ticks with the screen off and no traffic put the core to sleep under the
        // one-minute setting.
        repeat(12) { host.onWorker("tick") }
        assertEquals(TunnelState.EcoSleep, CydeTraVpnService.state.value)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        host.await("wake") { it is TunnelState.Connected }
    }

    @Test
    fun withoutKillSwitchASleepingCoreWakesWhenTheNetworkReturnsAndAFailedRestartIsRetried() {
        host.licensed().apply { ecoEnabled = true; ecoMinutes = 1; killSwitch = false }
        connect()
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        fun screen(action: String) { app.sendBroadcast(Intent(action)); shadowOf(Looper.getMainLooper()).idle() }
        fun sleep() { screen(Intent.ACTION_SCREEN_OFF); repeat(12) { host.onWorker("tick") }
            assertEquals(TunnelState.EcoSleep, CydeTraVpnService.state.value) }
        val net = ShadowNetwork.newInstance(100)
        // The service has registered exactly one network callback; the test calls it directly to
        // stand for the network coming and going.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onAvailable(net)
        sleep()
        callback.onLost(net)
        // The screen turns on while offline, and the following tick keeps the core asleep; the
        // network's return then wakes it.
        screen(Intent.ACTION_SCREEN_ON) // while offline
        host.onWorker("tick")
        assertEquals(TunnelState.EcoSleep, CydeTraVpnService.state.value)
        callback.onAvailable(net)
        host.await("wake on the network's return") { it is TunnelState.Connected }

        sleep()
        // Holding 10808 makes the core's bind fail, so the wake stays in Connecting.
        ServerSocket(10808).use { // another app holds the core's port
            screen(Intent.ACTION_SCREEN_ON)
            host.onWorker("tick")
            assertEquals(TunnelState.Connecting, CydeTraVpnService.state.value)
        }
        // Once the port is freed and 25 seconds pass on the shadow clock, the next tick's retry
        // connects.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(25))
        host.onWorker("tick")
        assertEquals(TunnelState.Connected("Оптимальный"), CydeTraVpnService.state.value)
    }

    @Test
    fun bootStartsServiceOnlyWithAutoConnect() {
        // With auto-connect off, the boot broadcast starts no service. With it on, await delivers
        // the started intent and the tunnel connects.
        host.licensed().autoConnect = false
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
        host.licensed().autoConnect = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.await("auto-connect") { it is TunnelState.Connected }
    }

    @Test
    fun vlessLinkParsing() {
        // Outer spaces are trimmed, the name is percent-decoded, and the query key x, which has no
        // value, is left out of the parameters.
        val l = VlessLink.parse(" vless://id-1@host.example:8443?sni=a.example&fp=chrome&x#My%20node ")!!
        assertEquals(VlessLink("id-1", "host.example", 8443, mapOf("sni" to "a.example", "fp" to "chrome"), "My node"), l)
        // A link without a port gets 443; another scheme, a missing user id or a broken host gives
        // null.
        assertEquals(443, VlessLink.parse("vless://id@h.example")!!.port)
        assertNull(VlessLink.parse("vmess://id@h.example:1"))
        assertNull(VlessLink.parse("vless://h.example:1"))
        assertNull(VlessLink.parse("vless://id@[bad"))
    }
}
