package dev.controlapp.android

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.controlData
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

internal val app: ControlApplication get() = ApplicationProvider.getApplicationContext()

/** Replaces what the app has stored; the DataStore lives as long as the test JVM. */
internal fun storeState(state: ControlState) = runBlocking { app.controlData.updateData { state } }

internal fun storedState(): ControlState = runBlocking { app.controlData.data.first() }

/** Stores [state] before the activity of a later rule starts. */
internal class StoredState(private val state: () -> ControlState) : ExternalResource() {
    override fun before() {
        storeState(state())
    }
}

/** Runs the main looper, advancing its clock by [step] each turn, until [done] holds. */
internal fun pumpUntil(step: Duration = Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(step)
        Thread.sleep(5)
    }
}

/** Waits, letting the app's DataStore work, until [text] is on the screen. */
internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the node showing [text], scrolled into view where it lies in a scrolling page. */
internal fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).run {
        runCatching { performScrollTo() }
        performClick()
    }
}
