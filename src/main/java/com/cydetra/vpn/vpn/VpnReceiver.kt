/*
 * Handles broadcasts. Screen on and off go to the running service instance, or do nothing when
 * there is none. Boot-complete and package-replaced fall through to a possible tunnel start, and
 * all other actions are ignored.
 */
package com.cydetra.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService

/** Передаёт сервису включение/выключение экрана; при загрузке устройства или обновлении приложения запускает туннель. */
class VpnReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> { CydeTraVpnService.instance?.onScreen(true); return }
            Intent.ACTION_SCREEN_OFF -> { CydeTraVpnService.instance?.onScreen(false); return }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> Unit
            else -> return
        }
        val prefs = VpnPrefs(ctx)
        // Auto-connect запускает туннель только при живой подписке и уже выданном системой consent.
        if (prefs.autoConnect && prefs.licenseUntilMs > System.currentTimeMillis() && VpnService.prepare(ctx) == null) {
            CydeTraVpnService.start(ctx)
        }
    }
}
