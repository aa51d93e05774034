/*
 * Checks two rules. The licence client refuses a blank key at once and does not accept an offline
 * cache whose signature fails, when no server answers. The key API reports the server's message
 * with its HTTP code, or code 0 with a no-connection message when the server cannot be reached.
 */
package com.cydetra.vpn

import android.content.Context
import com.cydetra.vpn.license.LicenseClient
import com.cydetra.vpn.license.LicenseResult
import com.cydetra.vpn.net.HnApi
import java.net.ServerSocket
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bound to a free port and closed at once, leaving a port that nothing is expected to listen
     * on.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Test
    fun licenceCheckRefusesEmptyKeyAndUnsignedOfflineCache() {
        val client = LicenseClient(app)
        assertEquals(LicenseResult.InvalidKey, client.check("  "))
        val key = "0123456789abcdef0123456789abcdef"
        // Hex SHA-256 of the lower-case key, stored beside the cached response; the check below is
        // called with the key in upper case.
        val hash = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        // A payload claiming an active key with a day left, carrying a filler signature that does
        // not verify.
        val forged = JSONObject().put("payload", """{"status":"active","seconds_left":86400}""").put("sig", "A".repeat(88))
        app.getSharedPreferences("cydetra_license", Context.MODE_PRIVATE).edit()
            .putString("resp", forged.toString()).putString("key_hash", hash).putLong("saved_at", System.currentTimeMillis()).commit()
        System.setProperty("cydetra.license.port", "$closedPort") // no answer: only a signed cache may pass
        val r = client.check(key.uppercase())
        // With no server answer and a cache that fails verification, the result is a network error
        // rather than an active licence.
        assertTrue("$r", r is LicenseResult.NetworkError)
    }

    @Test
    fun keyApiErrorsCarryTheServerMessageOrNoConnection() {
        val unknown = runCatching { HnApi.keyInfo("ffff") }.exceptionOrNull() as HnApi.ApiException
        assertEquals(404 to "Ключ не найден.", unknown.code to unknown.message)
        // Pointing the API base at the closed port turns the failure into code 0 with the
        // no-connection message.
        System.setProperty("cydetra.api.base", "http://127.0.0.1:$closedPort")
        val offline = runCatching { HnApi.keyInfo("ffff") }.exceptionOrNull() as HnApi.ApiException
        assertEquals(0 to "Нет связи с сервером.", offline.code to offline.message)
    }
}
