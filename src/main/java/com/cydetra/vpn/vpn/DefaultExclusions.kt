/*
 * Holds a fixed, read-only set of Android package names; the object has no logic, so every reader
 * gets the same set.
 */
package com.cydetra.vpn.vpn

/**
 * Пакеты, исключаемые по умолчанию.
 */
object DefaultExclusions {
    /**
     * setOf drops duplicates, so a name listed twice would count once.
     */
    val packages: Set<String> = setOf(
        "ru.rostel",
        "ru.oneme.app",
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.ozon.fintech.finance",
        "ru.ozon.app.android",
        "com.wildberries.ru",
        "ru.beru.android",
        "com.avito.android",
        "ru.yandex.taxi",
        "ru.yandex.yandexmaps",
        "com.vkontakte.android",
        "ru.mts.mymts",
        "ru.rzd.pass",
        "ru.dublgis.dgismobile",
        "ru.aviasales",
        "ru.hh.android",
        "ru.kinopoisk",
    )
}
