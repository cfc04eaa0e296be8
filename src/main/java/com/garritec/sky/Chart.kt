package com.garritec.sky

import com.garritec.kit.Sky
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Star chart text parser. Plain lines (`#` comment, lines shorter than 3 chars
 * skipped) tagged by their first character:
 *   `S <ra×1000> <dec×1000> <mag×10>\t<name>|<note>`   a star
 *   `C <id> [<name>] [<rank>]`                          opens a figure
 *   `L <ra×1000>,<dec×1000> ...`                         a polyline of the open figure
 * Every position is precessed by the given day offset.
 *
 *   [parse]   — the file text + day offset → [Data]; pure Kotlin, no Android
 */
object Chart {

    /** A star: [eq] position (precessed), [mag] magnitude, [name] ("" when unnamed),
     *  [note] (text after `|`, "" when absent). */
    data class Star(val eq: Sky.Eq, val mag: Double, val name: String = "", val note: String = "") {
        override fun toString(): String = "Star(eq=$eq, mag=$mag, name=$name, note=$note)"
    }

    /** A figure: [lines] are polylines of positions; [center] = the
     *  figure's centroid. */
    data class Figure(val id: String, val name: String, val rank: Int,
                      val lines: List<List<Sky.Eq>>, val center: Sky.Eq)

    data class Data(val stars: List<Star>, val figures: List<Figure>)

    /** Parse [text]; precess every star and every figure vertex by [days].
     *  Unknown-tagged lines skipped. */
    fun parse(text: String, days: Double): Data {
        val stars = ArrayList<Star>()
        val figures = ArrayList<Figure>()

        var curCode: List<String>? = null          // the open "C" line's tokens
        var polys = ArrayList<List<Sky.Eq>>()      // its "L" polylines so far

        fun flush() {
            val code = curCode ?: return
            if (polys.isNotEmpty()) {
                val id = code[0]
                val name = code.getOrNull(1) ?: id
                val rank = code.getOrNull(2)?.toIntOrNull() ?: 3
                figures.add(Figure(id, name, rank, polys, center(polys)))
            }
            curCode = null
            polys = ArrayList()
        }

        for (raw in text.lineSequence()) {
            if (raw.length < 3 || raw[0] == '#') continue
            val body = raw.substring(2)
            when (raw[0]) {
                'S' -> {
                    // "<ra> <dec> <mag>[\t<name>|<note>]"
                    val tab = body.indexOf('\t')
                    val coords = if (tab < 0) body else body.substring(0, tab)
                    val t = coords.split(' ')
                    if (t.size < 3) continue
                    val eq = parseEq(days, t[0], t[1]) ?: continue
                    val tail = if (tab < 0) "" else body.substring(tab + 1)
                    val mag = t[2].toIntOrNull()?.let { it / 10.0 } ?: continue
                    val name = tail.substringBefore('|')
                    val note = tail.substringAfter('|', "")
                    stars.add(Star(eq, mag, name, note))
                }
                'C' -> { flush(); curCode = body.split(' ') }
                'L' -> body.split(' ').mapNotNull { pt ->
                    pt.split(',').takeIf { it.size == 2 }?.let { parseEq(days, it[0], it[1]) }
                }.takeIf { it.size >= 2 }?.let { polys.add(it) }
            }
        }
        flush()
        return Data(stars, figures)
    }

    /** RA and Dec (both ×1000) → position precessed by [days]; null if either isn't an int. */
    private fun parseEq(days: Double, ra: String, dec: String): Sky.Eq? {
        val r = ra.toIntOrNull() ?: return null
        val d = dec.toIntOrNull() ?: return null
        return Sky.precess(Sky.Eq(r / 1000.0, d / 1000.0), days)
    }

    /** Spherical centroid of all star vertices (normalised 3-D mean) → RA/Dec. */
    fun center(polys: List<List<Sky.Eq>>): Sky.Eq {
        var x = 0.0; var y = 0.0; var z = 0.0
        for (poly in polys) for (p in poly) {
            val ra = Math.toRadians(p.ra); val dec = Math.toRadians(p.dec)
            x += cos(dec) * cos(ra); y += cos(dec) * sin(ra); z += sin(dec)
        }
        val n = sqrt(x * x + y * y + z * z)
        if (n < 1e-9) return Sky.Eq(0.0, 0.0)
        val ra = Math.toDegrees(atan2(y, x))
        return Sky.Eq(if (ra < 0) ra + 360 else ra, Math.toDegrees(asin((z / n).coerceIn(-1.0, 1.0))))
    }
}
