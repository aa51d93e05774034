package com.cydetra.vpn

import android.app.Application
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import com.cydetra.vpn.vpn.CydeTraVpnService
import com.cydetra.vpn.vpn.TunnelState
import com.cydetra.vpn.vpn.VpnPrefs
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(shadows = [ShadowVpnBuilder::class])
class TunnelTest {
    @Test
    fun startBringsTunnelUp() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        System.setProperty("libv2ray.hosts", "connectivitycheck.gstatic.com=127.0.0.1:${server.address.port}")
        org.robolectric.shadows.ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val prefs = VpnPrefs(app)
        prefs.vlessLink = "vless://11111111-2222-3333-4444-555555555555@vpn.example:443?security=reality&sni=a.example&pbk=abc&sid=01&fp=chrome#Test"
        prefs.licenseUntilMs = System.currentTimeMillis() + 86_400_000
        CydeTraVpnService.start(app)
        val intent = shadowOf(app).nextStartedService
        val c = Robolectric.buildService(CydeTraVpnService::class.java, intent).create().startCommand(0, 1)
                val end = System.currentTimeMillis() + 20000
        while (CydeTraVpnService.state.value !is TunnelState.Connected && System.currentTimeMillis() < end) Thread.sleep(100)
        println("STATE " + CydeTraVpnService.state.value)
        Thread.getAllStackTraces().forEach { (t, s) -> if (t.name.startsWith("pool")) println(t.name + s.take(15).joinToString("\n  ", "\n  ")) }
        server.stop(0)
    }
}
