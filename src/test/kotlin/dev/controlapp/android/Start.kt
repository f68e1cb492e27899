package dev.controlapp.android

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start on this machine, which has no device: Robolectric hosts it as Android would.
 * ControlApplication, then MainActivity created, started and resumed, then ProtectionService
 * created and connected as the system does after the Accessibility grant. Prints the texts on the
 * screen. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val screen = AppScreen().apply { start() }
        connectProtection()
        // DataStore reads on its own threads: let the main looper run until the first screen shows.
        screen.waitForText("Hoy")
        println("ControlApp ${BuildConfig.VERSION_NAME}: protección ${(screen.activity.application as ControlApplication).protection.value}")
        screen.texts().forEach { println("  $it") }
    }
}
