package com.garritec.kit

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Turns the sensors' yaw into a true heading. The state learns an offset (heading = yaw + off)
 * from the user's fit ([point]), a walk ([walked]) or the compass ([compass]).
 */
object Aim {
    /** A fit is not overridden by the compass for this long. */
    const val HOLD_MS = 120_000L
    /** A fit counts as fresh (GOOD) for this long. */
    const val FRESH_MS = 15 * 60_000L
    /** The compass closes the gap to its reading over about this long. */
    const val PULL_MS = 20_000L
    /** A walk teaches once two fixes this accurate lie this far apart within [WALK_MS]. */
    const val WALK_ACC = 20f
    const val WALK_M = 15.0
    const val WALK_MS = 60_000L

    enum class Trust { GOOD, COMPASS, OLD, NONE }

    /** [off]: heading minus yaw, null while unknown; [fitMs]: time of the last point or walk
     *  (0: none); [seenMs]: the last compass reading; [from], [fromMs]: the walk's first fix. */
    data class State(
        val off: Double? = null, val fitMs: Long = 0L, val seenMs: Long = 0L,
        val from: Geo.At? = null, val fromMs: Long = 0L
    )

    private fun norm(x: Double) = ((x % 360) + 360) % 360
    private fun diff(a: Double, b: Double) = norm(a - b + 180) - 180

    fun heading(s: State, yaw: Double): Double? = s.off?.let { norm(yaw + it) }

    fun point(s: State, yaw: Double, az: Double, ms: Long): State = s.copy(off = diff(az, yaw), fitMs = ms)

    fun compass(s: State, yaw: Double, north: Double, ms: Long): State {
        val want = diff(north, yaw)
        val off = s.off
        return when {
            off == null -> s.copy(off = want, seenMs = ms)
            s.fitMs > 0 && ms - s.fitMs < HOLD_MS -> s.copy(seenMs = ms)
            else -> {
                val k = ((ms - s.seenMs).toDouble() / PULL_MS).coerceIn(0.0, 1.0)
                s.copy(off = diff(off + k * diff(want, off), 0.0), seenMs = ms)
            }
        }
    }

    fun walked(s: State, at: Geo.At, acc: Float, yaw: Double, ms: Long): State {
        if (acc > WALK_ACC) return s
        val from = s.from
        if (from == null || ms - s.fromMs > WALK_MS) return s.copy(from = at, fromMs = ms)
        if (Geo.meters(from, at) < WALK_M) return s
        return s.copy(off = diff(bearing(from, at), yaw), fitMs = ms, from = at, fromMs = ms)
    }

    /** Initial great-circle bearing from [a] to [b], degrees from north through east. */
    private fun bearing(a: Geo.At, b: Geo.At): Double {
        val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat); val dl = Math.toRadians(b.lon - a.lon)
        return norm(Math.toDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl))))
    }

    fun trust(s: State, ms: Long): Trust = when {
        s.off == null -> Trust.NONE
        s.fitMs == 0L -> Trust.COMPASS
        ms - s.fitMs < FRESH_MS -> Trust.GOOD
        else -> Trust.OLD
    }

    fun say(t: Trust): String = when (t) {
        Trust.GOOD -> ""
        Trust.COMPASS -> "나침반만"
        Trust.OLD -> "맞춘 지 오래됨"
        Trust.NONE -> "방향 모름"
    }
}
