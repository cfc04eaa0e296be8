/*
 * Draws a sky overlay for a phone held up to the sky. Star data is read once from assets, and
 * build turns it into a Dome for the current position and time. A Sketch view then repaints that
 * Dome using the latest sensor angles. Head callbacks update yaw, pitch, roll and the aim state,
 * and they limit how often redraws happen. Spot callbacks update fix, and they rebuild the Dome
 * only after a move of more than 20 km; a 15-second timer also rebuilds it. The mode decides what
 * render shows, and the input hooks tap, hold, back, next and prev change mode, target, shift and
 * fit before they redraw or rebuild.
 */
package com.garritec.sky

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.widget.FrameLayout
import com.garritec.kit.Aim
import com.garritec.kit.Fits
import com.garritec.kit.Fix
import com.garritec.kit.Geo
import com.garritec.kit.Head
import com.garritec.kit.Lens
import com.garritec.kit.LensActivity
import com.garritec.kit.Sketch
import com.garritec.kit.Sky
import com.garritec.kit.Spot
import com.garritec.kit.World
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/** 천체 관측 안내 — 스마트폰을 들고 서 있으면, 지금 보고 있는 방향과
 *  위에 보이는 별자리·행성을 화면 위에 띄워 줍니다. */
class MainActivity : LensActivity() {

    // ── 상태 ─────────────────────────────────────────────────────────────
    private val seoul = Geo.At(37.5665, 126.978)
    /**
     * Falls back to the Seoul coordinates while fix is null, so build always has a position; in
     * that case render adds the "서울 하늘" label at the top right.
     */
    private val at get() = fix?.at ?: seoul            // 자리가 잡히기 전엔 서울

    private lateinit var spot: Spot                    // 자리 (GPS·저장)
    /**
     * Starts as the stored position from spot.saved() and is replaced by every Spot callback.
     */
    var fix: Fix? = null

    private lateinit var head: Head                    // 눈동자 (센서)
    var aim = Aim.State()
    /**
     * Overwritten on every Head callback. The FIT screen shows pitch plus fit.pitch0 as the
     * viewing height.
     */
    var yaw = 0.0; private var pitch = 0.0; private var roll = 0.0

    /**
     * Stays null if reading or parsing the asset throws. build then returns early and dome stays
     * null, so render only shows the "could not read" message.
     */
    private var data: Chart.Data? = null
    private var dome: Dome? = null
    /**
     * Changed in 30-minute steps by step and clamped to ±1440 minutes, one day either way.
     */
    private var shift = 0                              // 시간 이동(분) — 0 이면 지금
    /**
     * For example, a shift of -90 gives the wall clock minus 5,400,000 ms.
     */
    private fun now() = System.currentTimeMillis() + shift * 60_000L

    /**
     * Loaded in onCreate and saved when a fit is confirmed. Back in SCALE mode reloads it, which
     * discards any fov change that was not saved.
     */
    private var fit = World.Fit()

    // ── 세 가지 모드 ─────────────────────────────────────────────────────
    //   LOOK : 나침반+기울기로 그 방향 하늘을 비춤
    //   FIT  : 방향이 정해지지 않은 처음 — 하늘을 서 있는 사람에 맞춤
    //   SCALE: 시야 크기를 화면에 맞춤
    private enum class Mode { FIT, LOOK, SCALE }
    /**
     * Starts in FIT. The Head callback switches to LOOK as soon as Aim.heading returns a value.
     */
    private var mode = Mode.FIT
    /**
     * A name that render matches against d.things. Tap in LOOK mode or back clears it.
     */
    var target: String? = null
    private var names = true
    private var path = true

    /** 3.5초짜리 한마디 — 선택한 결과를 보여 줄 때. */
    private var flash = ""
    /**
     * Compared with the wall clock in render and fitScreen. Until that time, the flash text takes
     * the place of the normal bottom line.
     */
    private var flashUntil = 0L
    private fun say(what: String) { flash = what; flashUntil = System.currentTimeMillis() + 3500; sketch.invalidate() }

    lateinit var sketch: Sketch
    /**
     * Holds the sensor timestamp t of the last redraw that a sensor callback asked for, so it is
     * in the same units as t.
     */
    private var lastDraw = 0L

    /**
     * Display density. Every pixel size below is multiplied by it.
     */
    private var k = 1f

    /**
     * The paints, path and box are shared by all drawing steps. Each step therefore sets color and
     * stroke width again before it draws.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; typeface = Typeface.MONOSPACE; textAlign = Paint.Align.CENTER
    }
    private val shape = Path()
    private val box = RectF()

    // ── 수명 ─────────────────────────────────────────────────────────────
    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Read first, because every later drawing size depends on it.
        k = resources.displayMetrics.density
        head = Head(this)
        spot = Spot(this)
        fit = Fits.load(this)
        fix = spot.saved()

        // 별 자료(sky.txt)를 한 번 읽어 오늘 날짜로 풉니다 — 못 읽으면 null.
        data = try {
            // Uses the real clock and not now(); shift is still 0 here, and parsing happens only
            // in onCreate. Any exception, including a missing asset, ends in the catch below.
            assets.open("sky.txt").bufferedReader().use { Chart.parse(it.readText(), Sky.days(System.currentTimeMillis())) }
        } catch (e: Exception) {
            null
        }

        // Frames are skipped while busy is true. Size arrives as width and height in the view's
        // pixels.
        sketch = Sketch(this) { c, w, hgt, _ ->
            if (!busy) render(c, w, hgt)
        }
        // Both -1 values mean MATCH_PARENT, so the view covers the whole canvas.
        canvas.addView(sketch, FrameLayout.LayoutParams(-1, -1))

        bare(true)
        // Builds once right away, then every 15 seconds, so the sky keeps turning even when the
        // position does not change.
        build()
        every(15_000) { build() }
    }

    /** 하늘을 다시 짓고 그립니다 — 자리·시간이 바뀔 때와 15초마다. */
    fun build() {
        val d = data ?: return
        // Passes now(), so the time shift and the latest position take effect on each rebuild.
        dome = Dome(d, at.lat, at.lon, now(), TimeZone.getDefault())
        sketch.invalidate()
    }

    override fun onResume() {
        super.onResume()
        // 눈을 뜹니다 — GPS 보다 먼저.
        head.start { look, t ->
            yaw = look.yaw; pitch = look.pitch; roll = look.roll
            // 나침반 북쪽이 있으면 조준을 그쪽으로 끌어 맞춥니다.
            head.north?.let { north -> aim = Aim.compass(aim, yaw, north, System.currentTimeMillis()) }
            // 처음 켜면 방향이 아직 없으니 맞추기 화면 — 방향이 잡히면 곧바로 실제 방향을 보입니다.
            if (mode == Mode.FIT && Aim.heading(aim, yaw) != null) mode = Mode.LOOK
            // Limits redraws driven by the sensor to one per 33 units of t, and only when not
            // busy.
            if (t - lastDraw >= 33 && !busy) { lastDraw = t; sketch.invalidate() }
        }
        // 위치 권한을 받은 뒤 자리를 듣습니다.
        need(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            spot.start { f ->
                val moved = fix?.let { last -> Geo.meters(last.at, f.at) > 20_000 } ?: true
                fix = f
                // 저장된 자리는 조준의 기준으로 쓰지 않습니다.
                if (f.from != Fix.From.SAVED)
                    // Feeds the position, its accuracy, the current yaw and the fix time into the
                    // aim state.
                    aim = Aim.walked(aim, f.at, f.acc, yaw, f.ms)
                if (moved) build()                    // 20km 넘게 옮겨 왔을 때만
            }
        }
    }

    override fun onPause() {
        // Stops the sensor and position callbacks before handing off to super.
        head.stop()
        spot.stop()
        super.onPause()
    }

    // ── 손 ───────────────────────────────────────────────────────────────
    override fun tap() {
        // Taps do nothing until a Dome exists.
        val d = dome ?: return
        when (mode) {
            Mode.FIT -> {
                // 누르면 — 지금 높이에 있는 밝은 것 가운데 하나를 고르면 하늘이 맞춰집니다
                val seenYaw = yaw; val seenPitch = pitch
                // Offers the bright objects near the corrected height, fit.pitch0 + pitch. Each
                // choice is labeled with its name and where it is. seenYaw and seenPitch are
                // taken when the tap happens, so the answer uses the angles from when the object
                // was in the circle, not from when the dialog closes.
                val pick = Scope.fitCandidates(d, fit.pitch0 + pitch).map { it.name + " · " + Dome.where(it.dir) to {
                    aim = Aim.point(aim, seenYaw, it.dir.az, System.currentTimeMillis())
                    // The height offset is the object's altitude minus the pitch at tap time. For
                    // example, 35° - 30° gives 5°, while 60° - 30° would be clamped to 20°.
                    fit = fit.copy(pitch0 = (it.dir.alt - seenPitch).coerceIn(-20.0, 20.0))
                    Fits.save(this, fit); mode = Mode.LOOK; say("하늘을 맞췄습니다")
                } }
                if (pick.isEmpty()) { say("이 높이에는 밝은 것이 없습니다"); return }
                choose("지금 동그라미 안에 있는 것은?", pick)
            }
            // 누르면 — 찾는 중이면 그만 찾고, 아니면 이름을 켜고 끕니다
            Mode.LOOK -> { if (target != null) target = null; else names = !names; sketch.invalidate() }
            // Confirms the current fov by saving it, then goes back to LOOK.
            Mode.SCALE -> { Fits.save(this, fit); mode = Mode.LOOK; say("크기를 맞췄습니다") }
        }
    }

    /**
     * Handles one thing per press, in this order: the search target, then the time shift, then
     * scale editing. If a target and a shift are both set, the first press stops the search and
     * the second returns to now. Returns false when nothing was handled.
     */
    override fun back(): Boolean = when {
        target != null -> { target = null; sketch.invalidate(); true }        // 찾기 = 안 찾아가기
        shift != 0 -> { shift = 0; build(); true }                            // 시간 = 지금으로
        mode == Mode.SCALE -> { fit = Fits.load(this); mode = Mode.LOOK; true } // 크기 = 고치기 그만두기
        else -> false
    }

    override fun next() { step(+1) }
    override fun prev() { step(-1) }

    /**
     * In LOOK, each press moves time by 30 minutes. In SCALE, next narrows the field by 1° and
     * prev widens it, within 12° to 45°. In FIT, presses do nothing.
     */
    private fun step(by: Int) = when (mode) {
        Mode.LOOK -> { shift = (shift + by * 30).coerceIn(-24 * 60, 24 * 60); build() }
        Mode.SCALE -> { fit = fit.copy(fov = (fit.fov - by).coerceIn(12.0, 45.0)); sketch.invalidate() }
        else -> {}
    }

    /**
     * The list depends on the state. "Find" appears only in LOOK mode with a Dome, and "back to
     * now" appears only when time is shifted.
     */
    override fun hold() {                                                 // 길게 누르면 도구 목록
        val d = dome
        val acts = buildList<Pair<String, () -> Unit>> {
            if (d != null && mode == Mode.LOOK) add("찾기…" to {
                choose("무엇을 찾을까요?", Scope.targets(d).map { it.name + " · " + Dome.where(it.dir) to {
                    target = it.name; sketch.invalidate()
                } })
            })
            if (shift != 0) add("지금으로 (" + Scope.shift(shift) + ")" to { shift = 0; build() })
            add("해가 지나는 길: " + (if (path) "켜짐" else "꺼짐") to { path = !path; sketch.invalidate() })
            // Starts the fit over with a fresh aim state. The Head callback returns to LOOK once a
            // heading exists again.
            add("달·별로 다시 맞추기" to { mode = Mode.FIT; aim = Aim.State(); sketch.invalidate() })
            // Treats the current yaw as azimuth 0°.
            add("북쪽을 보고 맞추기 (지금 보는 쪽이 북쪽)" to { aim = Aim.point(aim, yaw, 0.0, System.currentTimeMillis()); mode = Mode.LOOK; say("지금 보는 쪽을 북쪽으로 잡았습니다") })
            // Makes the current pitch read as altitude 0. For example, pitch -3° stores pitch0 =
            // 3°, clamped to ±20°.
            add("눈높이 맞추기 (먼 데의 눈높이를 보는 중)" to { fit = fit.copy(pitch0 = (-pitch).coerceIn(-20.0, 20.0)); Fits.save(this@MainActivity, fit); say("눈높이를 맞췄습니다") })
            add("크기 맞추기" to { mode = Mode.SCALE; sketch.invalidate() })
        }
        tools("하늘", head, acts)
    }

    override fun draw() { sketch.invalidate() }

    /**
     * Scales with the user's font size setting as well as density.
     */
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    private fun label(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int,
                      bold: Boolean = false, align: Paint.Align = Paint.Align.CENTER) {
        // Sets every text property on each call, because the text paint is shared.
        text.textSize = sp(size); text.color = color; text.isFakeBoldText = bold; text.textAlign = align
        c.drawText(s, x, y, text)
    }

    private fun lines(c: Canvas, w: Float, top: Float, rows: List<String>, size: Float, color: Int) {
        var y = top
        // Rows are spaced 1.45 times the scaled text size apart, starting at top and centered
        // horizontally.
        for (s in rows) { label(c, s, w / 2, y, size, color); y += sp(size) * 1.45f }
    }

    private fun render(c: Canvas, w: Float, h: Float) {
        val d = dome
        if (d == null) { lines(c, w, h / 2, listOf("별 자료를 읽지 못했습니다"), 13f, 0xFFFFF0AD.toInt()); return }
        if (fix == null) label(c, "서울 하늘", w - 10 * k, 16 * k + sp(10f) * 1.5f, 10f, 0xFF3F9E68.toInt(), align = Paint.Align.RIGHT)
        // Null until the aim state can give a heading. The FIT screen is shown in that case.
        val look = Aim.heading(aim, yaw)

        // 맞추기 전이거나 방향을 모르면 안내 화면
        if (mode == Mode.FIT || look == null) return fitScreen(c, w, h, d)

        val eye = World.Eye(look, pitch, roll, w, h, fit)
        // reach is the angle limit compared with eye.off to skip things far out of view. wide is
        // the extra margin, a quarter of the width, for screen-inside tests.
        val reach = eye.reach
        val wide = w * 0.25f

        // ── 나침반 ──
        line.color = 0xFF3F9E68.toInt(); line.strokeWidth = k * 1.5f
        // Draws the horizon as 3° segments, and only those whose start lies within reach + 8°. A
        // segment is drawn only if both ends project to the screen.
        var az0 = 0
        while (az0 < 360) {
            val a = World.Dir(az0.toDouble(), 0.0); val b = World.Dir((az0 + 3).toDouble(), 0.0)
            if (eye.off(a) < reach + 8) eye.at(a)?.let { p -> eye.at(b)?.let { q -> c.drawLine(p.x, p.y, q.x, q.y, line) } }
            az0 += 3
        }
        // One mark every 45°. The even indices are the four main directions and are drawn bright
        // and bold.
        listOf("북", "북동", "동", "남동", "남", "남서", "서", "북서").forEachIndexed { i, t ->
            val p = eye.at(World.Dir(i * 45.0, 0.0)) ?: return@forEachIndexed
            if (eye.inside(p, wide)) {
                c.drawLine(p.x, p.y - 5 * k, p.x, p.y + 5 * k, line)
                label(c, t, p.x, p.y - 9 * k, 11f, if (i % 2 == 0) 0xFF6EF7A0.toInt() else 0xFF3F9E68.toInt(), i % 2 == 0)
            }
        }

        // ── 해가 지나는 길 ──
        if (path) {
            fill.color = 0xFF6EF7A0.toInt()
            for (mark in d.sunPath) {
                if (eye.off(mark.dir) > reach) continue
                val p = eye.at(mark.dir) ?: continue
                // Points with an hour of 0 or more get a larger dot and an hour label. Negative
                // hours are drawn as small dots only.
                if (mark.hour >= 0) {
                    c.drawCircle(p.x, p.y, k * 2.6f, fill)
                    label(c, "${mark.hour}시", p.x, p.y - 7 * k, 10f, 0xFF3F9E68.toInt())
                } else c.drawCircle(p.x, p.y, k * 1.2f, fill)
            }
        }

        // ── 별자리 선 ──
        line.strokeWidth = k * 1.2f
        for (i in d.figures.indices) {
            // Uses a wider margin of reach + 38° than for points, because a figure's lines reach
            // far from its center.
            if (eye.off(d.centers[i]) > reach + 38) continue
            line.color = 0xFF3F9E68.toInt()
            for (poly in d.figures[i]) {
                // prev carries the last projected point. A point that does not project breaks the
                // line, and a segment is drawn if either end lies near the screen.
                var prev: World.P? = eye.at(poly[0])
                for (j in 1 until poly.size) {
                    val p = eye.at(poly[j])
                    if (prev != null && p != null && (eye.inside(prev, wide) || eye.inside(p, wide)))
                        c.drawLine(prev.x, prev.y, p.x, p.y, line)
                    prev = p
                }
            }
            if (names) eye.at(d.centers[i])?.let { center ->
                // 이름을 다 붙이면 글자가 겹칩니다. 큰 별자리는 늘,
                // 작은 것은 그 가운데를 보고 있을 때만
                val big = d.data.figures[i].rank <= 2
                // Figures of rank 2 or lower are always labeled. Smaller ones are labeled only
                // within 8° of the view's center.
                if (eye.inside(center) && (big || eye.off(d.centers[i]) < 8)) label(c, d.data.figures[i].name, center.x, center.y, 10f, 0xFF3F9E68.toInt())
            }
        }

        // ── 별 ──
        for (i in d.data.stars.indices) {
            // d.stars is indexed in step with d.data.stars.
            val dir = d.stars[i]
            if (eye.off(dir) > reach) continue
            val p = eye.at(dir) ?: continue
            fill.color = if (dir.alt >= 0) 0xFF6EF7A0.toInt() else 0xFF3F9E68.toInt()
            // Stars below the horizon are drawn dimmer and at 0.7 of the size given by their
            // magnitude.
            c.drawCircle(p.x, p.y, Scope.radius(d.data.stars[i].mag) * k * (if (dir.alt >= 0) 1f else 0.7f), fill)
            // Labels only stars with magnitude 1.2 or brighter that have a name and are above the
            // horizon. The text after '·' is dropped.
            if (names && d.data.stars[i].mag <= 1.2 && d.data.stars[i].name.isNotEmpty() && dir.alt >= 0)
                label(c, d.data.stars[i].name.substringBefore('·'), p.x, p.y - 8 * k, 10f, 0xFF3F9E68.toInt())
        }

        // ── 해 · 달 · 행성 ── 달은 차고 기운 모양으로 그립니다
        for (thing in d.bodies) {
            if (eye.off(thing.dir) > reach + 3) continue
            val p = eye.at(thing.dir) ?: continue
            val col = if (thing.dir.alt >= 0) 0xFF6EF7A0.toInt() else 0xFF3F9E68.toInt()
            line.color = col; fill.color = col; line.strokeWidth = k * 1.8f
            when (thing.kind) {
                // The sun is a ring of radius 8 with eight rays 45° apart, running from 11 to 15
                // units out.
                Dome.Kind.SUN -> { c.drawCircle(p.x, p.y, 8 * k, line); for (t in 0 until 8) { val a = t * Math.PI / 4
                    c.drawLine(p.x + (11 * k * cos(a)).toFloat(), p.y + (11 * k * sin(a)).toFloat(), p.x + (15 * k * cos(a)).toFloat(), p.y + (15 * k * sin(a)).toFloat(), line) } }
                Dome.Kind.MOON -> moon(c, eye, p, d)
                else -> { c.drawCircle(p.x, p.y, 5 * k, line); c.drawCircle(p.x, p.y, 2 * k, fill) }
            }
            label(c, thing.name, p.x, p.y + 24 * k, 11f, col, true)
        }

        // ── 찾기 ──
        val aimAt = target?.let { t -> d.things.firstOrNull { it.name == t } }
        var ruleDeg = ""
        aimAt?.let { t ->
            ruleDeg = World.guide(eye.look, t.dir).toString()
            // A null edge means the target is on screen, so it gets a circle. Otherwise an arrow
            // is drawn at the edge, turned by edge.angle.
            val edge = eye.edge(t.dir, 18 * k)
            line.color = 0xFFFFF0AD.toInt(); line.strokeWidth = k * 2.2f; fill.color = 0xFFFFF0AD.toInt()
            if (edge == null) { eye.at(t.dir)?.let { c.drawCircle(it.x, it.y, 18 * k, line) } }
            else {
                c.save(); c.translate(edge.x, edge.y); c.rotate(edge.angle)
                shape.reset(); shape.moveTo(12 * k, 0f); shape.lineTo(-8 * k, -9 * k); shape.lineTo(-8 * k, 9 * k); shape.close()
                c.drawPath(shape, fill); c.restore()
                val deg = Math.round(eye.off(t.dir))                // 남은 각
                // The label sits 16% of the way from the arrow toward the screen center. For
                // example, edge.x = 0 and w = 1000 give x = 80.
                label(c, "${deg}°",
                    edge.x + (w / 2 - edge.x) * 0.16f, edge.y + (h / 2 - edge.y) * 0.16f + 4 * k,
                    11f, 0xFFFFF0AD.toInt(), true)
            }
        }

        // ── 가늠자 ──
        line.color = 0xFF3F9E68.toInt(); line.strokeWidth = k * 1.2f
        // The crosshair arms run from 4 to 9 units out, leaving the center open.
        val mx = w / 2; val my = h / 2
        c.drawLine(mx - 9 * k, my, mx - 4 * k, my, line); c.drawLine(mx + 4 * k, my, mx + 9 * k, my, line)
        c.drawLine(mx, my - 9 * k, mx, my - 4 * k, line); c.drawLine(mx, my + 4 * k, mx, my + 9 * k, line)

        val nowMs = System.currentTimeMillis()
        val y1 = h - 12 * k

        // The bottom line shows the first that applies: scale help, the flash message, the search
        // target, the object under the crosshair, or else the heading and height.
        if (mode == Mode.SCALE) {
            lines(c, w, y1 - sp(13f) * 1.5f, listOf(
                "크기 맞추기 · 시야 ${Math.round(fit.fov)}°",
                "쓸어서 선을 별에 맞추고 탭"), 12f, 0xFFFFF0AD.toInt())
        } else if (nowMs < flashUntil) label(c, flash, mx, y1, 13f, 0xFFFFF0AD.toInt(), true)
        else if (aimAt != null) {
            label(c, "${aimAt.name} · $ruleDeg", mx, y1 - sp(11f) * 1.5f, 14f, 0xFFFFF0AD.toInt(), true)
            label(c, "${Dome.where(aimAt.dir)} · 탭: 그만 찾기", mx, y1, 10.5f, 0xFF3F9E68.toInt())
        } else {
            val hit = Scope.pick(d, eye.look)           // 지금 보는 곳의 것
            if (hit != null) {
                label(c, hit.name, mx, y1 - sp(11f) * 1.5f, 15f, 0xFF6EF7A0.toInt(), true)
                val also = listOf(hit.note, Dome.where(hit.dir)).filterNot { it.isEmpty() }
                label(c, Lens.clip(also.joinToString(" · "), 44), mx, y1, 10.5f, 0xFF3F9E68.toInt())
            } else label(c, "${Geo.compass(eye.look.az)}쪽 ${Math.round(eye.look.az)}° · 높이 ${Math.round(eye.look.alt)}°", mx, y1, 10.5f, 0xFF3F9E68.toInt())
        }

        val y2 = 16 * k
        // The top left shows the shifted clock when time is moved. Otherwise it shows d.dark() if
        // that text is not empty.
        if (shift != 0) label(c, "${clock(now())} (${Scope.shift(shift)})", 10 * k, y2, 11f, 0xFFFFF0AD.toInt(), true, Paint.Align.LEFT)
        else d.dark().let { if (it.isNotEmpty()) label(c, it, 10 * k, y2, 10f, 0xFF3F9E68.toInt(), false, Paint.Align.LEFT) }

        // Shows nothing when the aim is GOOD. Any other level shows its text at the top right.
        when (val trust = Aim.trust(aim, nowMs)) {
            Aim.Trust.GOOD -> {}
            else -> label(c, Aim.say(trust), w - 10 * k, y2, 10f, 0xFF3F9E68.toInt(), align = Paint.Align.RIGHT)
        }
    }

    /** 달 — 밝은 쪽을 해 쪽으로 돌려, 원반을 가린 모양으로 위상을 그립니다. */
    private fun moon(c: Canvas, eye: World.Eye, p: World.P, d: Dome) {
        val r = 9 * k
        c.drawCircle(p.x, p.y, r, line)                      // 원반 테두리
        // The second point of an arc from the moon toward the sun gives the direction of the lit
        // side.
        val dir = World.arc(d.moon, d.sun, 2.0).getOrNull(1)          // 달에서 해 쪽 한 발짝
        val tip = dir?.let { eye.at(it) }                    // 화면에 없으면 돌리지 않음
        val rot = if (tip == null) 0f
            else Math.toDegrees(atan2((tip.y - p.y).toDouble(), (tip.x - p.x).toDouble())).toFloat()
        val lit = d.moonLit
        // For example, lit = 0.25 gives half = 0.5r, and lit = 0.5 gives 0, a straight edge.
        val half = (abs(1 - 2 * lit) * r).toFloat()          // lit 0.5→0, 0/1→r
        c.save(); c.translate(p.x, p.y); c.rotate(rot)
        shape.reset()
        // The outer edge is the right half circle, on +x, which the rotation points toward the
        // sun.
        box.set(-r, -r, r, r); shape.addArc(box, -90f, 180f)  // 조명되는 바깥 반원
        box.set(-half, -r, half, r)                           // 터미네이터
        // Sweeping +180° from the bottom takes the left half of the ellipse, so the shape is more
        // than half lit. Sweeping -180° takes the right half, which leaves a crescent.
        shape.arcTo(box, 90f, if (lit >= 0.5) 180f else -180f)
        shape.close(); c.drawPath(shape, fill)
        c.restore()
    }

    // ── 안내 화면 — 조준 전/센서 전 ─────────────────────────────────────
    /** 방향이 정해지지 않았거나(처음), 센서가 아직 방향을 주지 않을 때. */
    private fun fitScreen(c: Canvas, w: Float, h: Float, d: Dome) {
        val mx = w / 2; val my = h / 2
        line.color = 0xFF6EF7A0.toInt(); line.strokeWidth = k * 2.0f
        c.drawCircle(mx, my, 22 * k, line)
        c.drawLine(mx - 34 * k, my, mx - 26 * k, my, line); c.drawLine(mx + 26 * k, my, mx + 34 * k, my, line)
        c.drawLine(mx, my - 34 * k, mx, my - 26 * k, line); c.drawLine(mx, my + 26 * k, mx, my + 34 * k, line)

        // Night is when the sun is 4° or more below the horizon. This picks which help text is
        // shown.
        val night = d.sun.alt <= -4     // 해가 -4° 아래면 밤
        lines(c, w, 22 * k, if (night) listOf(
            "하늘 맞추기", "달이나 밝은 별을",
            "동그라미 안에 넣고 탭"
        ) else listOf(
            "하늘 맞추기", "낮에는 별이 안 보입니다.",
            "두 번 톡 해서 '북쪽을 보고 맞추기' 를",
            "쓰거나, 조금 걸으면 맞춰집니다."
        ), 12.5f, 0xFF6EF7A0.toInt())
        val nowMs = System.currentTimeMillis()
        // Lists each bright object with its altitude rounded to whole degrees.
        val bright = Scope.brightest(d).joinToString(" · ") { "${it.name} ${Math.round(it.dir.alt)}°" }
        when {
            // The flash message takes priority over the bright-object hint. In daytime, or when
            // nothing is listed, the line stays empty.
            nowMs < flashUntil -> label(c, flash, mx, h - 34 * k, 12.5f, 0xFFFFF0AD.toInt(), true)
            night && bright.isNotEmpty() ->                        // 밤엔 지금 밝은 것을 알려 줍니다
                label(c, "지금 밝은 것(높이): $bright", mx, h - 34 * k, 10.5f, 0xFF3F9E68.toInt())
        }
        // Shows the corrected height, the same sum that fitCandidates uses.
        label(c, "지금 보는 높이 ${Math.round(pitch + fit.pitch0)}° · 길게: 다른 방법", mx, h - 14 * k, 10.5f, 0xFF3F9E68.toInt())
    }

    /**
     * Uses a 12-hour format: hour 0 shows as "오전 12" and hour 13 as "오후 1", with minutes padded to
     * two digits.
     */
    private fun clock(ms: Long): String {
        val c = Calendar.getInstance(); c.timeInMillis = ms
        val h = c.get(Calendar.HOUR_OF_DAY)
        return (if (h < 12) "오전 " else "오후 ") + (h % 12).let { if (it == 0) 12 else it } + String.format(":%02d", c.get(Calendar.MINUTE))
    }
}
