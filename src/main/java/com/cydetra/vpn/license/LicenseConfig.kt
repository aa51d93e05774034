/*
 * Holds the constants LicenseClient reads: the endpoint, the Ed25519 key and TLS pin used for
 * verification, and the two time windows for clock skew and offline caching.
 */
package com.cydetra.vpn.license

/**
 * Конфиг сервера лицензий.
 *
 * Константы (публичные, не секреты — зашиты в APK):
 *  - SERVER_PUBKEY_B64: Ed25519 public key сервера для проверки подписи ответов.
 *  - TLS_PIN_SHA256: SHA-256 DER-кодировки leaf-сертификата сервера.
 */
object LicenseConfig {
    const val HOST = "license-server.example"
    const val PORT = 5443

    /** HOST and PORT, unless the system properties cydetra.license.host / .port point elsewhere. */
    val host: String get() = System.getProperty("cydetra.license.host") ?: HOST
    val port: Int get() = System.getProperty("cydetra.license.port")?.toIntOrNull() ?: PORT

    /**
     * verify decodes this with Base64.DEFAULT and builds the public key from the decoded bytes.
     */
    const val SERVER_PUBKEY_B64 = "BMvC8bZCY2usgDxhia+SHHcijM9WFBRca6yC5xGYZ0Q="

    // пин текущего leaf-сертификата
    const val TLS_PIN_SHA256 = "21335921eb8fdfd34467ddc5bb9f92c1072ff80ff2ecabbedd3b7bbdc66f0b9f"

    /** |now - ts| допустимый — режет обход через перевод часов. */
    const val MAX_CLOCK_SKEW_MS = 12 * 60 * 60 * 1000L
    /** Оффлайн-пропуск: сколько можно работать по последнему ВАЛИДНОМУ ответу. */
    const val OFFLINE_GRACE_MS = 72 * 60 * 60 * 1000L
}
