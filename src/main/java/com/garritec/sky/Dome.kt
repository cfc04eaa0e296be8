/*
 * Projects a star chart and the sun, moon and planets onto azimuth and altitude for one observer
 * position and instant. Everything is computed once in the constructor: the day number d feeds the
 * private dir conversion, which the star, figure and center lists use. Init then builds the
 * bodies, today's sun path and the searchable things list. Declaration order matters, because init
 * reads stars and sun.
 */
package com.garritec.sky

import com.garritec.kit.Geo
import com.garritec.kit.Sky
import com.garritec.kit.World
import java.util.Calendar
import java.util.TimeZone

// 하늘돔 — 지금 보는 위치, 이 밤, 눈에 보이는 것 전부.
class Dome(
    val data: Chart.Data,
    val lat: Double,
    val lon: Double,
    val ms: Long,
    zone: TimeZone
) {
    /**
     * Day number for ms. Every dir call reads it, so it must be set before the lists and sun
     * below.
     */
    private val d: Double = Sky.days(ms)

    val stars: List<World.Dir> = data.stars.map { dir(it.eq) }
    val figures: List<List<List<World.Dir>>> =
        data.figures.map { f -> f.lines.map { line -> line.map { dir(it) } } }
    val centers: List<World.Dir> = data.figures.map { dir(it.center) }

    val sun: World.Dir = dir(Sky.sun(d))
    val moon: World.Dir
    val moonLit: Double
    val bodies: List<Thing>
    val sunPath: List<Mark>
    val things: List<Thing>

    init {
        val lk = Sky.moonLook(lat, lon, d)
        moon = World.Dir(lk.az, lk.alt)
        moonLit = Sky.moonLit(d).first
        bodies = buildList {
            val sunNote = if (sun.alt < -0.833) "지평선 아래 — 땅 너머 저쪽입니다"
            else "똑바로 보지 마세요"
            add(Thing("해",   sunNote, Kind.SUN, -26.7, sun))
            add(Thing("달",   Sky.moonName(d) + " · " + Math.round(moonLit * 100) + "%",
                Kind.MOON, -12.0 + (1 - moonLit) * 6, moon))
            for (p in Sky.Planet.entries) add(Thing(
                p.say, NOTE[p]!!, Kind.PLANET, MAG[p]!!, dir(Sky.planet(p, d))))
        }

        // 오늘 하루 해가 하늘에서 지나는 길
        sunPath = buildList {
            val cal = Calendar.getInstance(zone).apply {
                timeInMillis = ms
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val base = cal.timeInMillis
            // 72 steps of 20 minutes cover 24 hours from local midnight in zone.
            for (h in 0 until 72) {
                val t = base + h * 20 * 60_000L
                val lk = Sky.look(Sky.sun(Sky.days(t)), lat, lon, Sky.days(t))
                // Only points above -1° altitude are kept. Every third step falls on the hour and
                // carries h / 3 (h = 27 gives 9); the rest get -1.
                if (lk.alt > -1) add(Mark(World.Dir(lk.az, lk.alt), if (h % 3 == 0) h / 3 else -1))
            }
        }

        // 눌러 찾을 것 — 이름 있는 별과 별자리
        val starList = data.stars.indices.filter { data.stars[it].name.isNotEmpty() }.map { i ->
            val s = data.stars[i]
            // stars shares indices with data.stars, so stars[i] is this star's projected
            // direction.
            Thing(s.name, s.note, Kind.STAR, s.mag, stars[i])
        }
        // Bodies come first, then named stars, then figures; a figure's mag field holds its rank.
        things = bodies + starList + data.figures.indices.map { f ->
            Thing(data.figures[f].name + "자리", "", Kind.FIGURE,
                data.figures[f].rank.toDouble(), centers[f])
        }
    }

    private fun dir(e: Sky.Eq): World.Dir {
        val lk = Sky.look(e, lat, lon, d); return World.Dir(lk.az, lk.alt)
    }

    /**
     * Returns an empty string once the sun is below -12°.
     */
    fun dark(): String = when {
        sun.alt > -0.833 -> "낮 — 별은 저기 있지만 보이지 않습니다"
        sun.alt > -6.0   -> "해가 막 졌습니다"
        sun.alt > -12.0  -> "어스름"
        else -> ""
    }

    enum class Kind { SUN, MOON, PLANET, STAR, FIGURE }
    data class Thing(val name: String, val note: String, val kind: Kind, val mag: Double, val dir: World.Dir)
    data class Mark(val dir: World.Dir, val hour: Int)   // hour: 정시가 아니면 -1

    companion object {
        private val MAG = mapOf(
            Sky.Planet.MERCURY to 0.0, Sky.Planet.VENUS to -4.2, Sky.Planet.MARS to 0.6,
            Sky.Planet.JUPITER to -2.3, Sky.Planet.SATURN to 0.8
        )
        private val NOTE = mapOf(
            Sky.Planet.MERCURY to "해 곁에서만 잠깐 보입니다",
            Sky.Planet.VENUS to "샛별 · 개밥바라기",
            Sky.Planet.MARS to "붉은 행성",
            Sky.Planet.JUPITER to "가장 큰 행성 · 깜빡이지 않습니다",
            Sky.Planet.SATURN to "고리의 행성"
        )

        // “어디” 한 줄 — 방위 + 높이
        fun where(d: World.Dir): String =
            if (d.alt < 0) "지평선 아래 ${Math.round(-d.alt)}°"
            else "${Geo.compass(d.az)}쪽 · 높이 ${Math.round(d.alt)}°"
    }
}
