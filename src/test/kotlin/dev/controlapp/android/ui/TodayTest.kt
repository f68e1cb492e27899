package dev.controlapp.android.ui

import android.provider.Settings
import dev.controlapp.android.AppScreen
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.FocusSession
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.RuleChange
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.WaitDeadline
import dev.controlapp.android.storedState
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule as JUnitRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TodayTest {
    private val games = Target(TargetType.APP, "com.example.games", "Juegos")
    private val site = Target.website("youtube.com")
    private val news = Target.website("noticias.com")

    @get:JUnitRule
    val screen = AppScreen {
        ControlState(
            rules = listOf(Rule(games, permanent = true), Rule(site, dailyMinutes = 30), Rule(news, dailyMinutes = 10))
                .associateBy { it.target.key },
            focus = FocusSession(listOf(site), System.currentTimeMillis(), System.currentTimeMillis() + 1_800_000),
            usage = mapOf(LocalDate.now().toString() to mapOf(site.key to 20 * 60_000L)),
            pendingChanges = mapOf(news.key to RuleChange(null, WaitDeadline(0, 0))),
        )
    }

    @Test
    fun todayShowsEachRulesState() {
        screen.waitForText("Juegos")
        screen.waitForText("Bloqueo permanente")
        screen.waitForText("Hasta que desactives la regla")
        // The focus session outlasts the ten minutes left of the daily limit.
        screen.waitForText("Sesión de concentración")
        screen.waitForText("Cambio solicitado")
    }

    @Test
    fun endingTheFocusSessionAsksFirst() {
        screen.tap("Disponible al terminar")
        screen.tap("Seguir")
        screen.tap("Disponible al terminar")
        screen.waitForText("¿Terminar la sesión?")
        screen.tap("Terminar sesión")
        screen.waitForText("Elige qué bloquear durante tu sesión.")
        assertNull(storedState().focus)
    }

    @Test
    fun acceptingTheDisclosureOpensAccessibilitySettings() {
        screen.tap("Abrir ajustes")
        screen.tap("Ahora no")
        screen.tap("Abrir ajustes")
        screen.tap("Aceptar y abrir Ajustes")
        screen.waitUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
        assertTrue(storedState().accessibilityConsent)
    }
}
