/*
 * Holds fixed settings texts as composable lambdas built once in top-level values; the RowScope
 * ones suit button content, and the idle-minutes hint states 5 to 240 without checking it.
 */
package com.cydetra.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val settingsDoneLabel: @Composable RowScope.() -> Unit = { Text("Готово") }

internal val chooseExclusionsLabel: @Composable RowScope.() -> Unit = { Text("Выбрать приложения-исключения") }

internal val idleMinutesHint: @Composable () -> Unit = { Text("Минут простоя (5-240)") }

internal val doneLabelSettings: @Composable RowScope.() -> Unit = { Text("Готово") }
