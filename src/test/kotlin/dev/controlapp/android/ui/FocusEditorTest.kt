/*
 * Drives the focus-session editor through AppScreen. The test installs two launcher apps, declines
 * the Accessibility prompt, and adds an app, a site and a keyword to a session. It then shortens
 * the session to 30 minutes and starts it. Finally it checks the stored FocusSession and waits for
 * the on-screen dial to count down.
 */
package dev.controlapp.android.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import dev.controlapp.android.AppScreen
import dev.controlapp.android.app
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.storedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FocusEditorTest {
    @get:Rule
    val screen = AppScreen()

    /**
     * Opens the add menu, picks the target kind, types into its field and confirms.
     */
    private fun add(kind: String, field: String, text: String) {
        screen.tap("Añadir")
        screen.tap(kind)
        screen.type(field, text)
        screen.tap("Agregar")
    }

    /**
     * Registers a launcher activity with a label, so the app shows up in the app picker.
     */
    private fun install(packageName: String, label: String) {
        val main = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main).nonLocalizedLabel = label
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    @Test
    fun aThirtyMinuteSessionOnAnAppASiteAndAWordCountsDownOnToday() {
        install("com.example.games", "Juegos")
        install("com.android.settings", "Configuración")
        screen.tap("Iniciar sesión")
        // Without the Accessibility grant the editor offers it first.
        screen.tap("Activar la protección")
        screen.tap("Ahora no")
        screen.tap("Añadir")
        screen.tap("Apps")
        screen.waitForText("Juegos")
        // Settings is installed as a launcher app, but the picker does not offer it.
        assertFalse(screen.shows("Configuración"))
        screen.tap("Juegos")
        add("Sitios", "Sitio", "youtube.com")
        add("Palabras", "Palabra", "Apuestas")
        // The test expects three presses of "−" to bring the duration to 30 min.
        repeat(3) { screen.tap("−") }
        screen.waitForText("30 min")
        screen.tap("Iniciar sesión")
        screen.waitForText("Disponible al terminar")
        val focus = storedState().focus!!
        // Targets are stored in the order they were added, and the keyword is built through
        // Target.keyword.
        assertEquals(listOf(Target(TargetType.APP, "com.example.games", "Juegos"), Target.website("youtube.com"), Target.keyword("Apuestas")), focus.targets)
        assertEquals(30 * 60_000L, focus.endsAt - focus.startsAt)
        // The dial ticks each second while the session runs.
        Thread.sleep(1_100)
        screen.advanceTimeBy(1_000)
        screen.waitUntil { screen.texts().any { Regex("29:5\\d").matches(it) } }
    }
}
