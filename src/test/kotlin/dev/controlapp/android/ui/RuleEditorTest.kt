/*
 * Drives the rule editor through AppScreen against state seeded with storeState and checked with
 * storedState. Adding a site with a limit shows it on Today and in Rules. Raising a limit is held
 * as a pending change until it is cancelled. Deleting a rule waits out the rule's unlock delay
 * before it applies. Lowering a limit applies at once.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.AppScreen
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.Target
import dev.controlapp.android.storeState
import dev.controlapp.android.storedState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Rule as JUnitRule

@RunWith(RobolectricTestRunner::class)
class RuleEditorTest {
    private val site = Target.website("youtube.com")
    /**
     * A 30-minute daily limit on youtube.com is the starting point for each edit test.
     */
    private val limited = Rule(site, dailyMinutes = 30)

    @get:JUnitRule
    val screen = AppScreen()

    /**
     * Opens the youtube.com rule, types the new daily minutes and saves.
     */
    private fun editLimit(minutes: String) {
        screen.tap("Reglas")
        screen.tap("youtube.com")
        screen.type("Minutos al día", minutes)
        screen.tap("Guardar")
    }

    @Test
    fun aSiteWithADailyLimitShowsOnTodayAndRules() {
        screen.tap("Añadir regla")
        screen.tap("Sitios")
        screen.type("Sitio", "https://www.YouTube.com/watch")
        screen.tap("Agregar")
        screen.waitForText("www.youtube.com")
        screen.tap("Límite diario")
        screen.type("Minutos al día", "20")
        screen.tap("Guardar")
        // No use has been recorded today, so the whole 20 minutes remain.
        screen.waitForText("Te quedan 20 min")
        screen.tap("Reglas")
        screen.waitForText("20 min al día · Sin fecha de fin")
    }

    @Test
    fun looseningWaitsUntilCancelled() {
        storeState(ControlState(rules = mapOf(site.key to limited)))
        // Raising the limit from 30 to 60 minutes loosens the rule.
        editLimit("60")
        screen.waitForText("Cambio en espera")
        screen.waitForText("Después de la espera: 60 min al día · Sin fecha de fin")
        // Applying stays disabled while the wait runs.
        assertFalse(screen.enabled("Aplicar cambio"))
        // The pending replacement already holds 60 minutes, while the live rule keeps 30.
        assertEquals(60, storedState().pendingChanges.getValue(site.key).replacement?.dailyMinutes)
        screen.tap("Cancelar espera")
        // The editor shows the rule's summary too: wait for it to close, which follows the store write.
        screen.waitUntil { !screen.shows("Cambio en espera") }
        screen.waitForText("30 min al día · Sin fecha de fin")
        assertTrue(storedState().pendingChanges.isEmpty())
        // After cancelling, the original rule is still in place, unchanged.
        assertEquals(limited, storedState().rules[site.key])
    }

    @Test
    fun aDeletionWaitsOutTheDelayThenApplies() {
        storeState(ControlState(rules = mapOf(site.key to limited)))
        screen.tap("Reglas")
        screen.tap("youtube.com")
        screen.tap("Eliminar regla")
        screen.waitForText("Después de la espera se eliminará la regla.")
        // Advances the clock by exactly the rule's unlock delay, so the wait is over.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(limited.unlockDelayMinutes.toLong()))
        // The countdown ticks each second; the button turns on at its next tick.
        screen.tap("Aplicar cambio")
        screen.waitForText("Aún no agregaste reglas")
        // After deletion the stored state equals a default ControlState, with no pending change or
        // rule left.
        assertEquals(ControlState(), storedState())
    }

    @Test
    fun tighteningAppliesAtOnce() {
        storeState(ControlState(rules = mapOf(site.key to limited)))
        // Lowering the limit from 30 to 10 minutes tightens the rule.
        editLimit("10")
        screen.waitForText("10 min al día · Sin fecha de fin")
        assertEquals(limited.copy(dailyMinutes = 10), storedState().rules[site.key])
    }
}
