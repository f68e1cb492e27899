/*
 * Checks Rule.needsWait, which says whether a replacement loosens a rule and so must wait. It also
 * checks WeeklySchedule.at, which reports whether a moment is inside a window and when the next
 * one starts, and WaitDeadline, which ties a wait to a boot count. Days run from 1 for Monday to 7
 * for Sunday and minutes count from midnight, so overnight runs from Sunday 22:00 to Monday 06:00.
 */
package dev.controlapp.android.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuleTest {
    private val now = Instant.parse("2026-12-14T10:00:00Z") // a Monday
    private val site = Target.website("youtube.com")
    private val weekdays = WeeklySchedule((1..5).toSet(), 9 * 60, 17 * 60)
    private val overnight = WeeklySchedule(setOf(7), 22 * 60, 6 * 60)

    private fun at(text: String) = ZonedDateTime.parse(text).withZoneSameInstant(ZoneOffset.UTC)

    @Test
    fun expiredRulesAndTighteningChangesApplyAtOnce() {
        // A rule already past its expiresAt no longer blocks, so even removing it (null) needs no
        // wait.
        val expired = Rule(site, permanent = true, expiresAt = now.minusSeconds(1).toEpochMilli())
        assertFalse(expired.needsWait(null, now))
        val limited = Rule(site, dailyMinutes = 30)
        assertFalse(limited.needsWait(limited.copy(dailyMinutes = 15), now))
        assertFalse(limited.needsWait(Rule(site, permanent = true), now))
        // A start at 8:00 instead of 9:00 widens the window, which tightens. Overnight 21:00–07:00
        // likewise covers 22:00–06:00.
        assertFalse(Rule(site, schedule = weekdays).needsWait(Rule(site, schedule = weekdays.copy(startMinute = 8 * 60)), now))
        assertFalse(Rule(site, schedule = overnight).needsWait(Rule(site, schedule = overnight.copy(startMinute = 21 * 60, endMinute = 7 * 60)), now))
    }

    @Test
    fun looseningChangesWait() {
        val limited = Rule(site, dailyMinutes = 30)
        assertTrue(limited.needsWait(null, now))
        assertTrue(limited.needsWait(limited.copy(dailyMinutes = 60), now))
        assertTrue(limited.needsWait(limited.copy(dailyMinutes = null, schedule = weekdays), now))
        // An earlier end loosens even a permanent replacement.
        val ending = Rule(site, permanent = true, expiresAt = now.plusSeconds(7200).toEpochMilli())
        assertTrue(ending.needsWait(ending.copy(expiresAt = now.plusSeconds(3600).toEpochMilli()), now))
        assertTrue(Rule(site, permanent = true).needsWait(Rule(site, dailyMinutes = 1), now))
        assertTrue(Rule(site, schedule = weekdays).needsWait(Rule(site, dailyMinutes = 1), now))
        // Fewer days, or an overnight end moved from 06:00 to 23:00 on the same evening, shrinks
        // the window and so loosens.
        assertTrue(Rule(site, schedule = weekdays).needsWait(Rule(site, schedule = weekdays.copy(days = setOf(1))), now))
        assertTrue(Rule(site, schedule = overnight).needsWait(Rule(site, schedule = overnight.copy(endMinute = 23 * 60)), now))
    }

    @Test
    fun schedulesReportTheirWindow() {
        val inside = weekdays.at(at("2026-12-14T10:00:00Z"))
        // Inside a window both fields hold its 17:00 end. Outside one, the first is null and the
        // second is the next start.
        assertEquals(ScheduleStatus(Instant.parse("2026-12-14T17:00:00Z"), Instant.parse("2026-12-14T17:00:00Z")), inside)
        assertEquals(ScheduleStatus(null, Instant.parse("2026-12-14T09:00:00Z")), weekdays.at(at("2026-12-14T08:00:00Z")))
        // Saturday evening: the next window is Monday's.
        assertEquals(ScheduleStatus(null, Instant.parse("2026-12-14T09:00:00Z")), weekdays.at(at("2026-12-12T20:00:00Z")))
        // Sunday's overnight window still runs early on Monday.
        assertEquals(Instant.parse("2026-12-14T06:00:00Z"), overnight.at(at("2026-12-14T03:00:00Z")).blockedUntil)
        // A schedule with no days gives neither a block nor a next start.
        assertEquals(ScheduleStatus(null, null), WeeklySchedule(emptySet(), 60, 120).at(at("2026-12-14T03:00:00Z")))
    }

    @Test
    fun waitDeadlinesHoldOnlyWithinTheirBoot() {
        val deadline = WaitDeadline.start(boot = 4, elapsed = 1_000, waitMinutes = 5)
        // The deadline is the elapsed time plus the wait: 1,000 + 5 × 60,000 = 301,000 ms.
        assertEquals(WaitDeadline(4, 301_000), deadline)
        // remaining takes boot, elapsed time and wait minutes: 301,000 − 300,000 leaves 1,000, and
        // past the deadline it is 0.
        assertEquals(1_000L, deadline.remaining(4, 300_000, 5))
        assertEquals(0L, deadline.remaining(4, 400_000, 5))
        // After a reboot the whole wait is due again, from the new boot's clock.
        assertEquals(300_000L, deadline.remaining(5, 10, 5))
        // On a new boot the wait starts over, 10 + 300,000 = 300,010; within its own boot the same
        // deadline comes back.
        assertEquals(WaitDeadline(5, 300_010), deadline.restartIfRebooted(5, 10, 5))
        assertEquals(deadline, deadline.restartIfRebooted(4, 10, 5))
    }
}
