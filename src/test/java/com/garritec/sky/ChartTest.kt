/*
 * Checks Chart.parse on a small inline text and on the shipped sky file for a winter night in
 * Seoul.
 */
package com.garritec.sky

import com.garritec.kit.Sky
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.Instant
import java.util.TimeZone

class ChartTest {
    @Test fun parseReadsStarsAndFigures() {
        val data = Chart.parse("""
            # a comment
            S 101287 -16716 -14	시리우스|큰개자리 α
            S 1000 2000 25
            S 1000 x 25
            C Ori 오리온 1
            L 1000,2000 3000,4000
            L 5000,6000
            C Lep 토끼
            L 1000,2000 3000,4000 5000,x
        """.trimIndent(), 0.0)
        // Numbers are hundredths or thousandths: mag -14 becomes -1.4, ra 101287 becomes 101.287.
        // A row with a bad number is skipped, and a row without a tab part gets an empty name and
        // note.
        assertEquals(listOf(Triple(-1.4, "시리우스", "큰개자리 α"), Triple(2.5, "", "")), data.stars.map { Triple(it.mag, it.name, it.note) })
        assertEquals(101.287, data.stars[0].eq.ra, 1e-9)
        // A figure with no rank gets rank 3.
        assertEquals(listOf("Ori" to 1, "Lep" to 3), data.figures.map { it.id to it.rank })
        assertEquals(listOf(listOf(Sky.Eq(1.0, 2.0), Sky.Eq(3.0, 4.0))), data.figures[0].lines)
        // The one-point line under Ori is dropped; Lep's line keeps its two good points before the
        // bad pair.
        assertEquals(2, data.figures[1].lines[0].size)
    }

    @Test fun winterNightInSeoulFromTheShippedData() {
        val ms = Instant.parse("2026-01-15T12:00:00Z").toEpochMilli()
        val data = Chart.parse(File("src/main/assets/sky.txt").readText(), Sky.days(ms))
        val dome = Dome(data, 37.5665, 126.978, ms, TimeZone.getTimeZone("Asia/Seoul"))
        val names = dome.things.map { it.name }
        assertTrue("시리우스" in names && "오리온자리" in names)
        // Sun below -12°, so dark() is expected to return an empty string.
        assertTrue(dome.sun.alt < -12)
        assertEquals("", dome.dark())
    }
}
