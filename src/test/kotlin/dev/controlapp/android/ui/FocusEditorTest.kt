package dev.controlapp.android.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import dev.controlapp.android.MainActivity
import dev.controlapp.android.StoredState
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.Target
import dev.controlapp.android.storedState
import dev.controlapp.android.tap
import dev.controlapp.android.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FocusEditorTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StoredState { ControlState() }).around(compose)

    private fun add(kind: String, field: String, text: String) {
        compose.tap("Añadir")
        compose.tap(kind)
        compose.onNodeWithText(field).performTextInput(text)
        compose.tap("Agregar")
    }

    @Test
    fun aThirtyMinuteSessionOnASiteAndAWordCountsDownOnToday() {
        compose.waitForText("Iniciar sesión")
        compose.tap("Iniciar sesión")
        // Without the Accessibility grant the editor offers it first.
        compose.tap("Activar la protección")
        compose.tap("Ahora no")
        add("Sitios", "Sitio", "youtube.com")
        add("Palabras", "Palabra", "Apuestas")
        repeat(3) { compose.tap("−") }
        compose.onNodeWithText("30 min").assertExists()
        compose.tap("Iniciar sesión")
        compose.waitForText("Disponible al terminar")
        val focus = storedState().focus!!
        assertEquals(listOf(Target.website("youtube.com"), Target.keyword("Apuestas")), focus.targets)
        assertEquals(30 * 60_000L, focus.endsAt - focus.startsAt)
        // The dial ticks each second while the session runs.
        Thread.sleep(1_100)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNode(SemanticsMatcher("a countdown below 30:00") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("29:5\\d").matches(it.text) }
        }).assertExists()
    }
}
