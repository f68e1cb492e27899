package dev.controlapp.android.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.controlapp.android.MainActivity
import dev.controlapp.android.StoredState
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.Target
import dev.controlapp.android.storeState
import dev.controlapp.android.storedState
import dev.controlapp.android.tap
import dev.controlapp.android.waitForText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import org.junit.Rule as JUnitRule

@RunWith(RobolectricTestRunner::class)
class RuleEditorTest {
    private val site = Target.website("youtube.com")
    private val limited = Rule(site, dailyMinutes = 30)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:JUnitRule
    val rules: RuleChain = RuleChain.outerRule(StoredState { ControlState() }).around(compose)

    private fun editLimit(minutes: String) {
        compose.waitForText("Reglas")
        compose.tap("Reglas")
        compose.tap("youtube.com")
        compose.onNodeWithText("Minutos al día").performTextReplacement(minutes)
        compose.tap("Guardar")
    }

    @Test
    fun aSiteWithADailyLimitShowsOnTodayAndRules() {
        compose.waitForText("Añadir regla")
        compose.tap("Añadir regla")
        compose.tap("Sitios")
        compose.onNodeWithText("Sitio").performTextInput("https://www.YouTube.com/watch")
        compose.tap("Agregar")
        compose.waitForText("www.youtube.com")
        compose.tap("Límite diario")
        compose.onNodeWithText("Minutos al día").performTextReplacement("20")
        compose.tap("Guardar")
        compose.waitForText("Te quedan 20 min")
        compose.tap("Reglas")
        compose.onNodeWithText("20 min al día · Sin fecha de fin").assertExists()
    }

    @Test
    fun looseningWaitsUntilCancelled() {
        storeState(ControlState(rules = mapOf(site.key to limited)))
        editLimit("60")
        compose.waitForText("Cambio en espera")
        compose.onNodeWithText("Después de la espera: 60 min al día · Sin fecha de fin").assertExists()
        compose.onNodeWithText("Aplicar cambio").assertIsNotEnabled()
        assertEquals(60, storedState().pendingChanges.getValue(site.key).replacement?.dailyMinutes)
        compose.tap("Cancelar espera")
        // The editor shows the rule's summary too: wait for it to close, which follows the store write.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Cambio en espera").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("30 min al día · Sin fecha de fin").assertExists()
        assertTrue(storedState().pendingChanges.isEmpty())
        assertEquals(limited, storedState().rules[site.key])
    }

    @Test
    fun aDeletionWaitsOutTheDelayThenApplies() {
        storeState(ControlState(rules = mapOf(site.key to limited)))
        compose.waitForText("Reglas")
        compose.tap("Reglas")
        compose.tap("youtube.com")
        compose.tap("Eliminar regla")
        compose.waitForText("Después de la espera se eliminará la regla.")
        ShadowSystemClock.advanceBy(Duration.ofMinutes(limited.unlockDelayMinutes.toLong()))
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Aplicar cambio").assertIsEnabled().performClick()
        compose.waitForText("Aún no agregaste reglas")
        assertEquals(ControlState(), storedState())
    }

    @Test
    fun tighteningAppliesAtOnce() {
        storeState(ControlState(rules = mapOf(site.key to limited)))
        editLimit("10")
        compose.waitForText("10 min al día · Sin fecha de fin")
        assertEquals(limited.copy(dailyMinutes = 10), storedState().rules[site.key])
    }
}
