package com.cydetra.vpn.vpn

/**
 * Режим маршрутизации.
 */
enum class RouteMode { NORMAL, OPTIMAL, JAMMER }
