/*
 * Checks RuleEngine at a fixed Monday 10:00 UTC against an app, a site and a keyword target.
 * targetStatus gives one target's block, if any, from its used milliseconds. decide takes the
 * foreground, asks the callback for usage, and returns the block, the keys to meter and the delay
 * until the next change. Where several blocks apply, the one that ends latest is reported.
 */
package dev.controlapp.android.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RuleEngineTest {
    private val now = ZonedDateTime.parse("2026-12-14T10:00:00Z").withZoneSameInstant(ZoneOffset.UTC) // a Monday
    private val midnight = Instant.parse("2026-12-15T00:00:00Z")
    private val app = Target(TargetType.APP, "com.example.games", "Juegos")
    private val site = Target.website("youtube.com")
    private val word = Target.keyword("apuestas")!!
    private val workHours = WeeklySchedule((1..5).toSet(), 9 * 60, 17 * 60)

    private fun millis(text: String) = Instant.parse(text).toEpochMilli()
    /**
     * Builds a state that holds only this rule plus any focus session, and asks about the rule's
     * own target.
     */
    private fun status(rule: Rule, used: Long = 0, focus: FocusSession? = null) =
        RuleEngine.targetStatus(ControlState(mapOf(rule.target.key to rule), focus), rule.target, now, used)

    @Test
    fun permanentRulesBlockUntilTheirEnd() {
        assertEquals(Block(app, BlockReason.PERMANENT, null), status(Rule(app, permanent = true)).block)
        // A permanent rule with an end is reported as ALL_DAY until that end; one with no end is
        // PERMANENT with no end.
        val ending = Rule(app, permanent = true, expiresAt = millis("2026-12-20T00:00:00Z"))
        assertEquals(Block(app, BlockReason.ALL_DAY, Instant.parse("2026-12-20T00:00:00Z")), status(ending).block)
    }

    @Test
    fun theRuleEndCapsScheduleAndDailyBlocks() {
        // 10:00 is inside the 9–17 weekday window, so the block would run to 17:00, but the rule's
        // noon end cuts it short.
        val noon = millis("2026-12-14T12:00:00Z")
        assertEquals(
            Block(app, BlockReason.SCHEDULE, Instant.ofEpochMilli(noon)),
            status(Rule(app, schedule = workHours, expiresAt = noon)).block,
        )
        // At exactly 30 of 30 minutes used, the daily limit blocks until the next UTC midnight.
        assertEquals(Block(app, BlockReason.DAILY_LIMIT, midnight), status(Rule(app, dailyMinutes = 30), used = 30 * 60_000L).block)
        assertEquals(
            Block(app, BlockReason.DAILY_LIMIT, Instant.ofEpochMilli(noon)),
            status(Rule(app, dailyMinutes = 30, expiresAt = noon), used = 31 * 60_000L).block,
        )
    }

    @Test
    fun theLongestBlockWinsAndFocusCoversOnlyItsTargets() {
        val focus = FocusSession(listOf(app), 0, millis("2026-12-14T18:00:00Z"))
        val scheduled = Rule(app, schedule = workHours)
        assertEquals(BlockReason.FOCUS, status(scheduled, focus = focus).block?.reason)
        // The daily limit lasts to midnight, which outlasts a focus session ending at 18:00, so
        // DAILY_LIMIT is reported.
        assertEquals(Block(app, BlockReason.DAILY_LIMIT, midnight), status(scheduled.copy(dailyMinutes = 5), used = 5 * 60_000L, focus = focus).block)
        val other = Rule(site, dailyMinutes = 5)
        assertNull(status(other, focus = focus).block)
        // An ended session blocks nothing.
        assertNull(status(Rule(app, dailyMinutes = 5), focus = focus.copy(endsAt = millis("2026-12-14T09:00:00Z"))).block)
    }

    @Test
    fun decisionsMeterOnlyWhileNothingBlocksAndWakeAtTheNextChange() {
        val rules = mapOf(site.key to Rule(site, dailyMinutes = 30), word.key to Rule(word, schedule = WeeklySchedule(setOf(1), 10 * 60 + 5, 11 * 60)))
        val page = Foreground("com.android.chrome", "m.youtube.com", listOf("videos de apuestas"))
        // The page matches the site through its m. host and the word through its search text. 20
        // of 30 minutes used leaves 10, but the word's window opens at 10:05, so the wake comes in
        // 5 minutes.
        val free = RuleEngine.decide(ControlState(rules), page, now) { 20 * 60_000L }
        // The word's window opens in five minutes, before the ten minutes left on the site.
        assertEquals(Decision(null, setOf(site.key), 5 * 60_000L), free)
        val focus = FocusSession(listOf(word), 0, millis("2026-12-14T10:30:00Z"))
        val blocked = RuleEngine.decide(ControlState(rules, focus), page, now) { 20 * 60_000L }
        // While the focus session blocks the word, no key is metered, though the 5-minute wake
        // stays.
        assertEquals(Decision(Block(word, BlockReason.FOCUS, Instant.parse("2026-12-14T10:30:00Z")), emptySet(), 5 * 60_000L), blocked)
        // With nothing in the foreground there is no block, no metering and no wake.
        assertEquals(Decision(null, emptySet(), null), RuleEngine.decide(ControlState(rules), null, now) { 0 })
    }
}
