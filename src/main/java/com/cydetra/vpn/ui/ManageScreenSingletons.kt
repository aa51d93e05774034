/*
 * Holds the fixed Russian-language texts of the device and key management UI as composable lambdas
 * stored in top-level values. Each lambda is built once, so the same instance is passed on every
 * recomposition. Values typed RowScope.() -> Unit fit the content slot of Material 3 buttons, and
 * the plain () -> Unit values fit title, text or label slots. Each value only emits one Text,
 * holds no state and needs no call order.
 */
package com.cydetra.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val readyButtonLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

internal val iconButtonLabel: @Composable RowScope.() -> Unit = { Text("Иконка") }

internal val nameButtonLabel: @Composable RowScope.() -> Unit = { Text("Название") }

/**
 * Same text and colour as unbindLabelRed, but a separate instance, so editing one leaves the other
 * unchanged.
 */
internal val unbindButtonLabel: @Composable RowScope.() -> Unit = { Text("Отвязать", color = Red) }

internal val copyKeyLabel: @Composable RowScope.() -> Unit = { Text("Скопировать ключ") }

internal val buyRenewLabel: @Composable RowScope.() -> Unit = { Text("Купить / продлить на сайте") }

internal val reportProblemLabel: @Composable RowScope.() -> Unit = { Text("Сообщить о проблеме") }

internal val deleteKeyLabel: @Composable RowScope.() -> Unit = { Text("Удалить ключ доступа") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val deviceNameTitle: @Composable () -> Unit = { Text("Название устройства") }

/**
 * The text only states a 20-character limit; this value enforces nothing.
 */
internal val maxLengthHint: @Composable () -> Unit = { Text("До 20 символов") }

internal val closeLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

internal val deviceIconTitle: @Composable () -> Unit = { Text("Иконка устройства") }

internal val unbindLabelRed: @Composable RowScope.() -> Unit = { Text("Отвязать", color = Red) }

internal val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val unbindQuestion: @Composable () -> Unit = { Text("Отвязать устройство?") }

internal val deleteLabelRed: @Composable RowScope.() -> Unit = { Text("Удалить", color = Red) }

internal val cancelLabelDialog: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val deleteKeyQuestion: @Composable () -> Unit = { Text("Удалить ключ доступа?") }

/**
 * One Text with no line limit, so the long sentence wraps within whatever width its slot gives it.
 */
internal val deleteKeyWarning: @Composable () -> Unit = {
    Text("Ключ будет удалён только с этого телефона. Чтобы снова пользоваться CydeTra, его нужно будет ввести заново.")
}

internal val backLabel: @Composable RowScope.() -> Unit = { Text("Назад") }

internal val doneLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

internal val whatHappenedTitle: @Composable () -> Unit = { Text("Что случилось") }

internal val replyEmailTitle: @Composable () -> Unit = { Text("Ваша почта для ответа") }
