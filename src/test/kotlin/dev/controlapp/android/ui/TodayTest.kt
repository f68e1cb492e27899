/*
 * Checks the Today screen against a seeded state. The app Juegos has a permanent block and a red
 * icon. youtube.com has 30 daily minutes with 20 used and is covered by a 30-minute focus session.
 * noticias.com has a pending change. The tests read the reason shown for each rule, count the app
 * icons drawn, end the focus session through a confirmation, and accept the Accessibility
 * disclosure.
 */
package dev.controlapp.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import dev.controlapp.android.AppScreen
import dev.controlapp.android.app
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.FocusSession
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.RuleChange
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.WaitDeadline
import dev.controlapp.android.runMainLooper
import dev.controlapp.android.storeState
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
        // Gives the games package an icon, so its tile draws a bitmap.
        shadowOf(app.packageManager).setApplicationIcon(games.identifier, ColorDrawable(Color.RED))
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
    fun aTileTakenOverByASiteDropsTheAppsIcon() {
        // At first exactly one 96-pixel bitmap is drawn, the icon of Juegos.
        screen.waitUntil { appIconsDrawn() == 1 }
        // Without Juegos, its slot in the list now holds noticias.com.
        storeState(storedState().run { copy(rules = rules - games.key) })
        screen.waitUntil { !screen.shows("Juegos") }
        // Runs the looper for 500 ms so the list finishes redrawing before the count.
        runMainLooper(500)
        assertEquals(0, appIconsDrawn())
    }

    /** App icons are rasterized at 96×96 pixels; the glyphs are not. */
    private fun appIconsDrawn(): Int {
        val view = screen.activity.window.decorView
        var icons = 0
        // Draws the decor view into a Canvas subclass that counts 96-pixel-wide bitmaps passed to
        // this drawBitmap overload instead of painting them.
        view.draw(object : Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)) {
            override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
                if (bitmap.width == 96) icons++
            }
        })
        return icons
    }

    @Test
    fun endingTheFocusSessionAsksFirst() {
        screen.tap("Disponible al terminar")
        // The first attempt is dismissed with "Seguir"; the second one is confirmed.
        screen.tap("Seguir")
        screen.tap("Disponible al terminar")
        screen.waitForText("¿Terminar la sesión?")
        screen.tap("Terminar sesión")
        // Once the session has ended, the empty session prompt shows and no focus is stored.
        screen.waitForText("Elige qué bloquear durante tu sesión.")
        assertNull(storedState().focus)
    }

    @Test
    fun acceptingTheDisclosureOpensAccessibilitySettings() {
        screen.tap("Abrir ajustes")
        // The first time the disclosure is declined; the second time it is accepted.
        screen.tap("Ahora no")
        screen.tap("Abrir ajustes")
        screen.tap("Aceptar y abrir Ajustes")
        // Waits until an activity start has been recorded before reading it.
        screen.waitUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
        assertTrue(storedState().accessibilityConsent)
    }
}
