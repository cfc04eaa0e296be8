package com.garritec.kit

import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Positions on the sky, pure Kotlin. Angles are degrees; [days] counts from J2000.0.
 * The sun is Meeus' short solar theory, the moon the main terms of his lunar series, the planets
 * mean Keplerian elements (JPL, 1800–2050): the sun and moon to a few hundredths of a degree, the
 * planets to a few tenths.
 */
object Sky {
    data class Eq(val ra: Double, val dec: Double)
    data class Look(val az: Double, val alt: Double)

    /** [el]: a, e, I, L, ϖ, Ω at J2000 and their rates per century (JPL's table). */
    enum class Planet(val say: String, val el: DoubleArray) {
        MERCURY("수성", doubleArrayOf(0.38709927, 0.20563593, 7.00497902, 252.25032350, 77.45779628, 48.33076593,
            0.00000037, 0.00001906, -0.00594749, 149472.67411175, 0.16047689, -0.12534081)),
        VENUS("금성", doubleArrayOf(0.72333566, 0.00677672, 3.39467605, 181.97909950, 131.60246718, 76.67984255,
            0.00000390, -0.00004107, -0.00078890, 58517.81538729, 0.00268329, -0.27769418)),
        MARS("화성", doubleArrayOf(1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
            0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343)),
        JUPITER("목성", doubleArrayOf(5.20288700, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
            -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106)),
        SATURN("토성", doubleArrayOf(9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
            -0.00125060, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794))
    }

    /** The earth–moon barycentre, in the same form as [Planet.el]. */
    private val EARTH = doubleArrayOf(1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
        0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0)

    private const val J2000_MS = 946_728_000_000L
    private const val EPS0 = 23.439291

    private fun rad(x: Double) = x * PI / 180
    private fun deg(x: Double) = x * 180 / PI
    private fun norm(x: Double) = ((x % 360) + 360) % 360

    fun days(ms: Long): Double = (ms - J2000_MS) / 86_400_000.0

    /** J2000 → equinox of date, IAU 1976 rigorous precession. */
    fun precess(e: Eq, days: Double): Eq {
        val t = days / 36525
        val zeta = rad((2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) / 3600)
        val z = rad((2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) / 3600)
        val th = rad((2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) / 3600)
        val ra = rad(e.ra); val dec = rad(e.dec)
        val a = cos(dec) * sin(ra + zeta)
        val b = cos(th) * cos(dec) * cos(ra + zeta) - sin(th) * sin(dec)
        val c = sin(th) * cos(dec) * cos(ra + zeta) + cos(th) * sin(dec)
        return Eq(norm(deg(atan2(a, b) + z)), deg(asin(c.coerceIn(-1.0, 1.0))))
    }

    private fun obliquity(t: Double) = EPS0 - 0.0130042 * t

    /** Ecliptic longitude/latitude (of date) → equatorial. */
    private fun ecl(lon: Double, lat: Double, eps: Double): Eq {
        val l = rad(lon); val b = rad(lat); val e = rad(eps)
        val ra = atan2(sin(l) * cos(e) - Math.tan(b) * sin(e), cos(l))
        return Eq(norm(deg(ra)), deg(asin(sin(b) * cos(e) + cos(b) * sin(e) * sin(l))))
    }

    /** Apparent solar longitude of date and the sun's distance in AU. */
    private fun sunLon(d: Double): Pair<Double, Double> {
        val t = d / 36525
        val l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t
        val m = rad(357.52911 + 35999.05029 * t - 0.0001537 * t * t)
        val c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sin(m) +
            (0.019993 - 0.000101 * t) * sin(2 * m) + 0.000289 * sin(3 * m)
        val e = 0.016708634 - 0.000042037 * t
        val r = 1.000001018 * (1 - e * e) / (1 + e * cos(m + rad(c)))
        return norm(l0 + c - 0.00569 + nutation(t)) to r
    }

    /** Nutation in longitude, its main term. */
    private fun nutation(t: Double) = -0.00478 * sin(rad(125.04 - 1934.136 * t))

    fun sun(d: Double): Eq = ecl(sunLon(d).first, 0.0, obliquity(d / 36525))

    // Meeus' lunar series, main terms: multiples of D, M, M', F and the coefficients of
    // longitude (1e-6°) and distance (1e-3 km); then of latitude (1e-6°).
    private val LR = arrayOf(
        intArrayOf(0, 0, 1, 0, 6288774, -20905355), intArrayOf(2, 0, -1, 0, 1274027, -3699111),
        intArrayOf(2, 0, 0, 0, 658314, -2955968), intArrayOf(0, 0, 2, 0, 213618, -569925),
        intArrayOf(0, 1, 0, 0, -185116, 48888), intArrayOf(0, 0, 0, 2, -114332, -3149),
        intArrayOf(2, 0, -2, 0, 58793, 246158), intArrayOf(2, -1, -1, 0, 57066, -152138),
        intArrayOf(2, 0, 1, 0, 53322, -170733), intArrayOf(2, -1, 0, 0, 45758, -204586),
        intArrayOf(0, 1, -1, 0, -40923, -129620), intArrayOf(1, 0, 0, 0, -34720, 108743),
        intArrayOf(0, 1, 1, 0, -30383, 104755), intArrayOf(2, 0, 0, -2, 15327, 10321),
        intArrayOf(0, 0, 1, 2, -12528, 0), intArrayOf(0, 0, 1, -2, 10980, 79661),
        intArrayOf(4, 0, -1, 0, 10675, -34782), intArrayOf(0, 0, 3, 0, 10034, -23210),
        intArrayOf(4, 0, -2, 0, 8548, -21636), intArrayOf(2, 1, -1, 0, -7888, 24208),
        intArrayOf(2, 1, 0, 0, -6766, 30824), intArrayOf(1, 0, -1, 0, -5163, -8379),
        intArrayOf(1, 1, 0, 0, 4987, -16675), intArrayOf(2, -1, 1, 0, 4036, -12831),
        intArrayOf(2, 0, 2, 0, 3994, -10445))
    private val B = arrayOf(
        intArrayOf(0, 0, 0, 1, 5128122), intArrayOf(0, 0, 1, 1, 280602), intArrayOf(0, 0, 1, -1, 277693),
        intArrayOf(2, 0, 0, -1, 173237), intArrayOf(2, 0, -1, 1, 55413), intArrayOf(2, 0, -1, -1, 46271),
        intArrayOf(2, 0, 0, 1, 32573), intArrayOf(0, 0, 2, 1, 17198), intArrayOf(2, 0, 1, -1, 9266),
        intArrayOf(0, 0, 2, -1, 8822), intArrayOf(2, -1, 0, -1, 8216), intArrayOf(2, 0, -2, -1, 4324),
        intArrayOf(2, 0, 1, 1, 4200))

    /** The moon's apparent ecliptic longitude, latitude (of date) and distance in km. */
    private fun moonEcl(d: Double): Triple<Double, Double, Double> {
        val t = d / 36525
        val lp = 218.3164477 + 481267.88123421 * t
        val dd = 297.8501921 + 445267.1114034 * t
        val m = 357.5291092 + 35999.0502909 * t
        val mp = 134.9633964 + 477198.8675055 * t
        val f = 93.2720950 + 483202.0175233 * t
        val e = 1 - 0.002516 * t
        val a1 = 119.75 + 131.849 * t; val a2 = 53.09 + 479264.290 * t; val a3 = 313.45 + 481266.484 * t
        fun arg(k: IntArray) = rad(k[0] * dd + k[1] * m + k[2] * mp + k[3] * f)
        fun ecc(k: IntArray) = if (k[1] == 0) 1.0 else e
        var sl = 3958 * sin(rad(a1)) + 1962 * sin(rad(lp - f)) + 318 * sin(rad(a2))
        var sr = 0.0
        for (k in LR) { sl += k[4] * ecc(k) * sin(arg(k)); sr += k[5] * ecc(k) * cos(arg(k)) }
        var sb = -2235 * sin(rad(lp)) + 382 * sin(rad(a3)) + 175 * sin(rad(a1 - f)) +
            175 * sin(rad(a1 + f)) + 127 * sin(rad(lp - mp)) - 115 * sin(rad(lp + mp))
        for (k in B) sb += k[4] * ecc(k) * sin(arg(k))
        return Triple(norm(lp + sl / 1e6 + nutation(t)), sb / 1e6, 385000.56 + sr / 1000)
    }

    /** Geocentric position of a planet, of date: Kepler orbits of it and the earth, J2000 ecliptic,
     *  turned to the equator and precessed. */
    fun planet(p: Planet, d: Double): Eq {
        val t = d / 36525
        val (px, py, pz) = helio(p.el, t)
        val (ex, ey, ez) = helio(EARTH, t)
        val x = px - ex; val y = py - ey; val z = pz - ez
        val lon = deg(atan2(y, x)); val lat = deg(atan2(z, sqrt(x * x + y * y)))
        return precess(ecl(lon, lat, EPS0), d)
    }

    private fun helio(el: DoubleArray, t: Double): Triple<Double, Double, Double> {
        val v = DoubleArray(6) { el[it] + el[it + 6] * t }
        val (a, e) = v[0] to v[1]
        val i = rad(v[2]); val node = rad(v[5]); val w = rad(v[4]) - node
        val m = rad(norm(v[3] - v[4]))
        var ea = m + e * sin(m)
        repeat(8) { ea -= (ea - e * sin(ea) - m) / (1 - e * cos(ea)) }
        val xo = a * (cos(ea) - e); val yo = a * sqrt(1 - e * e) * sin(ea)
        val cw = cos(w); val sw = sin(w); val cn = cos(node); val sn = sin(node); val ci = cos(i)
        return Triple(
            (cw * cn - sw * sn * ci) * xo + (-sw * cn - cw * sn * ci) * yo,
            (cw * sn + sw * cn * ci) * xo + (-sw * sn + cw * cn * ci) * yo,
            sw * sin(i) * xo + cw * sin(i) * yo)
    }

    /** Local sidereal time in degrees; [lon] east positive. */
    private fun sidereal(d: Double, lon: Double): Double {
        val t = d / 36525
        return norm(280.46061837 + 360.98564736629 * d + 0.000387933 * t * t + lon)
    }

    /** Where [e] stands in the sky of ([lat], [lon]) at [d]: azimuth from north through east, altitude. */
    fun look(e: Eq, lat: Double, lon: Double, d: Double): Look {
        val h = rad(sidereal(d, lon) - e.ra); val dec = rad(e.dec); val phi = rad(lat)
        val alt = asin((sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h)).coerceIn(-1.0, 1.0))
        val az = atan2(-cos(dec) * sin(h), cos(phi) * sin(dec) - sin(phi) * cos(dec) * cos(h))
        return Look(norm(deg(az)), deg(alt))
    }

    /** The moon seen from the observer, not the earth's centre: its ~1° parallax removed. */
    fun moonLook(lat: Double, lon: Double, d: Double): Look {
        val (l, b, r) = moonEcl(d)
        val eq = ecl(l, b, obliquity(d / 36525))
        val dist = r / 6378.14
        val ra = rad(eq.ra); val dec = rad(eq.dec)
        val st = rad(sidereal(d, lon)); val phi = rad(lat)
        val x = dist * cos(dec) * cos(ra) - cos(phi) * cos(st)
        val y = dist * cos(dec) * sin(ra) - cos(phi) * sin(st)
        val z = dist * sin(dec) - sin(phi)
        return look(Eq(norm(deg(atan2(y, x))), deg(atan2(z, sqrt(x * x + y * y)))), lat, lon, d)
    }

    /** first: the lit fraction 0..1; second: the moon's elongation east of the sun, 0..360 (0 new, 180 full). */
    fun moonLit(d: Double): Pair<Double, Double> {
        val (l, b, _) = moonEcl(d)
        val el = norm(l - sunLon(d).first)
        val psi = acos(cos(rad(b)) * cos(rad(el)))
        return (1 - cos(psi)) / 2 to el
    }

    private val PHASES = listOf("삭", "초승달", "상현달", "차가는 달", "보름달", "기우는 달", "하현달", "그믐달")

    fun moonName(d: Double): String = PHASES[Math.floorMod(Math.round(moonLit(d).second / 45).toInt(), 8)]

    /** Great-circle separation of two directions. */
    fun apart(a: Look, b: Look): Double {
        val c = sin(rad(a.alt)) * sin(rad(b.alt)) + cos(rad(a.alt)) * cos(rad(b.alt)) * cos(rad(a.az - b.az))
        return deg(acos(c.coerceIn(-1.0, 1.0)))
    }
}
