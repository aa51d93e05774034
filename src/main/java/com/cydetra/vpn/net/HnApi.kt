/*
 * Talks to a remote JSON service over HTTPS to read a key's status and linked devices, change
 * those devices, and file support requests. Every public method goes through call, which opens one
 * connection, optionally sends a JSON body and reads the reply. It turns a non-2xx status or a
 * network failure into ApiException. The key methods then map the reply into KeyInfo through
 * parse. Each call blocks the calling thread for up to the connect and read timeouts.
 */
package com.cydetra.vpn.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** JSON-API ключей и поддержки: /api/mykey, /api/support. */
object HnApi {
    const val BASE = "https://api.service.example:8443"
    const val SITE = "https://site.example"

    /** BASE, unless the system property cydetra.api.base points elsewhere. */
    private val base: String get() = System.getProperty("cydetra.api.base") ?: BASE

    /**
     * code holds the HTTP status, or 0 when the server could not be reached, or 500 when a support
     * reply lacks ok.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val conn = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10000
            readTimeout = 25000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "CydeTra-Android")
        }
        return try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // errorStream may be null, so the safe call plus orEmpty yields an empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so success gives default fields
            // and failure falls back to a status-based message.
            val data = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) {
                // The server's message wins; for example, 429 without one gives the wait hint and
                // 503 gives the generic text with 503.
                val msg = data.optString("message").ifEmpty {
                    when {
                        code == 429 -> "Слишком много попыток. Подождите немного."
                        else -> "Ошибка сервера ($code)"
                    }
                }
                throw ApiException(code, msg)
            }
            data
        } catch (e: IOException) {
            throw ApiException(0, "Нет связи с сервером.")
        } finally {
            conn.disconnect()
        }
    }

    data class Device(
        val id: String,
        val name: String,
        val icon: String,
        val lastSeen: Long,
    )

    data class KeyInfo(
        val status: String,
        val tariff: String,
        val daysLeft: Int,
        val limit: Int,
        val swapsLeft: Int,
        val devices: List<Device>,
    )

    /**
     * Missing fields default to "" or 0, and a missing devices array gives an empty list.
     */
    private fun parse(j: JSONObject): KeyInfo {
        val arr = j.optJSONArray("devices") ?: JSONArray()
        val devices = (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Device(o.optString("id"), o.optString("name"), o.optString("icon"), o.optLong("last_seen"))
        }
        return KeyInfo(
            j.optString("status"), j.optString("tariff"), j.optInt("days_left"),
            j.optInt("limit"), j.optInt("swaps_left"), devices,
        )
    }

    /**
     * URL-encoding keeps characters such as & or + in the key from breaking the query.
     */
    fun keyInfo(key: String): KeyInfo =
        parse(call("GET", "/api/mykey?key=" + URLEncoder.encode(key, "UTF-8")))

    /**
     * Each change returns the updated KeyInfo parsed from the server's reply.
     */
    fun removeDevice(key: String, id: String): KeyInfo =
        parse(call("POST", "/api/mykey/remove", JSONObject().put("key", key).put("id", id)))

    fun renameDevice(key: String, id: String, name: String): KeyInfo =
        parse(call("POST", "/api/mykey/rename", JSONObject().put("key", key).put("id", id).put("name", name)))

    fun setIcon(key: String, id: String, icon: String): KeyInfo =
        parse(call("POST", "/api/mykey/icon", JSONObject().put("key", key).put("id", id).put("icon", icon)))

    fun sendSupport(payload: JSONObject): String {
        val j = call("POST", "/api/support", payload)
        // A reply without ok set to true counts as a failure even with a 2xx status; the returned
        // ticket may be empty.
        if (!j.optBoolean("ok")) throw ApiException(500, "Сервер не принял обращение.")
        return j.optString("ticket")
    }
}
