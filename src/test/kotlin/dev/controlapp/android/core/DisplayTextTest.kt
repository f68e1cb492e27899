/*
 * Checks the Spanish labels that say when a block ends and sum up a rule. Now is fixed in a zone
 * five hours behind UTC, so words such as today and tomorrow follow the local day.
 */
package dev.controlapp.android.core

import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class DisplayTextTest {
    private val zone = ZoneId.of("America/Bogota")
    private val now = Instant.parse("2026-12-14T15:00:00Z") // Monday 10:00 in Bogotá
    private val site = Target.website("youtube.com")

    private fun ends(reason: BlockReason, until: String?) =
        blockEndLabel(Block(site, reason, until?.let(Instant::parse)), now, zone)

    @Test
    fun blockEndsAreToldInTheLocalDay() {
        assertEquals("Disponible hoy a las 18:30", ends(BlockReason.SCHEDULE, "2026-12-14T23:30:00Z"))
        // 05:00 UTC on the next day is local midnight, so it reads as tomorrow at 00:00. A day
        // further out is named by weekday and date. Only the focus case here has seconds, and only
        // its label shows them.
        assertEquals("Disponible mañana a las 00:00", ends(BlockReason.DAILY_LIMIT, "2026-12-15T05:00:00Z"))
        assertEquals("Disponible domingo 20 de diciembre a las 08:00", ends(BlockReason.ALL_DAY, "2026-12-20T13:00:00Z"))
        assertEquals("Disponible hoy a las 10:45:30", ends(BlockReason.FOCUS, "2026-12-14T15:45:30Z"))
        assertEquals("Hasta que desactives la regla", ends(BlockReason.PERMANENT, null))
    }

    @Test
    fun rulesAreSummedUpPartByPart() {
        // timeLabel takes minutes after midnight: 545 is 9 h 5 min, zero-padded to 09:05.
        assertEquals("09:05", timeLabel(545))
        // Parts are joined with " · " in a fixed order, and a rule without expiresAt ends with
        // "Sin fecha de fin".
        assertEquals(
            "Todo el día · 30 min al día · Horario semanal · 22:00–06:00 · Sin fecha de fin",
            ruleSummary(Rule(site, permanent = true, dailyMinutes = 30, schedule = WeeklySchedule(setOf(1), 22 * 60, 6 * 60))),
        )
        assertEquals("45 min al día · Sin fecha de fin", ruleSummary(Rule(site, dailyMinutes = 45)))
    }
}
