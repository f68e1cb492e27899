/*
 * Checks how the stored state's JSON is read, first through ControlSerializer alone and then
 * through the whole app meeting a damaged file. The second test writes the file before the
 * activity starts, so the first read fails. It then repairs the file and moves the main looper's
 * clock so the app reads it again.
 */
package dev.controlapp.android.core

import androidx.datastore.core.CorruptionException
import dev.controlapp.android.AppScreen
import dev.controlapp.android.app
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlSerializerTest {
    private val screen = AppScreen()

    @Test
    fun unknownKeysAreIgnoredAndBrokenFilesRaiseCorruption() = runBlocking {
        val read = ControlSerializer.readFrom("""{"accessibilityConsent":true,"theme":"dark"}""".byteInputStream())
        assertEquals(ControlState(accessibilityConsent = true), read)
        // A truncated document must come out as DataStore's CorruptionException, this exact class,
        // as assertEquals compares the classes themselves.
        val failure = runCatching { ControlSerializer.readFrom("{\"rules\":".byteInputStream()) }.exceptionOrNull()
        assertEquals(CorruptionException::class, failure!!::class)
    }

    @Test
    fun theAppRetriesAnUnreadableFile() {
        // Written before anything opens the DataStore, as a damaged file would be found.
        val file = File(app.filesDir, "datastore/control.json").apply { parentFile!!.mkdirs() }
        file.writeText("{\"rules\":")
        screen.start()
        val notice = "ControlApp no pudo abrir los datos de este teléfono. Volverá a intentarlo en unos segundos."
        screen.waitForText(notice)
        file.writeText("{}")
        // The looper clock moves only when the test moves it. This jump, then waitForText's
        // frame-by-frame steps, let a timed retry come due.
        screen.advanceTimeBy(3_000)
        screen.waitForText("Tus reglas")
    }
}
