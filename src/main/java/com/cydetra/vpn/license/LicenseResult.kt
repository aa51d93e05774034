/*
 * Models every outcome of a license check as a closed set: Active carries remaining time, a trial
 * flag and VLESS links, while the other cases are failures, two with a text detail.
 */
package com.cydetra.vpn.license

sealed interface LicenseResult {
    /**
     * Callers that omit vlessRuLink and offline get an empty link and false.
     */
    data class Active(
        val days: Int,
        val secondsLeft: Long,
        val trial: Boolean,
        val vlessLink: String,
        val vlessRuLink: String = "",
        val offline: Boolean = false
    ) : LicenseResult

    data object Expired : LicenseResult
    data object BadSignature : LicenseResult
    data object InvalidKey : LicenseResult
    data object Revoked : LicenseResult
    data object RateLimited : LicenseResult
    data object Blocked : LicenseResult
    data class DeviceLimit(val message: String) : LicenseResult
    data class NetworkError(val reason: String) : LicenseResult
}
