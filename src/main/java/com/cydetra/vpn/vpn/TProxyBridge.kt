/*
 * Starts and stops the native tun2socks tunnel. start writes a YAML config to app storage and
 * passes its path and the TUN descriptor to the native service. It records success in a flag that
 * stop checks before shutting down. Both methods are synchronized on the object, so concurrent
 * calls run one at a time.
 */
package com.cydetra.vpn.vpn

import android.content.Context
import android.util.Log

import hev.htproxy.TProxyService

import java.io.File

/**
 * Мост к нативному tun2socks через класс TProxyService.
 */
object TProxyBridge {
    private const val TAG = "CydeTraTProxy"

    @Volatile private var running = false

    @Synchronized
    fun start(ctx: Context, tunFd: Int): Boolean {
        // A repeat start while running returns true without rewriting the config or using the new
        // descriptor.
        if (running) return true
        return try {
            // Пишем конфиг в filesDir и передаём путь к файлу.
            val cfg = File(ctx.filesDir, "hev-tunnel.yml")
            cfg.writeText(
                """
                tunnel:
                  name: tun0
                  mtu: ${CydeTraVpnService.MTU}
                  ipv4: 172.19.0.1
                  icmp: 'off'
                
                socks5:
                  port: ${XrayConfig.SOCKS_PORT}
                  address: 127.0.0.1
                  udp: 'udp'
                
                misc:
                  task-stack-size: 86016
                  tcp-buffer-size: 65536
                  log-level: warn
                """.trimIndent(),
            )
            val ok = TProxyService.TProxyStartService(cfg.absolutePath, tunFd)
            Log.d(TAG, "TProxyStartService returned $ok")
            // The flag becomes true only when the native start reports success, so a failed start
            // can be retried.
            running = ok
            ok
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to start tunnel", e)
            false
        }
    }

    @Synchronized
    fun stop() {
        if (!running) return
        try { TProxyService.TProxyStopService() } catch (e: Throwable) { Log.e(TAG, "Error stopping tunnel", e) }
        running = false
    }
}
