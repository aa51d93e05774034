/*
 * Drives MainActivity through its semantics tree with Ui, while ServiceHost delivers the service
 * intents the screen starts. The tests cover key entry, route mode change and disconnect, the
 * overflow menu's screens, settings reaching the service, subscription device management and
 * problem reports. Each test gets a new activity, prefs on its context, and a host whose tunnel is
 * stopped after the test.
 */
package com.cydetra.vpn

import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.cydetra.vpn.vpn.CydeTraVpnService
import com.cydetra.vpn.vpn.RouteMode
import com.cydetra.vpn.vpn.TunnelState
import com.cydetra.vpn.vpn.VpnPrefs
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Declared before the activity so that its init has granted VPN consent and reset the shared
     * tunnel state to Disconnected before the main screen first reads them.
     */
    private val host = ServiceHost()
    /**
     * Property initializers run in declaration order, so this runs before the activity below is
     * built; without it, popups keep a settle from ending.
     */
    init { Ui.pauseEndlessFrames() }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val ui = Ui(activity)
    private val prefs = VpnPrefs(activity)

    @After fun close() = host.close()

    @Test
    fun connectChecksTheTypedKeyAndARefusalBringsNoTunnel() {
        host.licensed()
        // The typed key has spaces around it and upper-case letters; the assertion below expects
        // it trimmed with its case kept. The key server cannot be reached, so no service intent is
        // started and the tunnel stays disconnected, even though licensed() wrote a valid licence.
        ui.type("Ключ доступа", " 9F8E7D6C5B4A39281706F5E4D3C2B1A0 ")
        ui.click("Подключить")
        ui.waitFor("Нет связи с сервером ключей.")
        assertEquals("9F8E7D6C5B4A39281706F5E4D3C2B1A0", prefs.key)
        assertNull(shadowOf(activity.application).nextStartedService)
        assertEquals(TunnelState.Disconnected, CydeTraVpnService.state.value)
    }

    @Test
    fun routeModeReconnectsAndDisconnectButtonStops() {
        host.licensed()
        CydeTraVpnService.start(activity)
        host.await("connection") { it is TunnelState.Connected }
        ui.waitFor("Подключено: Оптимальный")
        // Picking another route mode while connected reconnects under the new mode's name and
        // stores it as RouteMode.NORMAL.
        ui.click("Обычный")
        host.await("reconnection") { it == TunnelState.Connected("Обычный") }
        ui.waitFor("Подключено: Обычный")
        assertEquals(RouteMode.NORMAL, prefs.mode)
        ui.click("Отключить")
        host.await("disconnection") { it == TunnelState.Disconnected }
        ui.waitFor("Подключить")
    }

    @Test
    fun menuItemsOpenWhatTheyName() {
        // Each menu item must show its screen, and its back control must lead to the main screen,
        // which the connect button marks.
        fun open(item: String, shows: String, back: String) {
            ui.click("⋮")
            ui.click(item)
            ui.waitFor(shows)
            ui.click(back)
            ui.waitFor("Подключить")
        }
        open("Настройки", "Выбрать приложения-исключения", "Готово")
        open("Справка", "Справка", "Понятно")
        open("Сообщить о проблеме", "Описание проблемы", "Назад")
        open("Управление подпиской", "Управление подпиской", "Назад")
        open("О приложении", "Версия", "Закрыть")
        prefs.key = "0123456789abcdef0123456789abcdef"
        ui.click("⋮")
        // Removing the key asks for confirmation first; clicking Удалить in the dialog clears the
        // key to an empty string.
        ui.click("Удалить ключ доступа")
        ui.waitFor("Удалить ключ доступа?")
        ui.click("Удалить")
        ui.waitFor("Подключить")
        assertEquals("", prefs.key)
    }

    @Test
    fun settingsAreSavedAndReadByTheServiceOnItsNextStart() {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.bank"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.bank"; nonLocalizedLabel = "Банк" }
        })
        ui.click("⋮")
        ui.click("Настройки")
        // Each click flips a switch from its stored value. The expected false, true, true means
        // the kill switch started on and the other two started off.
        ui.clickBeside("Kill Switch: без VPN трафик не идёт")
        ui.clickBeside("Автоподключение при включении телефона")
        ui.clickBeside("Эко-режим: усыплять ядро при простое")
        // 999 passes the field's three-digit filter and is clamped to 240 on save.
        ui.type("Минут простоя", "999")
        ui.click("Выбрать приложения-исключения")
        // The checkbox sits before its label in the row, hence the offset -1.
        ui.clickBeside("Банк", -1)
        // The first Готово closes the picker and the second saves the form.
        ui.click("Готово")
        ui.click("Готово")
        ui.waitFor("Подключить")
        assertEquals(listOf(false, true, true, 240), listOf(prefs.killSwitch, prefs.autoConnect, prefs.ecoEnabled, prefs.ecoMinutes))
        host.licensed()
        CydeTraVpnService.start(activity)
        host.await("connection") { it is TunnelState.Connected }
        // ShadowVpnBuilder records each package passed to addDisallowedApplication, so this shows
        // the service read the saved exclusions when it built the tunnel.
        assertTrue("org.example.bank" in ShadowVpnBuilder.disallowed)
    }

    @Test
    fun manageScreenChangesDevicesOnTheKeyServer() {
        prefs.key = "0123456789abcdef0123456789abcdef"
        ui.click("⋮")
        ui.click("Управление подпиской")
        ui.waitFor("Ноутбук")
        ui.click("Переименовать")
        ui.type("Новое имя", "  ")
        ui.click("Сохранить")
        // A blank name brings neither an error nor a success message within half a second.
        ui.settle(500)
        assertEquals(listOf(null, null), listOf(ui.find("Пустое имя."), ui.find("Название сохранено")))
        ui.click("Переименовать")
        ui.type("Новое имя", "Телефон")
        ui.click("Сохранить")
        ui.waitFor("Название сохранено")
        ui.click("🙂")
        // The first click opens the icon choice; the second picks a new icon.
        ui.click("🎮")
        ui.waitFor("Иконка сохранена")
        assertTrue(ui.texts().containsAll(listOf("🎮", "Телефон")))
        ui.click("Отвязать")
        // The first click asks for confirmation. Ui searches the topmost window first, so the
        // second click hits the dialog's button.
        ui.click("Отвязать")
        ui.waitFor("Устройство отвязано")
        assertEquals(null, ui.find("Телефон"))
        ui.click("Скопировать ключ")
        assertEquals(prefs.key, activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        ui.click("Продлить на сайте")
        // Renewal starts another activity with the site's address rather than staying inside the
        // app.
        assertEquals("https://vpn-site.example", shadowOf(activity).nextStartedActivity.dataString)
        ui.click("Удалить ключ")
        ui.waitFor("Удалить ключ?")
        ui.click("Удалить")
        ui.waitFor("Подключить")
        assertEquals("", prefs.key)
    }

    @Test
    fun reportIsCheckedOnScreenThenReachesTheSupportServer() {
        ui.click("⋮")
        ui.click("Сообщить о проблеме")
        fun send(text: String, mail: String) {
            ui.type("Описание проблемы", text)
            ui.type("Ваша почта для ответа", mail)
            ui.click("Отправить")
        }
        send("abc", "me@example.org")
        ui.waitFor("Опишите проблему хотя бы парой слов.")
        send("VPN не подключается", "me@example")
        ui.waitFor("Укажите почту, на которую мы ответим.")
        send("VPN не подключается", "me@example.org")
        ui.waitFor("Спасибо! Обращение T-")
        // The last line of this JSON-lines file holds the report just sent, with the text and
        // contact as typed.
        val sent = File("target/support-reports.jsonl").readLines().map(::JSONObject).last()
        assertEquals(listOf("VPN не подключается", "me@example.org"), listOf(sent.getString("text"), sent.getString("contact")))
    }
}
