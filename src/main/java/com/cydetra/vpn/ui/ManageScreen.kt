/*
 * Builds two Compose screens: one for managing a subscription key and its linked devices, and one
 * for sending a problem report. The management screen keeps the latest key info from the server in
 * a single state value. Every server call goes through runAction, which runs the request off the
 * main thread and swaps in the key info that the call returns. The screen's dialogs are driven by
 * one nullable state: setting it opens a dialog, and clearing it closes the dialog. The report
 * screen checks its form and then sends a JSON payload built by buildPayload, which also carries a
 * zipped text file of device and settings details.
 */
package com.cydetra.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydetra.vpn.license.LicenseClient
import com.cydetra.vpn.net.HnApi
import com.cydetra.vpn.vpn.VpnPrefs
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Shared colours for the screens: panel background, accent border, success text, error text and
 * secondary text.
 */
private val PanelBg = Color(0xFF161B22)
private val Neon = Color(0xFF4CC9F0)
private val Green = Color(0xFF7EE787)
internal val Red = Color(0xFFFF6B6B)
private val Gray = Color(0xFF9AA4B2)

/**
 * Icons a device can be given; the management screen shows index 1 when a device has no icon, and
 * the picker lays the ten entries out as two rows of five.
 */
val DEVICE_ICONS = listOf("🔑", "📱", "💻", "📺", "🚗", "🏠", "🎮", "💼", "😼", "🖥️")

/**
 * Formats the time left until an epoch-millisecond deadline as whole days and hours, using integer
 * division on the difference from now. For example, 90,000,000 ms left gives d = 1 and h =
 * 3,600,000 / 3,600,000 = 1, so the result is "ещё 1 дн. 1 ч.".
 */
fun leftText(untilMs: Long): String {
    // Zero or a negative deadline means no deadline is known, which is different from a deadline
    // that has already passed.
    if (untilMs <= 0) return "—"
    val diff = untilMs - System.currentTimeMillis()
    if (diff <= 0) return "срок истёк"
    val d = diff / 86_400_000
    val h = (diff % 86_400_000) / 3_600_000
    return when {
        d > 0 -> "ещё $d дн. $h ч."
        h > 0 -> "ещё $h ч."
        else -> "меньше часа"
    }
}

/**
 * Maps the server's status codes to display labels; an empty or unknown code shows a dash.
 */
private fun statusText(s: String) = when (s) {
    "active" -> "активна"
    "expired" -> "истекла"
    "blocked" -> "заблокирована"
    "new" -> "ещё не активирована"
    else -> "—"
}

/**
 * Rounded card with a thin translucent border; the caller's content is placed in a column with 8
 * dp between children.
 */
@Composable
private fun Panel(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(PanelBg)
            .border(1.dp, Neon.copy(alpha = 0.35f), RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/**
 * Runs one server call for the management screen and routes its outcome into the shared states.
 * Every action block returns a fresh KeyInfo, so a successful rename, icon change or unlink
 * refreshes the whole screen without a separate reload.
 */
private fun runAction(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    errState: MutableState<String>,
    noteState: MutableState<String>,
    infoState: MutableState<HnApi.KeyInfo?>,
    okMsg: String,
    block: () -> HnApi.KeyInfo,
) {
    // The loading flag is set and old messages are cleared synchronously, before the coroutine
    // starts, so the UI changes in the same frame as the tap.
    loadingState.value = true
    errState.value = ""
    noteState.value = ""
    scope.launch {
        try {
            // The block runs on the IO dispatcher, because it does blocking network work.
            infoState.value = withContext(Dispatchers.IO) { block() }
            // An empty okMsg, as on the first load, leaves no confirmation text, because the
            // screen shows the note only when it is non-empty.
            noteState.value = okMsg
        } catch (e: HnApi.ApiException) {
            // On an API error the previous key info stays on screen, and only the error text
            // changes.
            errState.value = e.message ?: "Ошибка"
        }
        loadingState.value = false
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context. runCatching drops a
 * failure, such as no app being able to handle the link, so the tap does nothing instead of
 * crashing.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * Shows the subscription, the linked devices and the account actions for one key. On first entry
 * it fetches the key info, and the dialog handlers later change it through runAction.
 */
@Composable
fun ManageScreen(key: String, prefs: VpnPrefs, onBack: () -> Unit, onReport: () -> Unit, onDeleteKey: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The hardware id is shortened to 12 characters and kept across recompositions. It is compared
    // with the first 12 characters of each device id to mark the current device.
    val hwid = remember { LicenseClient(ctx).hwid().take(12) }
    val info = remember { mutableStateOf<HnApi.KeyInfo?>(null) }
    val loading = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The dialog to show, if any; null means none is open.
    val dlg = remember { mutableStateOf<Dlg?>(null) }

    // Keyed on Unit, so the initial fetch runs once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        runAction(scope, loading, err, note, info, "") {
            HnApi.keyInfo(key)
        }
    }

    // Stays null until the first successful fetch, so the sections below that need server data
    // stay hidden until then.
    val d = info.value

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Управление подпиской", style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onBack) { Text("Назад") }
        }

        // Подписка
        Panel {
            Text("Подписка", color = Gray, fontSize = 13.sp)
            Text("Тариф: ${d?.tariff?.ifEmpty { "CydeTra" } ?: "—"}", fontWeight = FontWeight.Bold)
            Text("Статус: ${statusText(d?.status ?: "")}")
            // The locally stored licence deadline is preferred because it gives days and hours;
            // the server's daysLeft is only used when no local deadline is stored.
            val days = when {
                prefs.licenseUntilMs > 0 -> leftText(prefs.licenseUntilMs)
                d != null && d.daysLeft > 0 -> "ещё ${d.daysLeft} дн."
                else -> "—"
            }
            Text("Осталось: $days", color = Green, fontWeight = FontWeight.Bold)
            if (d != null) Text("Устройства: ${d.devices.size} из ${d.limit}", color = Gray, fontSize = 14.sp)
        }

        if (loading.value) Text("Загрузка…", color = Gray)
        if (err.value.isNotEmpty()) Text(err.value, color = Red)
        if (note.value.isNotEmpty()) Text(note.value, color = Green)

        // Устройства
        if (d != null) {
            Text("Устройства", style = MaterialTheme.typography.titleMedium)
            if (d.devices.isEmpty()) Text("Пока нет подключённых устройств.", color = Gray)
            // The current device gets no unlink button, so a user cannot detach the phone they are
            // using from this screen.
            d.devices.forEach { dev ->
                val isThis = dev.id.take(12) == hwid
                Panel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            dev.icon.ifEmpty { DEVICE_ICONS[1] },
                            fontSize = 30.sp,
                            modifier = Modifier.clickable { dlg.value = Dlg.Icon(dev) }.padding(end = 12.dp),
                        )
                        Column(Modifier.weight(1f)) {
                            Text(dev.name, fontWeight = FontWeight.Bold, maxLines = 1)
                            when {
                                isThis -> Text("Это устройство", color = Green, fontSize = 13.sp)
                                // lastSeen is in seconds, so it is multiplied by 1000 to get the
                                // milliseconds that Date expects.
                                dev.lastSeen > 0 -> Text(
                                    "Был в сети: " + SimpleDateFormat("dd.MM HH:mm", Locale("ru"))
                                        .format(Date(dev.lastSeen * 1000)),
                                    color = Gray, fontSize = 13.sp,
                                )
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        TextButton({ dlg.value = Dlg.Icon(dev) }) { Text("🙂") }
                        TextButton({ dlg.value = Dlg.Rename(dev) }) { Text("Переименовать", maxLines = 1) }
                        if (!isThis) TextButton({ dlg.value = Dlg.Remove(dev) }) { Text("Отвязать", maxLines = 1) }
                    }
                }
            }
            // swapsLeft comes straight from the server; the screen does not count swaps itself.
            Text("Заменять устройства можно не чаще нескольких раз в сутки. Осталось замен сегодня: ${d.swapsLeft}.",
                color = Gray, fontSize = 13.sp)
        }

        // Добавление устройства — если место в тарифе осталось
        if (d != null && d.devices.size < d.limit) {
            Panel {
                Text("Добавить устройство", fontWeight = FontWeight.Bold)
                Text(
                    "Свободно мест: ${d.limit - d.devices.size}. Установите CydeTra на другом устройстве и вставьте " +
                        "там этот же ключ — оно добавится автоматически.",
                    color = Gray, fontSize = 13.sp,
                )
                // Copies the raw key so the user can paste it on another device, and reports this
                // through the same note line as the server actions.
                OutlinedButton(
                    onClick = {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("CydeTra", key))
                        note.value = "Ключ скопирован"
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Скопировать ключ") }
            }
        }

        OutlinedButton(onClick = { openUrl(ctx, "https://vpn-site.example") }, modifier = Modifier.fillMaxWidth()) {
            Text("Продлить на сайте")
        }
        OutlinedButton(onClick = onReport, modifier = Modifier.fillMaxWidth()) { Text("Сообщить о проблеме") }
        // Only opens a confirmation dialog; the key is removed when the dialog's confirm button
        // calls onDeleteKey.
        Button(
            onClick = { dlg.value = Dlg.DeleteKey },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Red.copy(alpha = 0.85f)),
        ) { Text("Удалить ключ") }

        Spacer(Modifier.height(24.dp))
    }

    // ── Диалоги ──────────────────────────────────────────────────────────
    when (val st = dlg.value) {
        is Dlg.Rename -> {
            // Keyed on the dialog state, so each new rename dialog starts from that device's
            // current name rather than from text left in an earlier dialog.
            val text = remember(st) { mutableStateOf(st.d.name) }
            AlertDialog(
                onDismissRequest = { dlg.value = null },
                title = { Text("Переименовать устройство") },
                text = {
                    OutlinedTextField(
                        text.value,
                        { text.value = it.take(20) },
                        label = { Text("Новое имя") },
                        singleLine = true,
                    )
                },
                confirmButton = {
                    TextButton({
                        // The dialog closes even when the trimmed name is blank, but no request is
                        // sent in that case.
                        val name = text.value.trim()
                        dlg.value = null
                        if (name.isNotEmpty()) runAction(scope, loading, err, note, info, "Название сохранено") {
                            HnApi.renameDevice(key, st.d.id, name)
                        }
                    }) { Text("Сохранить") }
                },
                dismissButton = { TextButton({ dlg.value = null }) { Text("Отмена") } },
            )
        }
        is Dlg.Icon -> {
            AlertDialog(
                onDismissRequest = { dlg.value = null },
                title = { Text("Иконка устройства") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // chunked(5) splits the icon list into rows of at most five.
                        DEVICE_ICONS.chunked(5).forEach { row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                row.forEach { em ->
                                    Text(
                                        em, fontSize = 30.sp,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(12.dp))
                                            .clickable {
                                                // The picker closes before the request starts, so
                                                // progress and the result show on the main screen.
                                                dlg.value = null
                                                runAction(scope, loading, err, note, info, "Иконка сохранена") {
                                                    HnApi.setIcon(key, st.d.id, em)
                                                }
                                            }
                                            .padding(8.dp),
                                    )
                                }
                            }
                        }
                    }
                },
                confirmButton = { TextButton({ dlg.value = null }) { Text("Закрыть") } },
            )
        }
        is Dlg.Remove -> {
            AlertDialog(
                onDismissRequest = { dlg.value = null },
                title = { Text("Отвязать устройство?") },
                text = { Text("«${st.d.name}» потеряет доступ по этому ключу. Заменять устройства можно ограниченное число раз в сутки.") },
                confirmButton = {
                    TextButton({
                        // The server's reply holds the updated device list, so the unlinked device
                        // drops out of the list when the call succeeds.
                        dlg.value = null
                        runAction(scope, loading, err, note, info, "Устройство отвязано") {
                            HnApi.removeDevice(key, st.d.id)
                        }
                    }) { Text("Отвязать") }
                },
                dismissButton = { TextButton({ dlg.value = null }) { Text("Отмена") } },
            )
        }
        // Confirming only clears the dialog and calls onDeleteKey; forgetting the key is up to the
        // caller.
        Dlg.DeleteKey -> {
            AlertDialog(
                onDismissRequest = { dlg.value = null },
                title = { Text("Удалить ключ?") },
                text = { Text("Ключ забудется на этом устройстве. Отменить будет нельзя.") },
                confirmButton = {
                    TextButton({ dlg.value = null; onDeleteKey() }) { Text("Удалить") }
                },
                dismissButton = { TextButton({ dlg.value = null }) { Text("Отмена") } },
            )
        }
        // No dialog is shown.
        null -> {}
    }
}

/** Which dialog of the management screen is open, with the device it acts on. */
private sealed class Dlg {
    data class Rename(val d: HnApi.Device) : Dlg()
    data class Icon(val d: HnApi.Device) : Dlg()
    data class Remove(val d: HnApi.Device) : Dlg()
    data object DeleteKey : Dlg()
}

// ── Экран «Сообщить о проблеме» ──────────────────────────────────────────
private val EMAIL_RE = Regex("^[^@\\s]{1,64}@[^@\\s]{1,200}\\.[^@\\s]{2,20}$")

/**
 * Collects a problem description and a reply email, checks both, and sends them with diagnostic
 * data. When the server returns a report id, the form is replaced by a thank-you message.
 */
@Composable
fun ReportScreen(prefs: VpnPrefs, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val problem = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Holds the report id returned by the server; while it is empty the form is shown.
    val ticket = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text("Сообщить о проблеме", style = MaterialTheme.typography.titleLarge)
            OutlinedButton(onBack) { Text("Назад") }
        }

        if (ticket.value.isNotEmpty()) {
            Text(
                "Спасибо! Обращение ${ticket.value} отправлено. Ответ придёт на указанную почту.",
                color = Green,
            )
            Button(onBack, modifier = Modifier.fillMaxWidth()) { Text("Вернуться") }
        } else {
            Text(
                "Опишите, что не работает. Мы получим сообщение вместе с техническими данными устройства " +
                    "(без ключа) и ответим на вашу почту.",
                color = Gray, fontSize = 14.sp,
            )
            // Input is cut to 3000 characters as the user types.
            OutlinedTextField(
                problem.value, { problem.value = it.take(3000) },
                modifier = Modifier.fillMaxWidth(), minLines = 5,
                label = { Text("Описание проблемы") },
            )
            // The email is cut to 120 characters as the user types.
            OutlinedTextField(
                email.value, { email.value = it.take(120) },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Ваша почта для ответа") },
            )
            if (err.value.isNotEmpty()) Text(err.value, color = Red)
            Button(
                onClick = {
                    val text = problem.value.trim()
                    val mail = email.value.trim()
                    if (text.length < 5) { err.value = "Опишите проблему хотя бы парой слов."; return@Button }
                    if (!EMAIL_RE.matches(mail)) { err.value = "Укажите почту, на которую мы ответим."; return@Button }
                    err.value = ""
                    sending.value = true
                    scope.launch {
                        try {
                            // buildPayload reads package info and builds a zip, so it runs on the
                            // IO dispatcher together with the send.
                            val id = withContext(Dispatchers.IO) {
                                HnApi.sendSupport(buildPayload(ctx, prefs, text, mail))
                            }
                            ticket.value = id
                        } catch (e: HnApi.ApiException) {
                            err.value = e.message ?: "Не удалось отправить."
                        }
                        // The sending flag is cleared after either success or an API error. While
                        // it is set, the button stays disabled, which stops a second tap from
                        // sending the same report twice.
                        sending.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending.value,
            ) { Text(if (sending.value) "Отправляем…" else "Отправить") }
        }
    }
}

/**
 * Builds the JSON body for a report: the user's text and email, summary fields, and a Base64 zip
 * with one info.txt file that describes the device and the VPN settings.
 */
private fun buildPayload(ctx: Context, prefs: VpnPrefs, text: String, contact: String): JSONObject {
    // A failed lookup or a null versionName is reported as "-".
    val app = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    }.getOrNull() ?: "-"
    // Only the first 8 characters of the hardware id are sent.
    val hwid = LicenseClient(ctx).hwid().take(8)
    val os = "Android ${Build.VERSION.RELEASE} (${Build.MANUFACTURER} ${Build.MODEL})"
    val access = leftText(prefs.licenseUntilMs)
    // Locale.US keeps the timestamp digits and format the same whatever the device language is.
    val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    val info = buildString {
        append("CydeTra support (Android)\n")
        append("time: $ts\n")
        append("device: $hwid\n")
        append("app: $app\n")
        append("os: $os\n")
        append("mode: ${prefs.mode}\n")
        append("kill_switch: ${prefs.killSwitch}\n")
        append("auto_connect: ${prefs.autoConnect}\n")
        append("eco: ${prefs.ecoEnabled}\n")
        append("subscription: $access\n")
        append("last_info: ${prefs.lastInfo}\n")
    }
    val zip = ByteArrayOutputStream()
    // use closes the ZipOutputStream, which writes the zip's central directory. Only after that
    // does the byte buffer hold a complete archive.
    ZipOutputStream(zip).use { z ->
        z.putNextEntry(ZipEntry("info.txt"))
        z.write(info.toByteArray(Charsets.UTF_8))
        z.closeEntry()
    }
    return JSONObject().apply {
        put("text", text); put("contact", contact); put("device", hwid)
        put("tariff", ""); put("access", access); put("vpn", ""); put("tun", "")
        put("app", "android $app"); put("os", os)
        // NO_WRAP keeps the Base64 text on one line without line breaks inside the JSON string.
        put("zip", Base64.encodeToString(zip.toByteArray(), Base64.NO_WRAP))
    }
}
