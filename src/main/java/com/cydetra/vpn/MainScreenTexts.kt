/*
 * Holds the fixed Russian-language pieces of the main screen as stateless composable values:
 * dialog titles, the scrolling help text, the delete-key confirmation text, menu labels and button
 * labels. Each value only emits Text, or a Column of Text, and reads no shared state, so one
 * instance can be passed to any matching slot. The RowScope-typed values fit button content slots,
 * which lay their content out in a row.
 */
package com.cydetra.vpn

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cydetra.vpn.ui.Red

// Shared composable contents for the main screen's dialogs, buttons and menu items.
object MainScreenTexts {
    /**
     * Shows the app name as a plain title.
     */
    internal val appTitle: @Composable () -> Unit = {
        Text(text = "CydeTra")
    }

    /**
     * Label for subscription management, which help item 5 says covers the term, the device list
     * and unlinking devices.
     */
    internal val manageMenuLabel: @Composable () -> Unit = {
        Text(text = "Управление подпиской")
    }

    // Scrollable body of the help dialog.
    internal val helpText: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
        ) {
            // The five numbered paragraphs are separated by equal 8.dp spacers, and verticalScroll
            // lets long text scroll instead of being clipped on short screens.
            Text(text = "1. Вставьте ключ доступа, который вы получили на сайте, и нажмите большую кнопку подключения.")
            Spacer(modifier = Modifier.height(height = 8.dp))
            // Describes the two routing modes: «Обычный» sends all traffic through the VPN, and
            // «Оптимальный» lets games, banks, Госуслуги and .ru sites go direct.
            Text(
                text = "2. Режим «Обычный» пускает весь трафик через VPN. Режим «Оптимальный» открывает игры, банки, Госуслуги и сайты .ru напрямую.",
            )
            Spacer(modifier = Modifier.height(height = 8.dp))
            Text(
                text = "3. Если какое-то приложение ругается на VPN, добавьте его в исключения: Настройки, затем «Выбрать приложения-исключения», и переподключитесь.",
            )
            Spacer(modifier = Modifier.height(height = 8.dp))
            Text(
                text = "4. Если не подключается, переподключитесь ещё раз или откройте меню и нажмите «Сообщить о проблеме»: сообщение придёт в поддержку.",
            )
            Spacer(modifier = Modifier.height(height = 8.dp))
            Text(
                text = "5. «Управление подпиской» показывает срок, список устройств, иконки и позволяет отвязать ненужное устройство.",
            )
        }
    }

    internal val deleteKeyTitle: @Composable () -> Unit = {
        Text(text = "Удалить ключ доступа?")
    }

    /**
     * Warns that deletion affects only this phone and that the key must be entered again
     * afterwards.
     */
    internal val deleteKeyText: @Composable () -> Unit = {
        Text(
            text = "Ключ будет удалён только с этого телефона. Чтобы пользоваться CydeTra дальше, его нужно будет ввести заново.",
        )
    }

    /**
     * The destructive action is drawn in Red to set it apart from the neutral menu entries.
     */
    internal val deleteKeyMenuLabel: @Composable () -> Unit = {
        Text(text = "Удалить ключ доступа", color = Red)
    }

    internal val settingsMenuLabel: @Composable () -> Unit = {
        Text(text = "Настройки")
    }

    internal val helpMenuLabel: @Composable () -> Unit = {
        Text(text = "Справка")
    }

    internal val reportMenuLabel: @Composable () -> Unit = {
        Text(text = "Сообщить о проблеме")
    }

    /**
     * "Понятно" acknowledges and closes the help dialog text.
     */
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Понятно")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val aboutMenuLabel: @Composable () -> Unit = {
        Text(text = "О приложении")
    }

    /**
     * Shows the same text as helpMenuLabel but is a separate instance, so editing one label
     * leaves the other unchanged.
     */
    internal val helpTitle: @Composable () -> Unit = {
        Text(text = "Справка")
    }

    /**
     * Red confirm button for deleting the key, paired with the "Отмена" cancel label.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить", color = Red)
    }
}
