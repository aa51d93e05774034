/*
 * Wraps one private SharedPreferences file in typed properties. Each getter reads with a fallback
 * default. Each setter writes asynchronously through apply, so a value is visible to the next
 * getter at once but reaches disk later.
 */
package com.cydetra.vpn.vpn

import android.content.Context
import android.content.SharedPreferences

class VpnPrefs(ctx: Context) {
    /**
     * The application context keeps a passed-in Activity from being held by this wrapper.
     */
    private val p: SharedPreferences = ctx.applicationContext.getSharedPreferences("cydetra_vpn", Context.MODE_PRIVATE)

    var key: String; get() = p.getString("key", "") ?: ""; set(v) = p.edit().putString("key", v).apply()
    var lastInfo: String; get() = p.getString("last_info", "") ?: ""; set(v) = p.edit().putString("last_info", v).apply()
    var vlessLink: String; get() = p.getString("vless_link", "") ?: ""; set(v) = p.edit().putString("vless_link", v).apply()
    var vlessRuLink: String; get() = p.getString("vless_ru_link", "") ?: ""; set(v) = p.edit().putString("vless_ru_link", v).apply()
    /**
     * Defaults to 0, which any current time exceeds, so a missing value reads as expired.
     */
    var licenseUntilMs: Long; get() = p.getLong("license_until", 0L); set(v) = p.edit().putLong("license_until", v).apply()

    var mode: RouteMode
        get() {
            // An unknown stored name makes valueOf throw and falls back to OPTIMAL.
            val m = try { RouteMode.valueOf(p.getString("mode", RouteMode.OPTIMAL.name)!!) } catch (_: Throwable) { RouteMode.OPTIMAL }
            // JAMMER всегда схлопывается в OPTIMAL.
            return if (m == RouteMode.JAMMER) RouteMode.OPTIMAL else m
        }
        set(v) = p.edit().putString("mode", v.name).apply()
    /**
     * Unset keys read as: kill switch on, auto-connect off, eco off, eco interval 20.
     */
    var killSwitch: Boolean; get() = p.getBoolean("kill_switch", true); set(v) = p.edit().putBoolean("kill_switch", v).apply()
    var autoConnect: Boolean; get() = p.getBoolean("auto_connect", false); set(v) = p.edit().putBoolean("auto_connect", v).apply()
    var ecoEnabled: Boolean; get() = p.getBoolean("eco_enabled", false); set(v) = p.edit().putBoolean("eco_enabled", v).apply()
    var ecoMinutes: Int; get() = p.getInt("eco_minutes", 20); set(v) = p.edit().putInt("eco_minutes", v).apply()

    /** Исключённые пакеты; если не заданы — DEFAULT_EXCLUDED. */
    var excluded: Set<String>
        get() = p.getStringSet("excluded", null) ?: DEFAULT_EXCLUDED
        set(v) = p.edit().putStringSet("excluded", v).apply()

    companion object {
        // Returned only while the excluded key is absent; once any set is saved, even an empty
        // one, the stored set wins.
        val DEFAULT_EXCLUDED: Set<String> = linkedSetOf(
            "com.axlebolt.standoff2", "com.tencent.ig", "com.pubg.krmobile", "com.vng.pubgmobile",
            "com.rekoo.pubgm", "com.streamlabs.goliveandroid", "tv.twitch.android.app",
            "ru.rostel", "com.idamob.tinkoff.android", "ru.sberbankmobile", "ru.alfabank.mobile.android",
        )
    }
}
