package com.garritec.kit

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/** Directions in the observer's sky and their place on the screen. Vectors are east, north, up. */
object World {
    data class Dir(val az: Double, val alt: Double)
    data class P(val x: Float, val y: Float)
    /** [angle]: degrees for Canvas.rotate, so that +x points toward the thing. */
    data class Edge(val x: Float, val y: Float, val angle: Float)

    /** [fov]: degrees across the screen's width; [pitch0]: degrees added to the phone's pitch. */
    data class Fit(val fov: Double = 30.0, val pitch0: Double = 0.0)

    private fun vec(d: Dir): DoubleArray {
        val az = Math.toRadians(d.az); val alt = Math.toRadians(d.alt)
        return doubleArrayOf(sin(az) * cos(alt), cos(az) * cos(alt), sin(alt))
    }

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    private fun dir(v: DoubleArray): Dir {
        val az = Math.toDegrees(atan2(v[0], v[1]))
        return Dir(if (az < 0) az + 360 else az, Math.toDegrees(asin(v[2].coerceIn(-1.0, 1.0))))
    }

    private fun angle(a: Dir, b: Dir) = Sky.apart(Sky.Look(a.az, a.alt), Sky.Look(b.az, b.alt))

    /** One frame's camera: the phone faces [heading] at [pitch] + fit.pitch0, turned clockwise by
     *  [roll]; [w] × [h] pixels span fit.fov across. Points are projected as a lens does (gnomonic). */
    class Eye(heading: Double, pitch: Double, roll: Double, private val w: Float, private val h: Float, fit: Fit) {
        val look = Dir(heading, pitch + fit.pitch0)
        private val f = (w / 2) / tan(Math.toRadians(fit.fov / 2))
        val reach: Double = Math.toDegrees(atan(hypot(w / 2.0, h / 2.0) / f))
        private val ahead = vec(look)
        private val right: DoubleArray
        private val up: DoubleArray

        init {
            val az = Math.toRadians(look.az); val alt = Math.toRadians(look.alt)
            val r0 = doubleArrayOf(cos(az), -sin(az), 0.0)
            val u0 = doubleArrayOf(-sin(az) * sin(alt), -cos(az) * sin(alt), cos(alt))
            val c = cos(Math.toRadians(roll)); val s = sin(Math.toRadians(roll))
            right = DoubleArray(3) { r0[it] * c - u0[it] * s }
            up = DoubleArray(3) { u0[it] * c + r0[it] * s }
        }

        /** Where [d] lands on the screen; null when it lies behind the viewer. */
        fun at(d: Dir): P? {
            val v = vec(d); val z = dot(v, ahead)
            if (z <= 1e-6) return null
            return P((w / 2 + f * dot(v, right) / z).toFloat(), (h / 2 - f * dot(v, up) / z).toFloat())
        }

        fun inside(p: P, margin: Float = 0f): Boolean =
            p.x >= -margin && p.x <= w + margin && p.y >= -margin && p.y <= h + margin

        /** Degrees between the screen's centre and [d]. */
        fun off(d: Dir): Double = angle(look, d)

        /** Null when [d] is on screen; else the point on the border, inset by [margin], toward it. */
        fun edge(d: Dir, margin: Float): Edge? {
            if (at(d)?.let { inside(it) } == true) return null
            val v = vec(d)
            var dx = dot(v, right); var dy = -dot(v, up)
            if (abs(dx) < 1e-9 && abs(dy) < 1e-9) dy = 1.0       // straight behind: point down
            val t = min((w / 2 - margin) / abs(dx), (h / 2 - margin) / abs(dy))
            return Edge((w / 2 + dx * t).toFloat(), (h / 2 + dy * t).toFloat(),
                Math.toDegrees(atan2(dy, dx)).toFloat())
        }
    }

    /** Which way to turn from [from] to [to], in words: "오른쪽 35° · 위 12°". */
    fun guide(from: Dir, to: Dir): String {
        val turn = Math.round(((to.az - from.az) % 360 + 540) % 360 - 180)
        val rise = Math.round(to.alt - from.alt)
        val parts = listOfNotNull(
            if (turn > 0) "오른쪽 $turn°" else if (turn < 0) "왼쪽 ${-turn}°" else null,
            if (rise > 0) "위 $rise°" else if (rise < 0) "아래 ${-rise}°" else null)
        return if (parts.isEmpty()) "바로 여기" else parts.joinToString(" · ")
    }

    /** The great circle from [a] to [b]: a, then a point every [step] degrees, ending at b. */
    fun arc(a: Dir, b: Dir, step: Double): List<Dir> {
        val total = angle(a, b)
        if (total < 1e-9) return listOf(a)
        val va = vec(a); val vb = vec(b); val s = sin(Math.toRadians(total))
        val n = ceil(total / step).toInt()
        return (0..n).map { i ->
            val t = Math.toRadians(min(i * step, total))
            val p = sin(Math.toRadians(total) - t) / s; val q = sin(t) / s
            dir(DoubleArray(3) { p * va[it] + q * vb[it] })
        }
    }
}
