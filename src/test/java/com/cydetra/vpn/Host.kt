package com.cydetra.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Test stand-in for the device's VPN interface: Robolectric has no VpnService.Builder, whose
 * address parsing needs Android's libcore. It records the disallowed apps and establishes a
 * descriptor on a temporary file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int) = builder
    @Implementation fun addRoute(address: String, prefixLength: Int) = builder
    @Implementation fun addDnsServer(address: String) = builder
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        val disallowed = mutableSetOf<String>()
    }
}
