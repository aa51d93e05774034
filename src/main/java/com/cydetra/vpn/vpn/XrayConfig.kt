/*
 * Builds Xray-core JSON configuration text. normal() combines a SOCKS inbound, a VLESS proxy
 * outbound parsed from a link, direct and block outbounds, routing rules and DNS servers that
 * depend on the route mode. blackhole() builds a config that discards everything. The small
 * helpers obj, arr and rule wrap org.json construction. Rules refer to outbounds only by tag
 * strings ("proxy", "direct", "block"), so those tags must match the outbounds' tags exactly.
 */
package com.cydetra.vpn.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Генерация JSON-конфига Xray-core для libv2ray.
 *
 * Принцип маршрутизации:
 *  - Адреса локальной сети (geoip:private) всегда идут напрямую.
 *  - В режиме OPTIMAL государственные российские домены и домены .ru
 *    идут напрямую, остальной трафик — через прокси.
 *
 * Inbound — только локальный SOCKS (127.0.0.1), Xray роутит его трафик по правилам ниже.
 *
 * DNS:
 *  - в режиме OPTIMAL российские домены резолвятся через DNS Яндекса (skipFallback),
 *  - всё остальное — через 1.1.1.1 / 8.8.8.8.
 */
object XrayConfig {

    /**
     * Public so callers can probe the same port that inbound() binds. inbound() listens on
     * loopback only.
     */
    const val SOCKS_PORT = 10808

    private const val RU_DOMAINS_GOV = "geosite:category-gov-ru"
    // "\\.ru$" — regexp-правило Xray: домены .ru.
    private const val RU_DOMAINS_REGEX = "regexp:\\.ru$"

    /**
     * Puts the pairs in order, so a repeated key keeps the last value. In org.json, putting a null
     * value removes the key instead of storing it.
     */
    private fun obj(vararg p: Pair<String, Any?>): JSONObject = JSONObject().apply {
        p.forEach { (k, v) -> put(k, v) }
    }

    /**
     * Appends the values in order. Nested JSONObject and JSONArray values stay JSON nodes, not
     * strings.
     */
    private fun arr(vararg v: Any?): JSONArray = JSONArray().apply { v.forEach { put(it) } }

    // -- Inbounds ------------------------------------------------------------

    private fun inbound() = obj(
        "tag" to "socks-in",
        "listen" to "127.0.0.1",
        "port" to SOCKS_PORT,
        "protocol" to "socks",
        "settings" to obj("auth" to "noauth", "udp" to true, "ip" to "127.0.0.1"),
        "sniffing" to obj("enabled" to true, "destOverride" to arr("http", "tls"), "routeOnly" to true)
    )

    // -- Outbounds -----------------------------------------------------------

    private fun direct() = obj("tag" to "direct", "protocol" to "freedom", "settings" to obj())
    /**
     * The blackhole outbound is given the "http" response type. blackhole() routes all traffic
     * here by the tag "block".
     */
    private fun block() = obj("tag" to "block", "protocol" to "blackhole",
        "settings" to obj("response" to obj("type" to "http")))

    /**
     * Missing query parameters fall back to defaults: type tcp, security tls, encryption none,
     * fingerprint firefox, and the link host as server name. For example, a link with only type=ws
     * yields network ws, tlsSettings for the host, and wsSettings with path "/".
     */
    private fun proxy(link: VlessLink): JSONObject {
        val type = link.q["type"] ?: "tcp"
        val security = link.q["security"] ?: "tls"

        val user = obj(
            "id" to link.id,
            "encryption" to (link.q["encryption"] ?: "none")
        )
        // flow is added only when present and non-empty, so an empty flow= parameter leaves the
        // key out entirely.
        link.q["flow"]?.takeIf { it.isNotEmpty() }?.let { user.put("flow", it) }

        val stream = obj("network" to type, "security" to security)

        // Security values other than reality or tls are still written to "security", but no
        // settings object is attached to them.
        if (security == "reality") {
            stream.put("realitySettings", obj(
                "serverName" to (link.q["sni"] ?: link.host),
                "fingerprint" to (link.q["fp"] ?: "firefox"),
                "password" to (link.q["pbk"] ?: ""),
                "publicKey" to (link.q["pbk"] ?: ""),
                "shortId" to (link.q["sid"] ?: ""),
                "spiderX" to (link.q["spx"] ?: "")
            ))
        } else if (security == "tls") {
            val tls = obj(
                "serverName" to (link.q["sni"] ?: link.host),
                "fingerprint" to (link.q["fp"] ?: "firefox")
            )
            // Splits a comma-separated value, so "h2,http/1.1" becomes ["h2","http/1.1"]. The
            // parts are not trimmed.
            link.q["alpn"]?.takeIf { it.isNotEmpty() }?.let {
                tls.put("alpn", JSONArray(it.split(",")))
            }
            stream.put("tlsSettings", tls)
        }

        // Only ws and grpc get transport settings. The ws Host header defaults to the server host
        // when the link has no host parameter.
        if (type == "ws") {
            stream.put("wsSettings", obj(
                "path" to (link.q["path"] ?: "/"),
                "headers" to obj("Host" to (link.q["host"] ?: link.host))
            ))
        } else if (type == "grpc") {
            stream.put("grpcSettings", obj("serviceName" to (link.q["serviceName"] ?: "")))
        }

        // Produces one vnext server with one user, whose address and port come straight from the
        // link.
        return obj(
            "tag" to "proxy",
            "protocol" to "vless",
            "settings" to obj("vnext" to arr(obj(
                "address" to link.host,
                "port" to link.port,
                "users" to arr(user)
            ))),
            "streamSettings" to stream
        )
    }

    // -- Routing / DNS -------------------------------------------------------

    private fun rule(outbound: String, vararg kv: Pair<String, Any?>): JSONObject {
        // Starts with the field type and outboundTag. The extra pairs then add match conditions
        // such as ip, domain or network.
        val r = obj("type" to "field", "outboundTag" to outbound)
        kv.forEach { (k, v) -> r.put(k, v) }
        return r
    }

    /**
     * Rules are matched in order: private IPs first, then the domain list (OPTIMAL only), then a
     * catch-all on tcp,udp sending everything else to proxy. In any other mode, only the
     * private-IP rule and the catch-all exist.
     */
    fun normal(link: VlessLink, mode: RouteMode): String {
        val rules = JSONArray().apply {
            // Локальная сеть — всегда напрямую.
            put(rule("direct", "ip" to arr("geoip:private")))
            // Оптимальная: российское — напрямую.
            if (mode == RouteMode.OPTIMAL) {
                // The same two domain patterns appear again in the DNS server list. Changing one
                // list without the other makes routing and name resolution disagree.
                put(rule("direct", "domain" to arr(RU_DOMAINS_GOV, RU_DOMAINS_REGEX)))
            }
            // Всё остальное — в прокси.
            put(rule("proxy", "network" to "tcp,udp"))
        }

        // DNS:
        //  1) российские домены -> DNS Яндекса, и ядро выбирает сервер ПО ДОМЕНУ
        //     (сервер в объекте со своим списком domains -> используется только для них),
        //  2) всё остальное -> дефолтные серверы 1.1.1.1 / 8.8.8.8 (обычные серверы без domains).
        val dnsServers = JSONArray().apply {
            // This server carries its own domains list, so only names matching those patterns are
            // resolved through 77.88.8.8. skipFallback keeps it out of fallback queries for other
            // names.
            if (mode == RouteMode.OPTIMAL) {
                put(obj(
                    "address" to "77.88.8.8",
                    "domains" to arr(RU_DOMAINS_GOV, RU_DOMAINS_REGEX),
                    "skipFallback" to true
                ))
            }
            // Plain address strings have no domains list, so they serve every name not claimed by
            // the server above.
            put("1.1.1.1")
            put("8.8.8.8")
        }

        // With IPIfNonMatch, when no domain rule matches, the domain is resolved and the IP rules
        // are tried. This lets geoip:private catch names that resolve to local addresses.
        return obj(
            "log" to obj("loglevel" to "warning"),
            "dns" to obj("servers" to dnsServers),
            "inbounds" to arr(inbound()),
            "outbounds" to arr(proxy(link), direct(), block()),
            "routing" to obj("domainStrategy" to "IPIfNonMatch", "rules" to rules)
        ).toString()
    }

    /** Конфиг «чёрной дыры»: весь трафик через SOCKS блокируется. */
    fun blackhole(): String {
        // Has no DNS section and only the block outbound. The single rule sends all tcp and udp
        // traffic there, and logging is off.
        return obj(
            "log" to obj("loglevel" to "none"),
            "inbounds" to arr(inbound()),
            "outbounds" to arr(block()),
            "routing" to obj("rules" to arr(rule("block", "network" to "tcp,udp")))
        ).toString()
    }
}
