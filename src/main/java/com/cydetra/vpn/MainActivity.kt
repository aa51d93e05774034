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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cydetra.vpn.license.LicenseResult
import com.cydetra.vpn.license.userMessage
import com.cydetra.vpn.ui.ManageScreen
import com.cydetra.vpn.ui.Red
import com.cydetra.vpn.ui.ReportScreen
import com.cydetra.vpn.ui.SettingsScreen
import com.cydetra.vpn.vpn.CydeTraVpnService
import com.cydetra.vpn.vpn.RouteMode
import com.cydetra.vpn.vpn.TunnelState
import com.cydetra.vpn.vpn.VpnPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The access key: the hex run in whatever text holds it. */
internal val KEY_REGEX = Regex("[0-9a-fA-F]{16,}")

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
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
        if (prefs.key.isNotBlank()) return  // уже перенесли
        val raw = getSharedPreferences("cydetra", MODE_PRIVATE)
            .getString("key", "").orEmpty()
        // Only the KEY_REGEX match is stored, lowercased; if nothing matches, nothing is saved.
        val hex = KEY_REGEX.find(raw)?.value?.lowercase() ?: return
        prefs.key = hex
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

private enum class Screen { MAIN, SETTINGS, REPORT, MANAGE }
private enum class Dialog { NONE, HELP, ABOUT, DELETE_KEY }

/** Stores what an Active licence answer gives the tunnel. */
private fun VpnPrefs.storeActive(key: String, r: LicenseResult.Active) {
    this.key = key
    vlessLink = r.vlessLink
    vlessRuLink = r.vlessRuLink
    licenseUntilMs = System.currentTimeMillis() + r.secondsLeft * 1000
}

private fun TunnelState.status(): VpnStatus = when (this) {
    TunnelState.Disconnected, is TunnelState.Error -> VpnStatus.OFF
    TunnelState.Connecting -> VpnStatus.CONNECTING
    is TunnelState.Connected, TunnelState.EcoSleep -> VpnStatus.ON
    is TunnelState.KillSwitch -> VpnStatus.BLOCKED
}

private fun TunnelState.text(): String = when (this) {
    TunnelState.Disconnected -> "Отключено"
    TunnelState.Connecting -> "Подключение…"
    is TunnelState.Connected -> "Подключено: $label"
    TunnelState.EcoSleep -> "Эко-режим: ядро спит"
    is TunnelState.KillSwitch -> "Kill Switch: $reason"
    is TunnelState.Error -> message
}

/** Main screen and navigation: key, connect button, route mode, menu and its screens and dialogs. */
@Composable
fun CydeTraApp(requestVpnPermission: ((Boolean) -> Unit) -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { VpnPrefs(ctx) }
    val scope = rememberCoroutineScope()
    val texts = MainScreenTexts
    var screen by remember { mutableStateOf(Screen.MAIN) }
    var dialog by remember { mutableStateOf(Dialog.NONE) }
    var menu by remember { mutableStateOf(false) }
    var key by remember { mutableStateOf(prefs.key) }
    var info by remember { mutableStateOf(prefs.lastInfo) }
    var mode by remember { mutableStateOf(prefs.mode) }
    val tunnel by CydeTraVpnService.state.collectAsState()
    val status = tunnel.status()

    fun show(message: String) { info = message; prefs.lastInfo = message }

    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.safeDrawingPadding()) {
                when (screen) {
                    Screen.SETTINGS -> SettingsScreen(prefs) { screen = Screen.MAIN }
                    Screen.REPORT -> ReportScreen(prefs) { screen = Screen.MAIN }
                    Screen.MANAGE -> ManageScreen(prefs.key, prefs, onBack = { screen = Screen.MAIN },
                        onReport = { screen = Screen.REPORT },
                        onDeleteKey = { prefs.key = ""; key = ""; screen = Screen.MAIN })
                    Screen.MAIN -> Column(
                        Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        LaunchedEffect(Unit) {
                            if (prefs.key.isBlank()) return@LaunchedEffect
                            val r = withContext(Dispatchers.IO) { checkLicenseMainScreen(ctx, prefs.key) }
                            if (r is LicenseResult.Active) prefs.storeActive(prefs.key, r)
                            show(r.userMessage())
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically) {
                            texts.appTitle()
                            Box {
                                TextButton({ menu = true }) { Text(if (menu) "✕" else "⋮") }
                                DropdownMenu(menu, { menu = false }) {
                                    @Composable
                                    fun item(text: @Composable () -> Unit, go: () -> Unit) =
                                        DropdownMenuItem(text = text, onClick = { menu = false; go() })
                                    item(texts.settingsMenuLabel) { screen = Screen.SETTINGS }
                                    item(texts.helpMenuLabel) { dialog = Dialog.HELP }
                                    item(texts.reportMenuLabel) { screen = Screen.REPORT }
                                    item(texts.manageMenuLabel) { screen = Screen.MANAGE }
                                    item(texts.aboutMenuLabel) { dialog = Dialog.ABOUT }
                                    item(texts.deleteKeyMenuLabel) { dialog = Dialog.DELETE_KEY }
                                }
                            }
                        }
                        OutlinedTextField(key, { key = it.trim() }, Modifier.fillMaxWidth(), singleLine = true,
                            placeholder = { Text(if (key.isEmpty()) "Ключ доступа" else "") })
                        if (info.isNotEmpty()) Text(info)

                        Button(
                            onClick = {
                                if (status != VpnStatus.OFF) CydeTraVpnService.stop(ctx)
                                else requestVpnPermission { granted ->
                                    if (granted) scope.launch {
                                        // The key in the field is the one checked and kept; only Active connects.
                                        prefs.key = key
                                        val r = withContext(Dispatchers.IO) { checkLicenseConnect(ctx, key) }
                                        if (r is LicenseResult.Active) { prefs.storeActive(key, r); CydeTraVpnService.start(ctx) }
                                        else show(r.userMessage())
                                    }
                                }
                            },
                            modifier = Modifier.size(180.dp),
                            shape = CircleShape,
                            colors = ButtonDefaults.buttonColors(containerColor = when (status) {
                                VpnStatus.ON -> Color(0xFF2E7D32)
                                VpnStatus.CONNECTING -> Color(0xFFF9A825)
                                VpnStatus.BLOCKED -> Red
                                VpnStatus.OFF -> Color(0xFF455A64)
                            }, contentColor = Color.White),
                        ) { Text(if (status == VpnStatus.OFF) "Подключить" else "Отключить") }
                        Text(tunnel.text())

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for ((m, name) in listOf(RouteMode.NORMAL to "Обычный", RouteMode.OPTIMAL to "Оптимальный")) {
                                FilterChip(mode == m, {
                                    prefs.mode = m; mode = m
                                    if (status != VpnStatus.OFF) CydeTraVpnService.reconnect(ctx)
                                }, label = { Text(name) })
                            }
                        }
                    }
                }
            }
        }

        when (dialog) {
            Dialog.HELP -> AlertDialog(
                onDismissRequest = { dialog = Dialog.NONE },
                confirmButton = { TextButton({ dialog = Dialog.NONE }, content = texts.gotItLabel) },
                title = texts.helpTitle,
                text = texts.helpText,
            )
            Dialog.ABOUT -> AlertDialog(
                onDismissRequest = { dialog = Dialog.NONE },
                confirmButton = { TextButton({ dialog = Dialog.NONE }, content = texts.closeLabel) },
                title = texts.appTitle,
                text = { Text("Версия ${ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName}") },
            )
            Dialog.DELETE_KEY -> AlertDialog(
                onDismissRequest = { dialog = Dialog.NONE },
                confirmButton = {
                    TextButton({ prefs.key = ""; key = ""; dialog = Dialog.NONE }, content = texts.deleteButtonLabel)
                },
                dismissButton = { TextButton({ dialog = Dialog.NONE }, content = texts.cancelLabel) },
                title = texts.deleteKeyTitle,
                text = texts.deleteKeyText,
            )
            Dialog.NONE -> {}
        }
    }
}
