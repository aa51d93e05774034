package com.cydetra.vpn.vpn

import java.net.URI
import java.net.URLDecoder

/** vless://UUID@host:port?...#name */
data class VlessLink(val id: String, val host: String, val port: Int, val q: Map<String, String>, val name: String) {
    companion object {
        fun parse(raw: String): VlessLink? {
            return try {
                val u = URI(raw.trim())
                if (u.scheme != "vless") return null
                val uuid = u.userInfo ?: return null
                val host = u.host ?: return null
                // Pairs without '=' are dropped, and for a repeated key the last wins: a=1&a=2
                // gives a=2.
                val q = (u.rawQuery ?: "").split("&").filter { it.contains("=") }
                    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                // URI reports -1 when no port is given, so that case becomes 443.
                val port = if (u.port > 0) u.port else 443
                VlessLink(uuid, host, port, q, URLDecoder.decode(u.rawFragment ?: "", "UTF-8"))
            } catch (_: Exception) { null }
        }
    }
}
