/*
 * Settings that the tunnel service reads on its next start: excluded apps, kill switch,
 * auto-connect and eco mode with its idle minutes. Changes are saved to VpnPrefs on «Готово».
 */
package com.cydetra.vpn.ui

import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.cydetra.vpn.vpn.VpnPrefs

/**
 * Edits live in local state seeded from prefs and are written back only by the save button, which
 * then calls onBack. While picking is true, the column shows the app picker instead of the form.
 */
@Composable
fun SettingsScreen(prefs: VpnPrefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Each state is seeded once by a remember with no key, so a change to prefs made elsewhere
    // does not reach this form while it stays composed.
    val killSwitch = remember { mutableStateOf(prefs.killSwitch) }
    val autoConnect = remember { mutableStateOf(prefs.autoConnect) }
    val eco = remember { mutableStateOf(prefs.ecoEnabled) }
    // Kept as text so the field can hold an empty or partial entry; it becomes a number only on
    // save.
    val minutes = remember { mutableStateOf(prefs.ecoMinutes.toString()) }
    val excluded = remember { mutableStateOf(prefs.excluded) }
    val picking = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (picking.value) {
            // Queried once while the picker branch stays composed, so leaving and reopening the
            // picker reads the installed list again. The app's own package is left out, and the
            // list is sorted by label ignoring case.
            val apps = remember {
                ctx.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                    .filter { it.packageName != ctx.packageName }
                    .map { it.packageName to ctx.packageManager.getApplicationLabel(it).toString() }
                    .sortedBy { it.second.lowercase() }
            }
            apps.forEach { (pkg, label) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking adds the package to the local exclusion collection and unticking
                    // removes it; nothing reaches prefs until the form is saved.
                    Checkbox(pkg in excluded.value, { on -> excluded.value = if (on) excluded.value + pkg else excluded.value - pkg })
                    Text(label)
                }
            }
            Button({ picking.value = false }, Modifier.fillMaxWidth(), content = doneLabelSettings)
            // Ends the column here so the form is not composed under the picker. The button above
            // only closes the picker and keeps the ticks in local state.
            return@Column
        }
        Text("Настройки", style = MaterialTheme.typography.titleLarge)
        // Each switch writes straight into the state it is given, so one helper serves all three
        // flags.
        @Composable
        fun toggle(label: String, state: androidx.compose.runtime.MutableState<Boolean>) =
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(label)
                Switch(state.value, { state.value = it })
            }
        toggle("Kill Switch: без VPN трафик не идёт", killSwitch)
        toggle("Автоподключение при включении телефона", autoConnect)
        toggle("Эко-режим: усыплять ядро при простое", eco)
        OutlinedTextField(
            minutes.value, { v -> minutes.value = v.filter(Char::isDigit).take(3) },
            Modifier.fillMaxWidth(), enabled = eco.value, singleLine = true, label = idleMinutesHint,
        )
        Text("Исключения: ${excluded.value.size}")
        OutlinedButton({ picking.value = true }, Modifier.fillMaxWidth(), content = chooseExclusionsLabel)
        Button(
            {
                prefs.killSwitch = killSwitch.value
                prefs.autoConnect = autoConnect.value
                prefs.ecoEnabled = eco.value
                // An empty entry keeps the stored minutes, and any number is clamped to 5..240:
                // 999 saves 240 and 2 saves 5.
                prefs.ecoMinutes = (minutes.value.toIntOrNull() ?: prefs.ecoMinutes).coerceIn(5, 240)
                prefs.excluded = excluded.value
                onBack()
            },
            Modifier.fillMaxWidth(), content = settingsDoneLabel,
        )
    }
}
