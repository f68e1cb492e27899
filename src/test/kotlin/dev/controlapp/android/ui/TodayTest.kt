package dev.controlapp.android.ui

import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.controlapp.android.MainActivity
import dev.controlapp.android.StoredState
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.FocusSession
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.RuleChange
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.WaitDeadline
import dev.controlapp.android.storedState
import dev.controlapp.android.waitForText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val games = Target(TargetType.APP, "com.example.games", "Juegos")
    private val site = Target.website("youtube.com")
    private val news = Target.website("noticias.com")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:JUnitRule
    val rules: RuleChain = RuleChain.outerRule(StoredState {
        ControlState(
            rules = listOf(Rule(games, permanent = true), Rule(site, dailyMinutes = 30), Rule(news, dailyMinutes = 10))
                .associateBy { it.target.key },
            focus = FocusSession(listOf(site), System.currentTimeMillis(), System.currentTimeMillis() + 1_800_000),
            usage = mapOf(LocalDate.now().toString() to mapOf(site.key to 20 * 60_000L)),
            pendingChanges = mapOf(news.key to RuleChange(null, WaitDeadline(0, 0))),
        )
    }).around(compose)

    @Test
    fun todayShowsEachRulesState() {
        compose.waitForText("Juegos")
        compose.onNodeWithText("Bloqueo permanente").assertExists()
        compose.onNodeWithText("Hasta que desactives la regla").assertExists()
        // The focus session outlasts the ten minutes left of the daily limit.
        compose.onNodeWithText("Sesión de concentración").assertExists()
        compose.onNodeWithText("Cambio solicitado").performScrollTo()
    }

    @Test
    fun endingTheFocusSessionAsksFirst() {
        compose.waitForText("Disponible al terminar")
        compose.onNodeWithText("Disponible al terminar").performClick()
        compose.onNodeWithText("Seguir").performClick()
        compose.onNodeWithText("Disponible al terminar").performClick()
        compose.onNodeWithText("¿Terminar la sesión?").assertExists()
        compose.onNodeWithText("Terminar sesión").performClick()
        compose.waitForText("Elige qué bloquear durante tu sesión.")
        assertNull(storedState().focus)
    }

    @Test
    fun acceptingTheDisclosureOpensAccessibilitySettings() {
        compose.waitForText("Abrir ajustes")
        compose.onNodeWithText("Abrir ajustes").performScrollTo().performClick()
        compose.onNodeWithText("Ahora no").performClick()
        compose.onNodeWithText("Abrir ajustes").performClick()
        compose.onNodeWithText("Aceptar y abrir Ajustes").performClick()
        compose.waitUntil { shadowOf(compose.activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
        assertTrue(storedState().accessibilityConsent)
    }
}
