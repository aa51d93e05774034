package com.cydetra.vpn.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Foreground VPN-сервис. Оркеструет три подсистемы:
 *  1. Xray-ядро  — SOCKS5-прокси на 127.0.0.1 (маршрутизация трафика).
 *  2. TProxyBridge — JNI-тоннель из fd TUN-интерфейса в SOCKS5 ядра.
 *  3. Сторожевые функции: мониторинг сети (смена сети → перезапуск ядра),
 *     Kill Switch (ядро переводится в режим «чёрная дыра» — весь трафик падает),
 *     проверка сервера probe-запросом и эко-режим бездействия.
 */
class CydeTraVpnService : VpnService() {

    /**
     * Which config the core is running. tick, ecoCheck and the notification logic branch on it, so
     * every core start or stop must update it.
     */
    private enum class Core { STOPPED, NORMAL, BLACKHOLE }

    private lateinit var prefs: VpnPrefs
    /**
     * Serialises all tunnel work. The Thread.sleep calls in startTunnel and recover hold up ticks
     * and callbacks while they sleep. shutdownNow interrupts them, which is why those sleeps
     * return on InterruptedException.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()

    private var tun: ParcelFileDescriptor? = null
    private var link: VlessLink? = null
    private var core = Core.STOPPED

    /**
     * Last default network reported; onNetLost ignores losses of any other network.
     */
    private var currentNet: Network? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private var receiver: VpnReceiver? = null
    private var tickFuture: ScheduledFuture<*>? = null

    /**
     * Set when ecoCheck stopped the core to save power; cleared by recover, startTunnel and
     * stopTunnel.
     */
    private var ecoSleeping = false
    private var screenOn = true
    /**
     * Count of consecutive idle eco checks, roughly minutes, since checks run every sixth
     * 10-second tick.
     */
    private var idleMin = 0
    /**
     * -1 means no byte sample yet, so the first eco check never counts as idle.
     */
    private var lastBytes = -1L
    private var probeFails = 0
    /**
     * elapsedRealtime of the last recovery attempt or blackhole entry; tick waits 20 s after it
     * before trying recover again.
     */
    private var lastRecover = 0L
    private var tickCount = 0
    private var netUp = true

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = VpnPrefs(this)
    }

    /**
     * Stop and reconnect return before promotion. Any other action, including ACTION_START and the
     * null intent of a sticky restart, goes to the foreground first and then starts the tunnel on
     * the worker.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        when (intent?.action) {
            ACTION_STOP -> { worker.execute { stopTunnel(userInitiated = true) }; return START_STICKY }
            ACTION_RECONNECT -> { worker.execute { reconnect() }; return START_STICKY }
        }
        promoteToForeground("Подключение…")
        worker.execute { startTunnel() }
        return START_STICKY
    }

    override fun onRevoke() {
        // Пользователь отозвал разрешение VPN — корректно гасим всё.
        worker.execute { stopTunnel(userInitiated = true) }
    }

    /**
     * shutdownNow interrupts the running task and drops queued ones, so no tunnel work runs after
     * instance is cleared.
     */
    override fun onDestroy() {
        instance = null
        worker.shutdownNow()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Жизненный цикл туннеля
    // ------------------------------------------------------------------

    private fun startTunnel() {
        // A second start while a TUN exists only puts back the notification that onStartCommand
        // set to connecting. reconnect clears tun through stopTunnel before calling this.
        if (tun != null) { updateNotification(); return } // уже поднят
        state.value = TunnelState.Connecting
        val mode = prefs.mode

        // Проверка лицензии: истёкший срок — VPN не запускается.
        if (System.currentTimeMillis() > prefs.licenseUntilMs) {
            fail("Ключ не проверен или срок истёк. Откройте приложение и проверьте ключ."); return
        }

        // JAMMER mode uses the alternate link. A null parse result ends the start with an error
        // message specific to the mode.
        val parsed = VlessLink.parse(if (mode == RouteMode.JAMMER) prefs.vlessRuLink else prefs.vlessLink)
        if (parsed == null) {
            fail(if (mode == RouteMode.JAMMER) "Сервер не прислал российский мост (vless_ru_link). Проверьте ключ ещё раз."
                 else "Нет ссылки подключения. Проверьте ключ в приложении."); return
        }
        link = parsed

        // Строим TUN-интерфейс (устанавливается только после проверки ядра).
        val b = Builder()
            .setSession("CydeTra")
            .setMtu(MTU)
            .addAddress("172.19.0.1", 30)                 // IPv4 локальной стороны
            .addAddress("fd00:1::1", 126)                 // IPv6 локальной стороны
            .addRoute("0.0.0.0", 0)                       // весь IPv4 в туннель
            .addRoute("::", 0)                            // весь IPv6 в туннель
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
            .setBlocking(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) b.setMetered(false)

        // Exclusions must be added to the builder before establish, because they are fixed once
        // the interface exists.
        applyAppRules(b, mode)

        // Ядро → тест коннекта (до 3 попыток, с паузой)
        if (!startCore()) { fail("Не запустилось ядро Xray. Проверьте geosite.dat и geoip.dat в assets."); return }
        // Up to three attempts in total: the first, then two retries, each after a 4 s pause and a
        // fresh core restart. If a restart fails the loop breaks with ok false, and the start ends
        // with the "server unavailable" error.
        var ok = XrayTunnel.testConnection(XrayConfig.SOCKS_PORT)
        var tries = 0
        while (!ok && tries < 2) {
            tries++
            try { Thread.sleep(4000) } catch (e: InterruptedException) { return }
            if (!startCore()) break
            ok = XrayTunnel.testConnection(XrayConfig.SOCKS_PORT)
        }
        if (!ok) { fail("Сервер недоступен или ключ отклонён сервером."); return }

        // Только после успешной проверки поднимаем TUN.
        val fd = try { b.establish() } catch (e: Exception) { null }
            ?: run { fail("Не удалось создать VPN-интерфейс. Выдайте приложению разрешение VPN."); return }
        tun = fd

        // On failure, fail → stopTunnel closes the descriptor just stored in tun.
        if (!TProxyBridge.start(this, fd.fd)) { fail("Не запустился тоннель (hev-socks5-tunnel)."); return }

        // Watchers start only after the tunnel is fully up, so ticks and network callbacks never
        // see a half-built tunnel.
        registerWatchers()
        ecoSleeping = false
        state.value = TunnelState.Connected(label(mode))
        updateNotification()
    }

    /**
     * Правит builder и список приложений для режима «Оптимальный». Сам CydeTra
     * всегда идёт напрямую. Остальное — из списка.
     */
    private fun applyAppRules(b: Builder, mode: RouteMode) {
        // This app's own package is excluded in every mode; a failed exclusion is skipped so one
        // bad package cannot block the start.
        try { b.addDisallowedApplication(packageName) } catch (_: Exception) {}
        if (mode == RouteMode.OPTIMAL) {
            for (pkg in prefs.excluded + DefaultExclusions.packages) {
                try { b.addDisallowedApplication(pkg) } catch (_: Exception) { /* не установлено/занято */ }
            }
        }
    }

    /** Остановить всё; состояние по умолчанию Disconnected (или ошибка). */
    private fun stopTunnel(userInitiated: Boolean, finalState: TunnelState = TunnelState.Disconnected,
                           keepService: Boolean = false) {
        // Watchers go first so no new ticks or callbacks are posted. Tasks already queued see tun
        // == null, because tun is cleared before this returns, and they exit early.
        unregisterWatchers()
        stopCore()
        TProxyBridge.stop()
        try { tun?.close() } catch (_: Exception) {}
        tun = null
        ecoSleeping = false
        state.value = finalState
        // keepService is true only from reconnect, which calls startTunnel right after; otherwise
        // the notification is removed and the service stops itself.
        if (keepService) {
            // переподключение: сервис остаётся, ядро/TUN поднимет startTunnel
        } else {
            try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Exception) {}
            stopSelf()
        }
    }

    /**
     * Every startup failure ends here; the message reaches the UI as TunnelState.Error and the
     * service stops.
     */
    private fun fail(msg: String) {
        stopTunnel(userInitiated = false, finalState = TunnelState.Error(msg))
    }

    private fun reconnect() {
        promoteToForeground("Подключение…")
        // Tears down only if a tunnel exists; startTunnel then builds everything again from the
        // current prefs.
        if (tun != null) stopTunnel(userInitiated = false, keepService = true)
        startTunnel()
    }

    // ------------------------------------------------------------------
    // Ядро и режим «чёрная дыра» (Kill Switch / контроль сторожа)
    // ------------------------------------------------------------------

    private fun stopCore() {
        XrayTunnel.stop()
        core = Core.STOPPED
    }

    private fun startCore(): Boolean {
        val l = link ?: return false
        // The old core is stopped first, so a failed start leaves core STOPPED rather than running
        // the previous config.
        stopCore() // перезапуск: сначала гасим прежнее ядро
        val ok = XrayTunnel.start(this, XrayConfig.normal(l, prefs.mode))
        core = if (ok) Core.NORMAL else Core.STOPPED
        return ok
    }

    /** Активирует Kill Switch: ядро в «чёрную дыру». TUN остаётся, трафика нет. */
    private fun enterBlackhole(reason: String) {
        // Does nothing without Kill Switch or without a tunnel, so with Kill Switch off a lost
        // network leaves the normal core running.
        if (!prefs.killSwitch || tun == null) return
        // Stamping lastRecover makes tick wait 20 s before the first recovery attempt.
        lastRecover = android.os.SystemClock.elapsedRealtime()
        stopCore()
        core = if (XrayTunnel.start(this, XrayConfig.blackhole())) Core.BLACKHOLE else Core.STOPPED
        state.value = TunnelState.KillSwitch(reason)
        updateNotification()
    }

    private fun recover() {
        // Skipped while offline; onNetAvailable schedules it again once a network returns.
        if (tun == null || !netUp) return
        lastRecover = android.os.SystemClock.elapsedRealtime()
        ecoSleeping = false
        state.value = TunnelState.Connecting
        if (!startCore()) { enterBlackhole("Ядро не запустилось"); return }
        // Gives the restarted core 2.5 s before the probe.
        try { Thread.sleep(2500) } catch (e: InterruptedException) { return }
        if (probe()) {
            probeFails = 0
            state.value = TunnelState.Connected(label(prefs.mode))
            updateNotification()
        } else if (prefs.killSwitch) {
            enterBlackhole("Сервер недоступен")
        } else {
            // нет Kill Switch: остаёмся на поднятом-но-мёртвом; следующий тик сторожа определит состояние
            state.value = TunnelState.Connected(label(prefs.mode))
        }
    }

    // ------------------------------------------------------------------
    // Проверка связи через SOCKS-ядро
    // ------------------------------------------------------------------

    private fun probe(): Boolean = try {
        // Only HTTP 204 counts as success. Redirects are not followed, so a redirect to a login
        // page fails. Any exception, including either 5 s timeout, yields false, so one probe can
        // block the worker for about 10 s.
        val p = Proxy(Proxy.Type.SOCKS, java.net.InetSocketAddress("127.0.0.1", XrayConfig.SOCKS_PORT))
        val c = URL(PROBE_URL).openConnection(p) as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 5000; c.instanceFollowRedirects = false
        val ok = c.responseCode == 204
        c.disconnect()
        ok
    } catch (e: Exception) { false }

    // ------------------------------------------------------------------
    // Наблюдатели: сеть, экран, бездействие
    // ------------------------------------------------------------------

    private fun registerWatchers() {
        // The callback methods run on a system thread and only post to the worker.
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { worker.execute { onNetAvailable(network) } }
            override fun onLost(network: Network) { worker.execute { onNetLost(network) } }
        }
        netCallback = cb
        // The default-network callback reports the current network at once. Because currentNet is
        // still null and netUp true at that point, the first report triggers no recovery.
        cm.registerDefaultNetworkCallback(cb)

        val r = VpnReceiver()
        receiver = r
        ContextCompat.registerReceiver(this, r, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_SCREEN_OFF)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)

        // единый тик раз в 10 с: probe, сторож, эко-бездействие
        tickFuture = worker.scheduleWithFixedDelay({ runCatching { tick() } }, 10, 10, TimeUnit.SECONDS)
    }

    private fun unregisterWatchers() {
        // cancel(false) lets a tick that is already running finish.
        tickFuture?.cancel(false); tickFuture = null
        try { netCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } } catch (_: Exception) {}
        netCallback = null
        try { receiver?.let { unregisterReceiver(it) } } catch (_: Exception) {}
        receiver = null
    }

    private fun onNetAvailable(n: Network) {
        // Example: known network A, then B becomes available → changed is true and recover runs
        // 700 ms later. A first network (currentNet null) triggers recover only if the network was
        // down before.
        val changed = currentNet != null && currentNet != n
        val wasUp = netUp
        currentNet = n; netUp = true
        if (tun != null && (changed || !wasUp)) {
            // ecoSleeping is checked when the task runs; a sleeping core is left for onScreen to
            // wake, unless the screen came on while offline and its wake was skipped.
            worker.schedule({ if (!ecoSleeping || screenOn) recover() }, 700, TimeUnit.MILLISECONDS)
        }
    }

    private fun onNetLost(n: Network) {
        // Ignores a stale loss, such as the old Wi-Fi dropping after the default has already moved
        // to mobile data.
        if (n != currentNet) return
        currentNet = null; netUp = false
        // netUp false also stops tick's probes and recover until a network returns.
        if (tun != null) enterBlackhole("Нет сети")
    }

    /** Вызывается VpnReceiver при включении/выключении экрана. */
    fun onScreen(on: Boolean) {
        // Runs on the worker. Either screen event resets the idle count, and turning the screen on
        // recovers only a core that eco mode put to sleep.
        worker.execute {
            screenOn = on
            idleMin = 0
            if (on && ecoSleeping && tun != null) recover()
        }
    }

    /**
     * Every 10 s: a probe on every third tick (~30 s), so three straight failures take about 90 s
     * to reach the blackhole. A retry of a blackholed core, or of one that failed to start and is
     * not eco-sleeping, comes once 20 s have passed since lastRecover, and an eco check runs on
     * every sixth tick.
     */
    private fun tick() {
        if (tun == null) return
        tickCount++

        // 1) probe: во время боевой работы с поднятым ядром
        if (netUp && core == Core.NORMAL && tickCount % 3 == 0) {   // ~раз в 30 с
            // The failure count resets after it triggers, so another three consecutive failures
            // are needed before the next blackhole entry.
            if (probe()) probeFails = 0
            else if (++probeFails >= 3) { probeFails = 0; enterBlackhole("Сервер недоступен") }
        }
        // 2) защитный контроль сторожа: чёрная дыра уже (или ядро не поднялось), а сеть живёт — вернёмся к попытке
        if (netUp && (core == Core.BLACKHOLE || core == Core.STOPPED && !ecoSleeping) && android.os.SystemClock.elapsedRealtime() - lastRecover >= 20_000) recover()

        // 3) эко-режим бездействия (раз в ~минуту)
        if (tickCount % 6 == 0) ecoCheck()
    }

    private fun ecoCheck() {
        // With eco off or the core not NORMAL, the idle count resets. lastBytes is kept, so the
        // next delta spans the whole gap.
        if (!prefs.ecoEnabled || core != Core.NORMAL) { idleMin = 0; return }
        val total = TrafficStats.getUidRxBytes(android.os.Process.myUid()) +
                    TrafficStats.getUidTxBytes(android.os.Process.myUid())
        // Negative UID totals fall back to device-wide counters.
        val bytes = if (total >= 0) total else TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()
        // Example: two samples 60 s apart differing by 20,000 bytes with the screen off count as
        // idle (≤ 30,000). With ecoMinutes 5, five such checks in a row stop the core.
        val delta = if (lastBytes < 0) Long.MAX_VALUE else bytes - lastBytes
        lastBytes = bytes
        val idle = !screenOn && delta <= ECO_MIN_BYTES_PER_MIN
        if (idle) {
            if (++idleMin >= prefs.ecoMinutes) {
                // Only the core stops; TUN and bridge stay up. core becomes STOPPED, so the probe
                // and blackhole branches skip until onScreen(true) calls recover.
                stopCore(); ecoSleeping = true; idleMin = 0
                state.value = TunnelState.EcoSleep
                updateNotification()
            }
        } else idleMin = 0
    }

    // ------------------------------------------------------------------
    // Уведомления
    // ------------------------------------------------------------------

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once, on API 26+, where channels exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "CydeTra VPN", NotificationManager.IMPORTANCE_LOW))
        }
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one stop PendingIntent across every
        // notification rebuild.
        val stop = PendingIntent.getService(this, 0,
            Intent(this, CydeTraVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CydeTra VPN").setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .addAction(0, "Отключить", stop)
            .build()
    }

    private fun promoteToForeground(text: String) {
        val n = buildNotification(text)
        // API 34+ takes the special-use foreground type; older versions use the untyped overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else
            startForeground(NOTIF_ID, n)
    }

    private fun updateNotification() {
        // Disconnected and Error states fall to the plain title.
        val text = when (val s = state.value) {
            is TunnelState.Connected -> "Подключено: " + s.label
            is TunnelState.KillSwitch -> "Интернет заблокирован (Kill Switch): " + s.reason
            TunnelState.EcoSleep -> "Эко-режим: ядро спит до включения экрана"
            TunnelState.Connecting -> "Подключение…"
            else -> "CydeTra VPN"
        }
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }

    private fun label(mode: RouteMode) = when (mode) {
        RouteMode.OPTIMAL -> "Оптимальный"
        RouteMode.NORMAL -> "Обычный"
        RouteMode.JAMMER -> "Обход глушилок"
    }

    companion object {
        /**
         * onStartCommand does not match this action; it takes the default start path.
         */
        const val ACTION_START = "com.cydetra.vpn.action.START"
        const val ACTION_STOP = "com.cydetra.vpn.action.STOP"
        const val ACTION_RECONNECT = "com.cydetra.vpn.action.RECONNECT"
        const val MTU = 1500
        private const val NOTIF_ID = 1
        private const val CHANNEL_ID = "cydetra_vpn"
        private const val PROBE_URL = "https://www.gstatic.com/generate_204"
        /**
         * Compared with the byte change between two eco checks, about 60 s apart.
         */
        private const val ECO_MIN_BYTES_PER_MIN = 30_000L // ниже этого — считаем бездействием

        // Текущий экземпляр сервиса (нужен VpnReceiver для событий экрана).
        @Volatile var instance: CydeTraVpnService? = null

        // Наблюдаемое состояние для UI.
        val state = MutableStateFlow<TunnelState>(TunnelState.Disconnected)

        /** Запустить сервис. */
        fun start(ctx: Context) {
            // A foreground-service start; onStartCommand calls promoteToForeground for this action
            // before any tunnel work.
            ContextCompat.startForegroundService(ctx, Intent(ctx, CydeTraVpnService::class.java).setAction(ACTION_START))
        }

        /** Остановить: Kill Switch тоже отключается, так как ядро закрывается. */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, CydeTraVpnService::class.java).setAction(ACTION_STOP))
        }

        /** Полное переподключение с текущими настройками. */
        fun reconnect(ctx: Context) {
            ctx.startService(Intent(ctx, CydeTraVpnService::class.java).setAction(ACTION_RECONNECT))
        }
    }
}
