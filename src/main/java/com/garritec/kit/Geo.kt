package com.garritec.kit

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Places on the earth: a position, the eight compass points, distances. */
object Geo {
    data class At(val lat: Double, val lon: Double)

    private val POINTS = listOf("북", "북동", "동", "남동", "남", "남서", "서", "북서")

    /** The nearest of the eight compass points to azimuth [az]. */
    fun compass(az: Double): String = POINTS[Math.floorMod(Math.round(az / 45).toInt(), 8)]

    /** Great-circle distance in metres (haversine, mean earth radius). */
    fun meters(a: At, b: At): Double {
        val dLat = Math.toRadians(b.lat - a.lat); val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_008.8 * asin(sqrt(h).coerceAtMost(1.0))
    }
}
