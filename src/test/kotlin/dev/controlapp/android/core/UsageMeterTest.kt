/*
 * Feeds UsageMeter a series of Moments that start two seconds before UTC midnight. The tests check
 * that metered time is split between calendar days, that time passing while nothing is tracked is
 * dropped, and that a checkpoint falls due after five seconds of metered time.
 */
package dev.controlapp.android.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class UsageMeterTest {
    private val start = Instant.parse("2026-12-14T23:59:58Z")
    /**
     * Each Moment pairs the wall clock with elapsed milliseconds, so at(2_000) is exactly midnight
     * of 2026-12-15 UTC.
     */
    private fun at(elapsed: Long) = Moment(start.plusMillis(elapsed), elapsed, ZoneOffset.UTC)

    @Test
    fun aSpanPastMidnightIsSplitBetweenTheDays() {
        val meter = UsageMeter()
        meter.track(setOf("APP:a", "SITE:b"))
        // The first advance only sets the starting point and credits nothing.
        meter.advance(at(0))
        assertFalse(meter.hasPending)
        // The 5_000 ms span splits into 2_000 ms before midnight and 3_000 ms after it, and each
        // tracked key gets both parts.
        meter.advance(at(5_000))
        assertEquals(
            mapOf("2026-12-14" to mapOf("APP:a" to 2_000L, "SITE:b" to 2_000L), "2026-12-15" to mapOf("APP:a" to 3_000L, "SITE:b" to 3_000L)),
            meter.pendingUsage(),
        )
    }

    @Test
    fun timeWhileNothingIsTrackedIsNeverCredited() {
        val meter = UsageMeter()
        meter.advance(at(0))
        // These 60 s pass with nothing tracked and are skipped; only the 1_000 ms after tracking
        // starts is credited, and it falls on the 15th.
        meter.advance(at(60_000))
        assertFalse(meter.hasPending)
        meter.track(setOf("APP:a"))
        meter.advance(at(61_000))
        assertEquals(mapOf("2026-12-15" to mapOf("APP:a" to 1_000L)), meter.pendingUsage())
    }

    @Test
    fun aCheckpointFallsDueAfterFiveSecondsOfMeteredTime() {
        val meter = UsageMeter()
        meter.track(setOf("APP:a"))
        meter.advance(at(0))
        meter.advance(at(3_000))
        // 3_000 ms have been metered, so 5_000 - 3_000 = 2_000 ms remain before the checkpoint.
        assertEquals(2_000L, meter.untilCheckpoint())
        meter.advance(at(6_000))
        // 6_000 ms is past the 5_000 mark, so the remaining time reads 0 rather than a negative
        // number.
        assertEquals(0L, meter.untilCheckpoint())
        meter.saved()
        assertEquals(5_000L, meter.untilCheckpoint())
        // The 2_000 ms metered before midnight are not reported by usedOn here, even after
        // saved().
        assertEquals(0L, meter.usedOn(start.atZone(ZoneOffset.UTC).toLocalDate(), "APP:a"))
    }
}
