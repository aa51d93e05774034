package com.cydetra.vpn

/** Статус VPN для UI */
enum class VpnStatus { OFF, CONNECTING, ON, BLOCKED }
