/*
 * Checks a license key online and, when the server cannot be reached, falls back to a cached
 * earlier answer. check posts the key, hwid, device model and a fresh nonce over a pinned TLS
 * connection, verifies the Ed25519 signature over the payload string, rejects a wrong nonce or a
 * stale ts, then hands the payload to map. map stores only active responses, together with a key
 * hash and a local save time, in preferences. fallbackOrError reads those three entries back and
 * recomputes the remaining time from the local clock. userMessage turns each result into UI text.
 */
package com.cydetra.vpn.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.abs
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Клиент лицензий: запрос к серверу ключей по TLS на порт 5443
 * и оффлайн-пропуск по сохранённому ответу.
 *
 * Безопасность:
 *  - TLS прибит к leaf-сертификату сервера (pin);
 *  - подпись Ed25519 от сервера проверяется до разбора payload;
 *  - nonce сверяем с посланным, ts — на свежесть.
 */
class LicenseClient(context: Context) {

    private val app = context.applicationContext
    /**
     * Holds three entries: resp, key_hash and saved_at. Only map writes them, and only for an
     * active status. fallbackOrError is their only reader.
     */
    private val prefs = app.getSharedPreferences("cydetra_license", Context.MODE_PRIVATE)

    /** Стабильный hwid (android_id+пакет → sha256). */
    fun hwid(): String {
        val androidId = Settings.Secure.getString(
            app.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // If ANDROID_ID is null, the empty string is hashed instead, so the result then depends
        // only on the package name. The output is always 64 lowercase hex characters.
        return sha256Hex("cydetra-v1|$androidId|${app.packageName}".toByteArray())
    }

    /** Главный метод. Блокирующий — звать с IO-диспетчера. */
    fun check(keyRaw: String): LicenseResult {
        // Both the request and the cached key hash use this normalized form, so " ABC " and "abc"
        // count as the same key.
        val key = keyRaw.trim().lowercase()
        if (key.isEmpty()) return LicenseResult.InvalidKey
        // This is 16 random bytes, written as 32 hex characters. The server must echo it inside
        // the signed payload, which is checked further down.
        val nonce = randomHex(16)
        val body = JSONObject().apply {
            put("key", key)
            put("hwid", hwid())
            put("os", Build.MODEL ?: "android")
            put("nonce", nonce)
        }.toString().toByteArray()

        return try {
            val conn = (URL("https://${LicenseConfig.host}:${LicenseConfig.port}/api/license")
                .openConnection() as HttpsURLConnection).apply {
                // This replaces the default trust checks: the handshake succeeds only if the leaf
                // certificate hash equals the pin.
                sslSocketFactory = pinnedFactory()
                // имя хоста не проверяется: сертификат сверяется по пину
                hostnameVerifier = HostnameVerifier { _, _ -> true }
                connectTimeout = 8000
                readTimeout = 10000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Rate limiting is returned directly and never falls back to the cache. Every other
            // non-200 code may be served from the cache.
            if (code == 429) return LicenseResult.RateLimited
            if (code != 200) return fallbackOrError(key, "HTTP $code")
            val raw = conn.inputStream.use { it.readBytes() }
            val resp = String(raw)
            val env = JSONObject(resp)
            val payloadStr = env.getString("payload")
            val sigB64 = env.getString("sig")
            // The signature covers the exact bytes of the payload string, so it is checked before
            // that string is parsed as JSON.
            if (!verify(payloadStr, sigB64)) return LicenseResult.BadSignature

            val p = JSONObject(payloadStr)
            // A mismatched nonce is reported as BadSignature, the same as a bad signature.
            if (p.optString("nonce") != nonce) return LicenseResult.BadSignature
            val nowMs = System.currentTimeMillis()
            // ts is in seconds. A missing ts becomes 0, which is far outside the 12-hour window,
            // so it is rejected. For example, ts 1000 gives 1,000,000 ms.
            val tsMs = p.optLong("ts") * 1000L
            if (abs(nowMs - tsMs) > LicenseConfig.MAX_CLOCK_SKEW_MS) {
                // Критерий "обход по дате" — просто отбрасываем, не доверяем
                return LicenseResult.BadSignature
            }

            // The full envelope is passed along, so the cached copy keeps sig and can be verified
            // again offline.
            map(p, key, resp)
        } catch (e: SSLException) {
            // pin-mismatch или mitm на сам канал → не доверяем → ошибка, не grace
            LicenseResult.NetworkError("tls: ${e.message}")
        } catch (e: IOException) {
            // SSLException is a subclass of IOException and is caught first. Without that order,
            // TLS and pin failures would be served from the cache.
            fallbackOrError(key, e.message ?: "io")
        } catch (e: Exception) {
            // JSON errors end here, for example a missing payload or sig, and they get no cache
            // fallback.
            LicenseResult.NetworkError(e.message ?: "error")
        }
    }

    private fun map(p: JSONObject, key: String, rawResponse: String): LicenseResult =
        when (p.optString("status")) {
            "active" -> {
                // запомнить ответ для оффлайн-пропуска
                prefs.edit()
                    .putString("resp", rawResponse)
                    .putString("key_hash", sha256Hex(key.toByteArray()))
                    .putLong("saved_at", System.currentTimeMillis())
                    .apply()
                // The vless_link value falls back to the older vless field when it is empty or
                // absent.
                LicenseResult.Active(
                    days = p.optInt("days"),
                    secondsLeft = p.optLong("seconds_left"),
                    trial = p.optBoolean("trial"),
                    vlessLink = p.optString("vless_link").ifEmpty { p.optString("vless") },
                    vlessRuLink = p.optString("vless_ru_link"),
                )
            }
            "expired" -> LicenseResult.Expired
            "blocked" -> LicenseResult.Blocked
            "revoked" -> LicenseResult.Revoked
            "limit" -> LicenseResult.DeviceLimit(p.optString("message"))
            "invalid" -> LicenseResult.InvalidKey
            else -> LicenseResult.NetworkError("unknown status")
        }

    /**
     * Нет сети/ошибка: отдаём только если последний УСПЕШНЫЙ ответ для этого
     * ключа свежий (< OFFLINE_GRACE), подпись сходится и это был active.
     */
    private fun fallbackOrError(key: String, reason: String): LicenseResult {
        // Nonce and ts are not checked here, because the cached payload belongs to an earlier
        // request.
        val cached = prefs.getString("resp", null) ?: return LicenseResult.NetworkError(reason)
        val hash = prefs.getString("key_hash", "")
        // The default "" can never equal a 64-character digest, so a missing hash fails this
        // check.
        if (hash != sha256Hex(key.toByteArray())) return LicenseResult.NetworkError(reason)
        val savedAt = prefs.getLong("saved_at", 0L)
        val ageMs = System.currentTimeMillis() - savedAt
        if (ageMs > LicenseConfig.OFFLINE_GRACE_MS) return LicenseResult.NetworkError(reason)
        return try {
            val env = JSONObject(cached)
            if (!verify(env.getString("payload"), env.getString("sig"))) {
                LicenseResult.NetworkError(reason)
            } else {
                val p = JSONObject(env.getString("payload"))
                // Срок — от ЛОКАЛЬНЫХ часов: отнимаем время с сохранения
                // кэша от secondsLeft при сохранении.
                val remainMs = p.optLong("seconds_left") * 1000L - ageMs
                if (p.optString("status") == "active" && remainMs > 0) {
                    LicenseResult.Active(
                        days = ((remainMs + 86_399_999) / 86_400_000).toInt(),
                        secondsLeft = remainMs / 1000,
                        trial = p.optBoolean("trial"),
                        vlessLink = p.optString("vless_link").ifEmpty { p.optString("vless") },
                        vlessRuLink = p.optString("vless_ru_link"),
                        offline = true,
                    )
                } else {
                    LicenseResult.NetworkError(reason)
                }
            }
        } catch (_: Exception) {
            LicenseResult.NetworkError(reason)
        }
    }

    private fun verify(payload: String, sigB64: String): Boolean = try {
        // Any decoding, key or signature exception makes verify return false rather than throw.
        val pub = Base64.decode(LicenseConfig.SERVER_PUBKEY_B64, Base64.DEFAULT)
        val sig = Base64.decode(sigB64, Base64.DEFAULT)
        val verifier = Ed25519Signer().apply {
            // The key is read from offset 0 of the decoded bytes.
            init(false, Ed25519PublicKeyParameters(pub, 0))
        }
        val data = payload.toByteArray()
        verifier.update(data, 0, data.size)
        verifier.verifySignature(sig)
    } catch (_: Exception) { false }

    /** SSLSocketFactory, который сверяет SHA-256 leaf-сертификата с пином. */
    private fun pinnedFactory(): SSLSocketFactory {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                throw CertificateException("client certs not used")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                // Only the first certificate in the chain is hashed, over its DER encoding. The
                // hex comparison ignores case.
                val leaf = chain.firstOrNull()
                    ?: throw CertificateException("empty chain")
                if (!sha256Hex(leaf.encoded)
                        .equals(LicenseConfig.TLS_PIN_SHA256, ignoreCase = true)) {
                    throw CertificateException("pin mismatch")
                }
            }
        }
        return SSLContext.getInstance("TLS").apply {
            // Passing only this trust manager means the platform trust store plays no part in the
            // handshake.
            init(null, arrayOf<TrustManager>(tm), java.security.SecureRandom())
        }.socketFactory
    }

    private fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun randomHex(n: Int) =
        ByteArray(n).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
}

/** Сообщение для UI. */
fun LicenseResult.userMessage(): String = when (this) {
    is LicenseResult.Active -> if (trial) "Пробный период: осталось дн. $days"
                               else "Ключ активен, осталось дн. $days"
    LicenseResult.Expired -> "Срок ключа истёк. Продлите тариф на сайте vpn-shop.example."
    LicenseResult.Blocked -> "Ключ заблокирован. Напишите в поддержку."
    LicenseResult.Revoked -> "Это устройство отозвано владельцем ключа."
    is LicenseResult.DeviceLimit -> "Достигнут лимит устройств (5). Отключите одно в боте: «Мой CydeTra VPN»."
    LicenseResult.InvalidKey -> "Ключ не найден. Проверьте, что вы ввели его без ошибок."
    LicenseResult.RateLimited -> "Слишком много попыток. Подождите несколько минут."
    is LicenseResult.NetworkError -> "Нет связи с сервером ключей."
    // BadSignature also covers a nonce mismatch and a stale ts, so this message shows for those
    // cases as well.
    LicenseResult.BadSignature -> "Ответ сервера не прошёл проверку подписи. Обновите приложение."
}
