/*
 * Checks the pure math against fixed cases: sky positions at known events, World.Eye's lens
 * projection and border arrows, arcs, turn words, compass points, distance, clipping, and how Aim
 * learns, holds, pulls and ages a heading offset. Times are UTC instants turned into days from
 * J2000 by Sky.days.
 */
package com.garritec.kit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import java.time.Instant

class KitTest {
    private fun day(iso: String) = Sky.days(Instant.parse(iso).toEpochMilli())
    /**
     * The observer sits at latitude and longitude 0; the separation of two directions does not
     * depend on the place, since both pass through the same rotation.
     */
    private fun look(e: Sky.Eq, d: Double) = Sky.look(e, 0.0, 0.0, d)

    @Test fun skyMatchesKnownEvents() {
        // Total eclipse over Dallas: the sun and the topocentric moon coincide.
        val ecl = day("2024-04-08T18:42:00Z")
        val sun = Sky.look(Sky.sun(ecl), 32.78, -96.80, ecl)
        // The moon goes through moonLook so its parallax is removed; the geocentric moon would sit
        // about a degree away.
        assertTrue(Sky.apart(sun, Sky.moonLook(32.78, -96.80, ecl)) < 0.3)
        // The great conjunction of Jupiter and Saturn.
        val gc = day("2020-12-21T18:00:00Z")
        assertTrue(Sky.apart(look(Sky.planet(Sky.Planet.JUPITER, gc), gc), look(Sky.planet(Sky.Planet.SATURN, gc), gc)) < 0.3)
        // Full moon (a total lunar eclipse).
        val full = day("2025-09-07T18:09:00Z")
        assertTrue(Sky.moonLit(full).first > 0.99)
        // An elongation near 180 divided by 45 rounds to 4, the full-moon entry of the phase
        // names.
        assertEquals("보름달", Sky.moonName(full))
        // June solstice.
        assertEquals(23.44, Sky.sun(day("2025-06-21T02:42:00Z")).dec, 0.05)
        // Sirius from Seoul.
        val d = day("2026-01-15T12:00:00Z")
        val sirius = Sky.look(Sky.precess(Sky.Eq(101.287, -16.716), d), 37.5665, 126.978, d)
        assertEquals(138.0, sirius.az, 0.5)
        assertEquals(24.1, sirius.alt, 0.5)
    }

    @Test fun eyeProjectsLikeALens() {
        // Heading 100 and pitch 15 plus pitch0 5 give the look (100, 20); a 1000 × 2000 screen has
        // its centre at (500, 1000).
        val eye = World.Eye(100.0, 15.0, 0.0, 1000f, 2000f, World.Fit(pitch0 = 5.0))
        assertEquals(World.Dir(100.0, 20.0), eye.look)
        assertEquals(World.P(500f, 1000f), eye.at(eye.look))
        // (280, -20) is exactly opposite (100, 20), so its dot with ahead is -1 and at returns
        // null.
        assertNull(eye.at(World.Dir(280.0, -20.0)))
        assertTrue(eye.at(World.Dir(100.0, 25.0))!!.y < 1000f)               // up is up
        // The phone turned 90° clockwise: what is above the centre shows on the left.
        val turned = World.Eye(100.0, 15.0, 90.0, 1000f, 2000f, World.Fit(pitch0 = 5.0)).at(World.Dir(100.0, 25.0))!!
        // Roll 90 turns right into -u0, so a point 5° above the centre lands at x ≈ 500 − 1866 ·
        // tan 5° ≈ 337, where f = 500 / tan 15° ≈ 1866.
        assertTrue(turned.x < 400f && abs(turned.y - 1000f) < 1f)
        assertNull(eye.edge(World.Dir(105.0, 20.0), 10f))
        // 60° to the right lies beyond the 15° half-width, so the border point is clamped to x =
        // 1000 − 10, with the arrow angle near 0 because dy is small.
        val right = eye.edge(World.Dir(160.0, 20.0), 10f)!!
        assertEquals(990f, right.x, 0.5f)
        assertEquals(0f, right.angle, 15f)
        assertEquals(5.0, eye.off(World.Dir(100.0, 25.0)), 1e-9)
    }

    @Test fun arcGuideAndGeo() {
        val arc = World.arc(World.Dir(0.0, 0.0), World.Dir(90.0, 0.0), 40.0)
        assertEquals(listOf(0.0, 40.0, 80.0, 90.0), arc.map { Math.round(it.az * 1e6) / 1e6 })
        assertEquals("오른쪽 35° · 위 12°", World.guide(World.Dir(10.0, 10.0), World.Dir(45.0, 22.0)))
        assertEquals("왼쪽 20° · 아래 5°", World.guide(World.Dir(10.0, 0.0), World.Dir(350.0, -5.0)))
        assertEquals(listOf("북", "북동", "남", "북"), listOf(10.0, 44.0, 190.0, 350.0).map { Geo.compass(it) })
        assertEquals(111_195.0, Geo.meters(Geo.At(0.0, 0.0), Geo.At(0.0, 1.0)), 1.0)
        assertEquals("가나다…", Lens.clip("가나다라마", 4))
    }

    @Test fun aimLearnsTheHeading() {
        val yaw = 10.0
        // With no offset yet, the compass sets it at once to 100 − 10 = 90; no fit time yet means
        // COMPASS trust.
        val compass = Aim.compass(Aim.State(), yaw, 100.0, 1_000)
        assertEquals(100.0, Aim.heading(compass, yaw)!!, 1e-9)
        assertEquals(Aim.Trust.COMPASS, Aim.trust(compass, 1_000))
        // A fresh point is not undone by the compass; once it has aged, the compass pulls.
        val fit = Aim.point(compass, yaw, 200.0, 2_000)
        assertEquals(Aim.Trust.GOOD, Aim.trust(fit, 3_000))
        // 1_999 + HOLD_MS is 1 ms short of the hold's end after the fit at 2_000, so the offset is
        // kept.
        val held = Aim.compass(fit, yaw, 100.0, 1_999 + Aim.HOLD_MS)
        assertEquals(200.0, Aim.heading(held, yaw)!!, 1e-9)
        // Half of PULL_MS since the last reading gives k = 0.5, closing half the 100° gap: 200
        // becomes 150.
        val pulled = Aim.compass(held, yaw, 100.0, 1_999 + Aim.HOLD_MS + Aim.PULL_MS / 2)
        assertEquals(150.0, Aim.heading(pulled, yaw)!!, 1e-9)
        assertEquals(Aim.Trust.OLD, Aim.trust(fit, 2_000 + Aim.FRESH_MS))
        // A walk teaches only when two accurate fixes lie far enough apart.
        val a = Geo.At(37.0, 127.0)
        // 0.0002° of latitude is about 22 m north; 0.00025° of longitude times cos 37° is about 22
        // m east, so the bearing is near 45.
        val ne = Geo.At(37.0002, 127.00025)                                   // ~31 m north-east
        val start = Aim.walked(Aim.State(), a, 5f, yaw, 0)
        // Accuracy 50 is above WALK_ACC, so this fix is ignored.
        assertNull(Aim.heading(Aim.walked(start, ne, 50f, yaw, 10_000), yaw))
        // About 7 m away, under WALK_M, so nothing is learned.
        assertNull(Aim.heading(Aim.walked(start, Geo.At(37.00005, 127.00005), 5f, yaw, 10_000), yaw))
        assertEquals(45.0, Aim.heading(Aim.walked(start, ne, 5f, yaw, 10_000), yaw)!!, 2.0)
    }
}
