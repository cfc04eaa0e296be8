/*
 * Drives MainActivity end to end under Robolectric. Each test calls start() to grant location,
 * register rotation sensors and build the activity, then feeds poses, GPS fixes, touches and back
 * keys, advancing the main looper so posted work runs. Results are read back three ways: by
 * recording every string the sketch view draws, by reading the private dome field through
 * reflection, and from stored fits. run must be set by start() before app, dome() or screen() is
 * used, and t must keep rising across poses.
 */
package com.garritec.sky

import android.Manifest
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.garritec.kit.Aim
import com.garritec.kit.Fits
import com.garritec.kit.Fix
import com.garritec.kit.Sky
import com.garritec.kit.Spot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowArscAssetManager14
import org.robolectric.shadows.ShadowLooper
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/** The jobs, through MainActivity as Robolectric starts it, with touch events, keys and the
 *  phone's hardware given through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val c = RuntimeEnvironment.getApplication()
    private lateinit var run: ActivityController<MainActivity>
    private val app get() = run.get()
    /**
     * Sensor clock in ms; each pose() adds its dt, so the gaps between events are exactly the dt
     * values passed.
     */
    private var t = 0L

    /**
     * Sensors and permission must exist before setup() so the activity finds them when it starts.
     */
    private fun start() {
        shadowOf(c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Phone.sensors(c)
        run = Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    /**
     * Tears the activity fully down and builds a new one, so whatever survives must come from
     * storage.
     */
    private fun restart() { run.pause().stop().destroy(); start() }
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * One extra ms of looper time lets work posted by the sensor listener run before the test
     * reads the screen.
     */
    private fun pose(az: Double, alt: Double, north: Boolean = true, dt: Long = 100) {
        t += dt; Phone.pose(c, az, alt, t, north); idle(1)
    }
    /**
     * Idles 1.1 s after the fix, so work posted up to that long after it has run.
     */
    private fun gps(lat: Double, lon: Double) { Phone.gps(c, lat, lon); idle(1_100) }
    /**
     * Reflection on the private field name; a rename breaks every test that calls this.
     */
    private fun dome() = MainActivity::class.java.getDeclaredField("dome").apply { isAccessible = true }.get(app) as Dome
    /** A place where the sun now stands lowest. */
    private fun night(): Pair<Double, Double> {
        val d = Sky.days(System.currentTimeMillis())
        // Scans 73 longitudes, from -180 to 180 in 5° steps, at latitude 37.5 and keeps the one
        // where today's sun altitude is lowest.
        return 37.5 to (-180..180 step 5).minBy { Sky.look(Sky.sun(d), 37.5, it.toDouble(), d).alt }.toDouble()
    }

    /** Every text the screen draws. */
    private fun screen(): List<String> {
        val texts = ArrayList<String>()
        // The Canvas subclass records text instead of drawing it; only this drawText(String, …)
        // overload is captured, so text drawn another way is not listed.
        app.sketch.draw(object : Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)) {
            override fun drawText(s: String, x: Float, y: Float, p: Paint) { texts += s }
        })
        return texts
    }

    /**
     * Every event is at y = 500; down is the gesture's shared downTime, so one gesture's events
     * are tied together.
     */
    private fun touch(action: Int, x: Float, down: Long) =
        app.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 500f, 0))
    /**
     * Down and up at once, then 400 ms of looper time, so delayed tap handling runs before the
     * next step.
     */
    private fun tap() { val d = SystemClock.uptimeMillis(); touch(MotionEvent.ACTION_DOWN, 300f, d); touch(MotionEvent.ACTION_UP, 300f, d); idle(400) }
    /**
     * Holds 800 ms between down and up; tool() relies on this long press to open the menu.
     */
    private fun hold() { val d = SystemClock.uptimeMillis(); touch(MotionEvent.ACTION_DOWN, 300f, d); idle(800); touch(MotionEvent.ACTION_UP, 300f, d); idle(10) }
    private fun doubleTap() { repeat(2) { val d = SystemClock.uptimeMillis(); touch(MotionEvent.ACTION_DOWN, 300f, d); touch(MotionEvent.ACTION_UP, 300f, d); idle(50) } }
    /** dx < 0: a swipe to the left (next). */
    private fun swipe(dx: Float) {
        val d = SystemClock.uptimeMillis()
        // Example: dx = -600 moves from x 540 to 240, then lifts at -60.
        touch(MotionEvent.ACTION_DOWN, 540f, d); idle(20); touch(MotionEvent.ACTION_MOVE, 540 + dx / 2, d)
        idle(20); touch(MotionEvent.ACTION_UP, 540 + dx, d); idle(10)
    }
    private fun back() {
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) app.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_BACK))
        idle(10)
    }
    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    /**
     * Clicks the first dialog item whose text starts with prefix.
     */
    private fun pick(prefix: String) { dialog().clickOnItem(dialog().items.indexOfFirst { it.startsWith(prefix) }); idle(10) }
    private fun tool(prefix: String) { hold(); pick(prefix) }

    @Test fun job1StartShowsTheFitScreenForSeoul() {
        start()
        // With no GPS fix the screen starts at Seoul.
        assertTrue(screen().containsAll(listOf("하늘 맞추기", "지금 보는 높이 0° · 길게: 다른 방법", "서울 하늘")))
        assertEquals(37.5665, dome().lat, 0.0)
        assertTrue(dome().data.stars.size > 100 && dome().data.figures.size == 88)
    }

    /** Android's asset manager as it is, but for an asset that can't be read. */
    @Implements(AssetManager::class)
    class NoAssets : ShadowArscAssetManager14() { @Implementation fun open(name: String): InputStream = throw IOException(name) }

    @Test @Config(shadows = [NoAssets::class]) fun job2MissingSkyDataSaysSo() {
        start()
        // Every asset read throws, so the only text drawn is the error line.
        assertEquals(listOf("별 자료를 읽지 못했습니다"), screen())
    }

    @Test fun job3FollowsThePhone() {
        start(); val sun = dome().sun
        // Without the compass event (north = false) the fit screen stays up.
        pose(sun.az, sun.alt, north = false)
        assertTrue("하늘 맞추기" in screen())
        pose(sun.az, sun.alt)
        assertEquals(sun.az, Aim.heading(app.aim, app.yaw)!!, 0.01)
        assertTrue("해" in screen())
        val v = shadowOf(app.sketch); v.clearWasInvalidated()
        // A 10 ms step after the previous event gives no redraw; the next event, 30 ms later,
        // does.
        pose(sun.az, sun.alt, dt = 10); assertFalse(v.wasInvalidated())
        pose(sun.az, sun.alt, dt = 30); assertTrue(v.wasInvalidated())
    }

    @Test fun job4LooksAtTheSky() {
        start(); val (lat, lon) = night(); gps(lat, lon)
        val moon = dome().things.first { it.name == "달" }
        pose(moon.dir.az, moon.dir.alt)
        val s = screen()
        assertTrue(s.any { it.startsWith(moon.note + " · " + Dome.where(moon.dir)) })
        assertTrue("나침반만" in s)
        pose(0.0, 5.0)
        assertTrue("북" in screen())
    }

    @Test fun job5FitsByABrightThing() {
        start(); val (lat, lon) = night(); gps(lat, lon)
        // At -60° nothing bright is in view, so the tap only shows a message.
        pose(0.0, -60.0, north = false); tap()
        assertTrue("이 높이에는 밝은 것이 없습니다" in screen())
        val b = Scope.brightest(dome()).first()
        // Phone yaw 123° and 2° below the thing; picking it must map yaw 123 to its azimuth and
        // store a 2° pitch offset.
        pose(123.0, b.dir.alt - 2, north = false); tap()
        assertEquals("지금 동그라미 안에 있는 것은?", dialog().title)
        pick(b.name + " · ")
        assertEquals(b.dir.az, Aim.heading(app.aim, 123.0)!!, 0.01)
        assertEquals(2.0, Fits.load(c).pitch0, 0.01)
        assertTrue("하늘을 맞췄습니다" in screen())
    }

    @Test fun job6TapTogglesNamesAndStopsFinding() {
        start(); val (lat, lon) = night(); gps(lat, lon)
        val star = dome().things.first { it.kind == Dome.Kind.STAR && it.mag <= 1.2 && it.dir.alt > 10 }
        pose(star.dir.az, star.dir.alt)
        val named = screen().count { it == star.name }
        // A tap hides one of the star's labels; a second tap brings it back.
        tap(); assertEquals(named - 1, screen().count { it == star.name })
        tap(); assertEquals(named, screen().count { it == star.name })
        tool("찾기"); pick("해 ·"); assertEquals("해", app.target)
        // While a target is being found, a tap clears it and leaves the labels as they were.
        tap(); assertNull(app.target); assertEquals(named, screen().count { it == star.name })
    }

    @Test fun job7ToolsDoEachThing() {
        start(); val mark = dome().sunPath.first { it.hour >= 0 }
        pose(mark.dir.az, mark.dir.alt); assertTrue("${mark.hour}시" in screen())
        hold(); assertEquals("하늘…", dialog().title)
        assertEquals(listOf("찾기…", "해가 지나는 길: 켜짐", "달·별로 다시 맞추기", "북쪽을 보고 맞추기 (지금 보는 쪽이 북쪽)",
            "눈높이 맞추기 (먼 데의 눈높이를 보는 중)", "크기 맞추기"), dialog().items.map { it.toString() })
        // Turning the sun path off removes its hour labels.
        pick("해가"); assertFalse("${mark.hour}시" in screen())
        doubleTap()
        assertEquals("해가 지나는 길: 꺼짐", dialog().items[1].toString())
        pick("북쪽"); assertEquals(0.0, Aim.heading(app.aim, app.yaw)!!, 0.01)
        assertTrue("지금 보는 쪽을 북쪽으로 잡았습니다" in screen())
        // Facing -3° and fitting eye level stores 3.0 as pitch0.
        pose(0.0, -3.0); tool("눈높이"); assertEquals(3.0, Fits.load(c).pitch0, 0.01)
        tool("크기"); assertTrue("크기 맞추기 · 시야 30°" in screen())
        // Refitting by moon or star drops the heading, so the fit screen returns.
        tool("달·별"); assertNull(Aim.heading(app.aim, app.yaw))
        assertTrue("하늘 맞추기" in screen())
    }

    @Test fun job8FindsATarget() {
        start(); val sun = dome().sun
        pose(sun.az - 90, sun.alt)
        tool("찾기"); pick("해 ·")
        val s = screen()
        // Facing 90° left of the sun, the hint points right 90°.
        assertTrue("해 · 오른쪽 90°" in s)
        assertTrue(Dome.where(sun) + " · 탭: 그만 찾기" in s)
    }

    @Test fun job9SwipesMoveTheTime() {
        start(); pose(0.0, 10.0); val ms = dome().ms
        swipe(-600f)
        // One left swipe moves the time by +30 min, within 5 s.
        assertEquals(30 * 60_000.0, (dome().ms - ms).toDouble(), 5_000.0)
        assertTrue(screen().any { Regex("오[전후] \\d{1,2}:\\d\\d \\(\\+30분\\)").matches(it) })
        swipe(600f); swipe(600f)
        assertTrue(screen().any { it.endsWith(" (\u221230분)") })
        repeat(50) { swipe(-600f) }
        // From -30 min, 50 steps would reach +24.5 h; the label stops at +24 h.
        assertTrue(screen().any { it.endsWith(" (+24시간)") })
        tool("지금으로"); assertFalse(screen().any { it.endsWith(" (+24시간)") })
    }

    @Test fun job10FitsTheSize() {
        start(); pose(0.0, 10.0); tool("크기")
        swipe(-600f); assertTrue("크기 맞추기 · 시야 29°" in screen())
        // Back leaves size fitting unsaved, so reopening shows 30° again.
        back(); tool("크기"); assertTrue("크기 맞추기 · 시야 30°" in screen())
        // Twenty 1° steps from 30° would reach 50°; the saved value is 45°.
        repeat(20) { swipe(600f) }
        tap()
        assertEquals(45.0, Fits.load(c).fov, 0.0)
        assertTrue("크기를 맞췄습니다" in screen())
    }

    @Test fun job11BackInItsOrder() {
        start(); pose(0.0, 10.0)
        tool("찾기"); pick("해 ·"); swipe(-600f); tool("크기")
        // Each back undoes the newest state first: size mode and target, then time shift, then
        // size screen, then the app finishes.
        back(); assertNull(app.target)
        assertTrue(screen().any { it.endsWith("(+30분)") })
        back(); assertFalse(screen().any { it.endsWith("(+30분)") })
        assertTrue(screen().any { it.startsWith("크기 맞추기") })
        back(); assertFalse(screen().any { it.startsWith("크기 맞추기") })
        assertFalse(app.isFinishing)
        back(); assertTrue(app.isFinishing)
    }

    @Test fun job12FollowsThePosition() {
        start(); pose(0.0, 10.0, north = false)
        gps(35.1796, 129.0756)
        assertFalse("서울 하늘" in screen())
        val busan = dome(); assertEquals(35.1796, busan.lat, 0.0)
        // About 22 m north and 27 m east gives atan2(27, 22) ≈ 51°, the heading checked below.
        gps(35.1798, 129.0759)                  // ~34 m north-east
        // A move this short keeps the same dome.
        assertSame(busan, dome())
        assertEquals(51.0, Aim.heading(app.aim, 0.0)!!, 1.0)
        pose(0.0, 10.0, north = false); assertFalse("하늘 맞추기" in screen())
        gps(36.0, 129.0756)
        assertEquals(36.0, dome().lat, 0.0)
        restart()
        // After restart the last fix comes from storage, and the dome is rebuilt there.
        assertEquals(Fix.From.SAVED, app.fix!!.from)
        assertEquals(Spot(c).saved(), app.fix)
        assertEquals(36.0, dome().lat, 0.0)
        assertFalse("서울 하늘" in screen())
    }

    @Test fun job13RebuildsEvery15s() {
        start(); val first = dome()
        // At 14 s the dome is unchanged; by 15.5 s it has been rebuilt.
        idle(14_000); assertSame(first, dome())
        idle(1_500); assertNotSame(first, dome())
    }

    @Test fun job14RemembersTheFit() {
        // Looking at -7° stores the eye level, then one right swipe makes the size 31° before the
        // tap saves it.
        start(); pose(0.0, -7.0); tool("눈높이"); tool("크기"); swipe(600f); tap()
        restart()
        assertTrue("지금 보는 높이 7° · 길게: 다른 방법" in screen())
        pose(0.0, 0.0); tool("크기")
        assertTrue("크기 맞추기 · 시야 31°" in screen())
    }
}
