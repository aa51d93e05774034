/*
 * Closed set of tunnel states; Connected carries a label, KillSwitch a reason, Error a message.
 */
package com.cydetra.vpn.vpn

sealed interface TunnelState {
    data object Disconnected : TunnelState
    data object Connecting : TunnelState
    data class Connected(val label: String) : TunnelState
    data object EcoSleep : TunnelState
    data class KillSwitch(val reason: String) : TunnelState
    data class Error(val message: String) : TunnelState
}
