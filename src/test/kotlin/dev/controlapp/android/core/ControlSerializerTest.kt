package dev.controlapp.android.core

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.datastore.core.CorruptionException
import androidx.test.core.app.ActivityScenario
import dev.controlapp.android.MainActivity
import dev.controlapp.android.app
import dev.controlapp.android.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlSerializerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun unknownKeysAreIgnoredAndBrokenFilesRaiseCorruption() = runBlocking {
        val read = ControlSerializer.readFrom("""{"accessibilityConsent":true,"theme":"dark"}""".byteInputStream())
        assertEquals(ControlState(accessibilityConsent = true), read)
        val failure = runCatching { ControlSerializer.readFrom("{\"rules\":".byteInputStream()) }.exceptionOrNull()
        assertEquals(CorruptionException::class, failure!!::class)
    }

    @Test
    fun theAppRetriesAnUnreadableFile() {
        // Written before anything opens the DataStore, as a damaged file would be found.
        val file = File(app.filesDir, "datastore/control.json").apply { parentFile!!.mkdirs() }
        file.writeText("{\"rules\":")
        ActivityScenario.launch(MainActivity::class.java)
        val notice = "ControlApp no pudo abrir los datos de este teléfono. Volverá a intentarlo en unos segundos."
        compose.waitForText(notice)
        file.writeText("{}")
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForText("Tus reglas")
    }
}
