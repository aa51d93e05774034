package com.cydetra.vpn

import android.content.Context
import com.cydetra.vpn.license.LicenseClient
import com.cydetra.vpn.license.LicenseResult

/**
 * Проверка ключа лицензии перед подключением VPN
 */
suspend fun checkLicenseConnect(context: Context, key: String): LicenseResult =
    LicenseClient(context).check(key)
