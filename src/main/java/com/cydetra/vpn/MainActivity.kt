/*
 * Hosts the Compose UI and runs the system permission flows it needs. On creation it copies an old
 * stored key into VpnPrefs once and asks for notification permission on API 33 and above. It then
 * gives CydeTraApp a callback that runs the VPN consent check. The consent answer comes back
 * through one pending callback field, so a newer request replaces one that has not been answered
 * yet.
 */
package com.cydetra.vpn

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.net.VpnService
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.cydetra.vpn.vpn.VpnPrefs

class MainActivity : ComponentActivity() {

    // разрешение на уведомления (Android 13+); результат не используется
    private val notificationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // ответ на системный запрос VPN-согласия
    private var vpnPermissionCallback: ((Boolean) -> Unit)? = null
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        vpnPermissionCallback?.invoke(result.resultCode == Activity.RESULT_OK)
        // Cleared after use so a later result never reaches an earlier caller.
        vpnPermissionCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        migrateOldKey()

        // спросить разрешение на уведомления (если ещё нет)
        if (Build.VERSION.SDK_INT >= 33) {
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        setContent {
            CydeTraApp(
                requestVpnPermission = { onResult -> requestVpnPermission(onResult) }
            )
        }
    }

    // если ключа ещё нет, берём его из старых SharedPreferences
    // и сохраняем в VpnPrefs
    private fun migrateOldKey() {
        val prefs = VpnPrefs(this)
        // A non-blank key already in VpnPrefs wins, so the old value never overwrites it.
        if (prefs.getKey().isNotBlank()) return  // уже перенесли
        val raw = getSharedPreferences("cydetra", MODE_PRIVATE)
            .getString("key", "").orEmpty()
        // Only the KEY_REGEX match is stored, lowercased; if nothing matches, nothing is saved.
        val hex = KEY_REGEX.find(raw)?.value?.lowercase() ?: return
        prefs.setKey(hex)
    }

    /** системный запрос «разрешить VPN-подключение» */
    private fun requestVpnPermission(result: (Boolean) -> Unit) {
        // A null intent means consent already exists, so the caller gets true without a dialog.
        val prepare = VpnService.prepare(this)
        if (prepare == null) {
            result(true)
            return
        }
        // Set before launch so the result handler can reach it; RESULT_OK becomes true and any
        // other result becomes false.
        vpnPermissionCallback = result
        vpnPermissionLauncher.launch(prepare)
    }
}
