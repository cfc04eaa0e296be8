/*
 * Picks sky objects from a Dome relative to an aim direction or altitude. pick resolves what lies
 * under the aim, while the list functions filter by kind, altitude and magnitude and sort
 * brightest first (lowest magnitude). All angular tests go through apart.
 */
package com.garritec.sky

import com.garritec.kit.Sky
import com.garritec.kit.World
import kotlin.math.abs

/**
 * 조준(scope) — 주어진 방향에 어떤 천체가 들어왔는지 판정하고, 후보 목록을 고른다.
 */
object Scope {

    /**
     * Wraps both directions as Sky.Look so every separation here is measured the same way.
     */
    private fun apart(a: World.Dir, b: World.Dir) =
        Sky.apart(Sky.Look(a.az, a.alt), Sky.Look(b.az, b.alt))

    /**
     * 조준선에 들어온 천체. 7° 안의 별자리가 아닌 천체 중 **밝기 가중 최근접** — 거리에
     * 등급 × 0.9를 더해 밝은 쪽이 이기게 하고, 가중에 쓰는 등급은 -3 ~ 3.5로 묶는다.
     * 찾은 천체가 있으면 그것을 돌려주고, 없을 때만 14° 안의 별자리를 거리 + 등급 × 2로 고른다.
     */
    fun pick(dome: Dome, look: World.Dir): Dome.Thing? {
        // Example: at 2° with mag 1.0 the score is 2.9, and at 5° with mag -2 it is 3.2, so the
        // nearer, dimmer object wins.
        val star = dome.things
            .filter { it.kind != Dome.Kind.FIGURE && apart(it.dir, look) <= 7.0 }
            .minByOrNull { apart(it.dir, look) + 0.9 * it.mag.coerceIn(-3.0, 3.5) }
        if (star != null && (apart(star.dir, look) <= 3.5 || star.kind != Dome.Kind.STAR))
            return star
        // A non-null star is always returned. Figures are searched only when no other object lies
        // within 7°, and their unclamped magnitude counts double.
        return star ?: dome.things
            .filter { it.kind == Dome.Kind.FIGURE && apart(it.dir, look) <= 14.0 }
            .minByOrNull { apart(it.dir, look) + 2 * it.mag }
    }

    /** 이 고도 근처(tol 안)의 밝은 천체 — 해·별자리 제외, 밝은 순 6개. */
    fun fitCandidates(dome: Dome, pitch: Double, tol: Double = 13.0) =
        dome.things.filter {
            // Stars must also be mag 1.6 or brighter, while other kinds pass at any magnitude.
            it.kind != Dome.Kind.SUN && it.kind != Dome.Kind.FIGURE && it.dir.alt > 4 &&
                abs(it.dir.alt - pitch) <= tol && (it.kind != Dome.Kind.STAR || it.mag <= 1.6)
        }.sortedBy { it.mag }.take(6)

    /** 고도 8° 위에서 가장 밝은 천체 n개 — 해·별자리 제외. */
    fun brightest(dome: Dome, n: Int = 4): List<Dome.Thing> =
        dome.things.filter { it.kind != Dome.Kind.SUN && it.kind != Dome.Kind.FIGURE && it.dir.alt > 8 }
            .sortedBy { it.mag }.take(n)

    /** 선택 대상 — 몸체 + 보이는 별자리(높이 순 12개) + 밝은 별(10개). */
    fun targets(dome: Dome): List<Dome.Thing> =
        dome.bodies +
            dome.things.filter { it.kind == Dome.Kind.FIGURE && it.mag <= 1.0 && it.dir.alt > 12 }
                .sortedByDescending { it.dir.alt }.take(12) +
            dome.things.filter { it.kind == Dome.Kind.STAR && it.dir.alt > 6 }
                .sortedBy { it.mag }.take(10)

    /** 등급 → 표시 반경 (0.9 ~ 4.2). */
    fun radius(mag: Double): Float = (3.4 - mag * 0.62).coerceIn(0.9, 4.2).toFloat()

    /** 어긋난 분만큼 부호를 붙여 한글로 ("+6분", "−1시간30분"). */
    fun shift(min: Int): String {
        // A zero offset gives an empty string, with no sign.
        if (min == 0) return ""
        val a = abs(min)
        val s = if (min > 0) "+" else "\u2212"
        val h = if (a >= 60) "${a / 60}시간" else ""
        val m = a % 60
        // For -90, a=90 gives "1시간" and m=30, so the result is "−1시간30분". For 120, m=0 drops the
        // minutes, giving "+2시간".
        return s + h + if (m != 0) "${m}분" else ""
    }
}
