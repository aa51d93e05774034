package com.cydetra.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.cydetra.vpn.vpn.CydeTraVpnService
import com.cydetra.vpn.vpn.RouteMode
import com.cydetra.vpn.vpn.TunnelState
import com.cydetra.vpn.vpn.VpnPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val host = ServiceHost()
    init { Ui.pauseEndlessFrames() }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val ui = Ui(activity)
    private val prefs = VpnPrefs(activity)

    @After fun close() = host.close()

    @Test
    fun typedKeyGoesToLicenceServerAndItsRefusalShows() {
        ui.type("Ключ доступа", "0123456789abcdef0123456789abcdef")
        ui.click("Проверить ключ")
        ui.waitFor("Нет связи с сервером ключей.")
        assertEquals("", prefs.key)
    }

    @Test
    fun connectButtonConnectsModeReconnectsSecondPressDisconnects() {
        host.licensed()
        ui.click("Подключить")
        host.await("connection") { it is TunnelState.Connected }
        ui.waitFor("Подключено: Оптимальный")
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
        fun open(item: String, shows: String, back: String) {
            ui.click("⋮")
            ui.click(item)
            ui.waitFor(shows)
            ui.click(back)
            ui.waitFor("Проверить ключ")
        }
        open("Настройки", "Выбрать приложения-исключения", "Готово")
        open("Справка", "Справка", "Понятно")
        open("Сообщить о проблеме", "Описание проблемы", "Назад")
        open("Управление подпиской", "Управление подпиской", "Назад")
        open("О приложении", "Версия", "Закрыть")
        prefs.key = "0123456789abcdef0123456789abcdef"
        ui.click("⋮")
        ui.click("Удалить ключ доступа")
        ui.waitFor("Удалить ключ доступа?")
        ui.click("Удалить")
        ui.waitFor("Проверить ключ")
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
        ui.clickBeside("Kill Switch: без VPN трафик не идёт")
        ui.clickBeside("Автоподключение при включении телефона")
        ui.clickBeside("Эко-режим: усыплять ядро при простое")
        ui.type("Минут простоя", "999")
        ui.click("Выбрать приложения-исключения")
        ui.clickBeside("Банк", -1)
        ui.click("Готово")
        ui.click("Готово")
        ui.waitFor("Проверить ключ")
        assertEquals(listOf(false, true, true, 240), listOf(prefs.killSwitch, prefs.autoConnect, prefs.ecoEnabled, prefs.ecoMinutes))
        host.licensed()
        CydeTraVpnService.start(activity)
        host.await("connection") { it is TunnelState.Connected }
        assertTrue("org.example.bank" in ShadowVpnBuilder.disallowed)
    }
}
