/*
 * Runs ControlStore on the app's DataStore, moving time with Robolectric's system clock and
 * changing Settings.Global.BOOT_COUNT to act as a reboot. Each test starts from one stored rule, a
 * 30-minute daily limit with a 60-minute unlock delay. A rule change passes through changeRule,
 * which returns whether it must wait, then confirmRuleChange or cancelRuleChange.
 */
package dev.controlapp.android.core

import android.os.SystemClock
import android.provider.Settings
import dev.controlapp.android.app
import dev.controlapp.android.storeState
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ControlStoreTest {
    private val site = Target.website("youtube.com")
    private val limited = Rule(site, dailyMinutes = 30, unlockDelayMinutes = 60)
    private lateinit var store: ControlStore

    @Before
    fun bootAndStore() {
        // The store reads this count; the reboot test below moves it to 8 and builds a second
        // store.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        storeState(ControlState(rules = mapOf(site.key to limited)))
        store = ControlStore(app)
    }

    @Test
    fun aLooseningChangeWaitsOutTheRulesDelay() = runBlocking {
        // A higher limit and a shorter delay both loosen, so changeRule returns true and
        // confirming only records a pending change with a deadline.
        assertTrue(store.changeRule(site.key, limited.copy(dailyMinutes = 60, unlockDelayMinutes = 1)))
        val deadline = store.confirmRuleChange(site.key).pendingChanges.getValue(site.key).deadline
        // Asked again, the same change keeps its deadline; before it nothing is applied.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59))
        assertTrue(store.changeRule(site.key, limited.copy(dailyMinutes = 60)))
        val early = store.confirmRuleChange(site.key)
        assertEquals(deadline, early.pendingChanges.getValue(site.key).deadline)
        assertEquals(limited, early.rules[site.key])
        // 59 + 1 minutes reaches the current rule's 60-minute delay, not the 1 minute the request
        // asked for.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        val applied = store.confirmRuleChange(site.key)
        // The replacement keeps the delay of the rule it replaces.
        assertEquals(limited.copy(dailyMinutes = 60), applied.rules[site.key])
        assertTrue(applied.pendingChanges.isEmpty())
    }

    @Test
    fun tighteningAppliesAtOnceAndCancellingDropsTheWait() = runBlocking {
        // Removing the rule (null) loosens, so it must wait; cancelling then clears that pending
        // entry.
        assertTrue(store.changeRule(site.key, null))
        assertTrue(store.cancelRuleChange(site.key).pendingChanges.isEmpty())
        // Cutting the limit from 30 to 10 minutes tightens, so changeRule returns false and
        // confirming applies it at once.
        assertFalse(store.changeRule(site.key, limited.copy(dailyMinutes = 10)))
        assertEquals(10, store.confirmRuleChange(site.key).rules.getValue(site.key).dailyMinutes)
    }

    @Test
    fun waitsFromAnotherBootStartOver() = runBlocking {
        store.changeRule(site.key, null)
        store.setPin(null, "123456")
        store.startPinRecovery()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 8)
        val rebooted = ControlStore(app)
        // Under boot 8 each wait starts again in full from the new elapsed clock: 60 minutes for
        // the rule removal and PIN_RECOVERY_MINUTES for PIN recovery.
        val restored = rebooted.restoreWaits()
        val now = SystemClock.elapsedRealtime()
        assertEquals(WaitDeadline(8, now + 60 * 60_000L), restored.pendingChanges.getValue(site.key).deadline)
        assertEquals(WaitDeadline(8, now + PIN_RECOVERY_MINUTES * 60_000L), restored.pinRecovery)
    }

    @Test
    fun aForgottenPinIsRemovedAfterAWeek() = runBlocking {
        store.setPin(null, "123456")
        store.changeRule(site.key, null)
        assertNotNull(store.startPinRecovery().pinRecovery)
        // One millisecond before seven days the PIN still holds. At exactly seven days recoverPin
        // clears the PIN, the recovery deadline and the pending rule removal.
        ShadowSystemClock.advanceBy(Duration.ofDays(7).minusMillis(1))
        assertNotNull(store.recoverPin().appPin)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        val recovered = store.recoverPin()
        assertNull(recovered.appPin)
        assertNull(recovered.pinRecovery)
        assertTrue(recovered.pendingChanges.isEmpty())
    }

    @Test
    fun usageAddsUpAndKeepsSevenDays() = runBlocking {
        val today = LocalDate.parse("2026-12-14")
        // The entry seven days before today is dropped and the one six days before stays, so today
        // and the six days before it are kept. Values for the same day and key add up, 1,000 + 500
        // = 1,500, and a new key joins that day.
        store.recordUsage(mapOf("2026-12-07" to mapOf(site.key to 5L), "2026-12-08" to mapOf(site.key to 1_000L)), today)
        val state = store.recordUsage(mapOf("2026-12-08" to mapOf(site.key to 500L, "APP:a" to 1L)), today)
        assertEquals(mapOf("2026-12-08" to mapOf(site.key to 1_500L, "APP:a" to 1L)), state.usage)
        assertEquals(1_500L, state.usedOn(LocalDate.parse("2026-12-08"), site.key))
    }
}
