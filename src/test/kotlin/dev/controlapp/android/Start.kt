package dev.controlapp.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine, which has no device: Robolectric hosts it as Android would.
 * ControlApplication, then MainActivity created, started and resumed, then ProtectionService
 * created and connected as the system does after the Accessibility grant. Prints the texts on the
 * screen and writes target/start.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val screen = AppScreen().apply { start() }
        connectProtection()
        // DataStore reads on its own threads: let the main looper run until the first screen shows.
        screen.waitForText("Hoy")
        println("ControlApp ${BuildConfig.VERSION_NAME}: protección ${(screen.activity.application as ControlApplication).protection.value}")
        screen.texts().forEach { println("  $it") }
        val view = screen.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla: target/start.png")
    }
}
