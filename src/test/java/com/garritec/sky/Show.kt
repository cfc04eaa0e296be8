package com.garritec.sky

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start: Robolectric launches MainActivity as Android would on a phone, with the location
 * permission granted, one GPS fix at -Dlat/-Dlon (default Seoul) and the phone held toward
 * -Daz/-Dalt with a compass; the window is drawn into target/screen.png. Not run by `mvn test`:
 *   mvn -q test -Dtest=Show -Dlat=37.5665 -Dlon=126.978 -Daz=180 -Dalt=30
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
class Show {
    private fun arg(name: String, default: Double) = System.getProperty(name)?.toDoubleOrNull() ?: default

    @Test fun show() {
        val c = RuntimeEnvironment.getApplication()
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Phone.sensors(c)
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.gps(c, arg("lat", 37.5665), arg("lon", 126.978))
        Phone.pose(c, arg("az", 180.0), arg("alt", 30.0), 1000)
        ShadowLooper.idleMainLooper()
        val v = app.window.decorView
        val bm = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bm))
        val out = File("target/screen.png").absoluteFile
        out.outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(out)
    }
}
