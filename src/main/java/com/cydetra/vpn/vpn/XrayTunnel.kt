/*
 * Runs Xray-core in-process through libv2ray and probes its local SOCKS port. start() stops any
 * running controller, refreshes the geo data files, configures the asset environment once, then
 * creates a controller and starts it with the given JSON. stop() tears the controller down. The
 * controller field is the shared state, and start and stop are synchronized on the object so they
 * cannot interleave. testConnection() does not touch the controller. It only sends a request
 * through the SOCKS port.
 */
package com.cydetra.vpn.vpn

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Тонкая обёртка над libv2ray (Xray-core).
 */
object XrayTunnel {
    private const val TAG = "XrayTunnel"

    /**
     * Volatile so that a read outside the synchronized methods sees the latest value. Null means
     * no core is running.
     */
    @Volatile private var controller: CoreController? = null
    /**
     * Set after the first setupEnv call even if both setup steps failed, so the environment is
     * configured at most once per process.
     */
    private var envReady = false

    /** Колбэк ядра: только логирует события. */
    private val callbackHandler = object : CoreCallbackHandler {
        override fun startup(): Long {
            Log.d(TAG, "Xray callback: startup")
            return 0L
        }
        override fun shutdown(): Long {
            Log.d(TAG, "Xray callback: shutdown")
            return 0L
        }
        override fun onEmitStatus(code: Long, message: String?): Long {
            Log.d(TAG, "Xray status [$code]: $message")
            return 0L
        }
    }

    /** Копирует geo-файлы из assets, если они отсутствуют или версия приложения сменилась. */
    private fun prepareGeoFiles(ctx: Context) {
        // The marker stores the app's longVersionCode, so a new app build copies the files again.
        // A missing .dat file also forces a copy.
        val version = ctx.packageManager
            .getPackageInfo(ctx.packageName, 0).longVersionCode.toString()
        val versionFile = File(ctx.filesDir, "geo.version")
        val geoUpToDate = versionFile.exists() && versionFile.readText() == version
                && File(ctx.filesDir, "geosite.dat").exists()
                && File(ctx.filesDir, "geoip.dat").exists()
        if (geoUpToDate) return

        // Both files are overwritten first and the marker is written last. If copying throws, the
        // marker still holds the old value and the next start copies again.
        for (name in listOf("geosite.dat", "geoip.dat")) {
            ctx.assets.open(name).use { input ->
                FileOutputStream(File(ctx.filesDir, name)).use { out ->
                    input.copyTo(out)
                }
            }
        }
        versionFile.writeText(version)
    }

    private fun setupEnv(ctx: Context) {
        if (envReady) return
        // Xray looks for geosite.dat and geoip.dat in this directory, which is where
        // prepareGeoFiles writes them.
        val assetPath = ctx.filesDir.absolutePath
        try {
            Os.setenv("XRAY_LOCATION_ASSET", assetPath, true)
        } catch (t: Throwable) {
            Log.w(TAG, "setenv failed: ${t.message}")
        }
        try {
            // Looked up by reflection, so a libv2ray build without initCoreEnv only logs and
            // continues. It is invoked as a static method with the asset path and an empty second
            // argument.
            val m = Libv2ray::class.java.getMethod("initCoreEnv", String::class.java, String::class.java)
            m.invoke(null, assetPath, "")
        } catch (t: Throwable) {
            Log.d(TAG, "initCoreEnv not available: ${t.message}")
        }
        envReady = true
    }

    /** Запустить Xray на локальном SOCKS из configJson. Идемпотентно: старый цикл останавливается. */
    @Synchronized
    fun start(ctx: Context, configJson: String): Boolean {
        return try {
            // Stopping first makes a repeated start replace the running core rather than leave two
            // running.
            stopInternal()
            prepareGeoFiles(ctx)
            setupEnv(ctx)
            val controller = Libv2ray.newCoreController(callbackHandler)
            controller.startLoop(configJson, 0)
            // Set only after startLoop returns without throwing. On failure the field stays null
            // from stopInternal, and false is returned.
            this.controller = controller
            Log.d(TAG, "Xray startLoop finished")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to start Xray", t)
            false
        }
    }

    /** true — через поднятый SOCKS прошёл HTTP-запрос (HTTP 204 от connectivitycheck.gstatic.com). */
    fun testConnection(socksPort: Int): Boolean {
        // Makes up to three attempts with a one-second pause after each failed one, including the
        // last. The worst case is 3 × (8 s + 8 s + 1 s) = 51 s.
        repeat(3) { attempt ->
            try {
                val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
                val conn = (URL("http://connectivitycheck.gstatic.com/generate_204")
                    .openConnection(proxy) as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    // Only an exact 204 succeeds, so a redirect or any other status fails the
                    // attempt instead of being followed.
                    instanceFollowRedirects = false
                }
                val code = conn.responseCode
                conn.disconnect()
                Log.d(TAG, "Proxy test attempt ${attempt + 1}: HTTP $code")
                if (code == 204) return true
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            } catch (t: Throwable) {
                Log.e(TAG, "Proxy test attempt ${attempt + 1} failed: ${t.message}")
            }
            try { Thread.sleep(1000) } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    @Synchronized
    fun stop(): Boolean {
        // stopInternal already catches stopLoop errors, so the false branch is reached only if
        // something else in this block throws.
        return try {
            stopInternal()
            Log.d(TAG, "Xray stopLoop finished")
            true
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to stop Xray", t)
            false
        }
    }

    /** Ошибка stopLoop не критична: контроллер всё равно обнуляется. */
    private fun stopInternal() {
        // The controller is cleared even when stopLoop throws, so a later start never reuses a
        // failed controller.
        try { controller?.stopLoop() } catch (t: Throwable) {
            Log.d(TAG, "stopLoop error (ignored): ${t.message}")
        }
        controller = null
    }
}
