/*
 * Robolectric tests of the app's first screen. One builds MainActivity, waits for the title and
 * connect button, and draws the window into a PNG. The other checks that a key in the "cydetra"
 * preferences is moved into VpnPrefs in lower case, and that a key already in VpnPrefs is left as
 * it is.
 */
package com.cydetra.vpn

import android.content.Context
import android.graphics.Bitmap
import com.cydetra.vpn.vpn.VpnPrefs
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The app's start: MainActivity composes the main screen; a screenshot goes to target/main-screen.png. */
    @Test
    fun mainScreenShows() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = Ui(activity)
        ui.waitFor("CydeTra")
        ui.waitFor("Подключить")
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which exists only after setup and the
        // waits have composed the screen.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/main-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A stored key, moved from the old prefs or already there, is checked when the main screen opens. */
    @Test
    fun oldKeyMovesToVpnPrefsLowercasedUnlessOneIsThereAndIsCheckedOnOpen() {
        val app = RuntimeEnvironment.getApplication()
        // Each open builds a new activity and waits for the key server's no-connection message,
        // which shows that the stored key was sent for checking.
        fun open() = Ui(Robolectric.buildActivity(MainActivity::class.java).setup().get()).waitFor("Нет связи с сервером ключей.")
        // The raw entry carries a "key: " prefix, upper case and a trailing newline; the first
        // assertion expects all three gone.
        app.getSharedPreferences("cydetra", Context.MODE_PRIVATE).edit().putString("key", "key: ABCDEF0123456789AB\n").commit()
        open()
        assertEquals("abcdef0123456789ab", VpnPrefs(app).key)
        // With a key already in VpnPrefs, the second open must keep that key rather than take the
        // value from the old preferences.
        VpnPrefs(app).apply { key = "0123456789abcdef"; lastInfo = "" }
        open()
        assertEquals("0123456789abcdef", VpnPrefs(app).key)
    }
}
