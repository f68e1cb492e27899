package dev.controlapp.android

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inspector.WindowInspector
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.controlData
import dev.controlapp.android.protection.ProtectionService
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

internal val app: ControlApplication get() = ApplicationProvider.getApplicationContext()

/** Replaces what the app has stored; the DataStore lives as long as the test JVM. */
internal fun storeState(state: ControlState) = offMain { app.controlData.updateData { state } }

internal fun storedState(): ControlState = offMain { app.controlData.data.first() }

/**
 * Runs [block] on another thread while the main looper runs: DataStore applies one update at a
 * time, each in its caller's context, so an update the screen started waits for the main thread.
 */
private fun <T> offMain(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    pumpUntil { result.isDone }
    return result.get()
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

/**
 * Runs the main looper for [millis] of its clock, a tenth of a second a turn, letting other
 * threads work between turns.
 */
internal fun runMainLooper(millis: Long) = repeat((millis / 100).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(10)
}

/** ProtectionService created and connected, as the system does after the Accessibility grant. */
internal fun connectProtection(): ProtectionService = Robolectric.setupService(ProtectionService::class.java).also {
    ProtectionService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
}

/**
 * MainActivity started as Android starts it, with [state] stored first, its windows read and
 * driven through their semantics as an accessibility service would, and the main looper run
 * between steps. Compose's test rule is not used: it resumes the composition's coroutines on
 * whichever thread finished the awaited DataStore work, so a state set there may never show.
 */
class AppScreen(private val state: () -> ControlState = { ControlState() }) : ExternalResource() {
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    override fun before() {
        storeState(state())
        start()
    }

    /**
     * Closes the activity and lets its composition wind down: Compose's main dispatcher outlives
     * the test, and a dispatch of it still queued when Robolectric clears the looper would leave
     * the next test's screen waiting for good.
     */
    override fun after() {
        controller.pause().stop().destroy()
        runMainLooper(1_000)
    }

    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Stops the activity and brings it back, as leaving the app and returning does. */
    fun restart() {
        controller.pause().stop().restart().start().resume()
    }

    /** Runs the main looper, advancing its clock a frame each turn, until [done] holds. */
    fun waitUntil(done: () -> Boolean) = pumpUntil(Duration.ofMillis(10), done)

    fun advanceTimeBy(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits, letting the app's DataStore work, until [text] is on the screen. */
    fun waitForText(text: String) = waitUntil { shows(text) }

    fun shows(text: String) = texts().contains(text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun enabled(text: String) = find(text)?.config?.contains(SemanticsProperties.Disabled) == false

    /** Clicks what shows [text], or the nearest clickable around it, once it is there and enabled. */
    fun tap(text: String) = act(text) { node ->
        val clickable = generateSequence(node) { it.parent }.first { SemanticsActions.OnClick in it.config }
        clickable.config[SemanticsActions.OnClick].action!!()
    }

    /** Replaces the text of the field labelled [field]. */
    fun type(field: String, value: String) = act(field) { it.config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }

    /** Presses the keyboard's action key in the field labelled [field]. */
    fun imeAction(field: String) = act(field) { it.config[SemanticsActions.OnImeAction].action!!() }

    private fun act(text: String, action: (SemanticsNode) -> Boolean) {
        waitUntil { enabled(text) }
        check(action(find(text)!!)) { "«$text» refused the action" }
        advanceTimeBy(100)
    }

    private fun find(text: String): SemanticsNode? {
        val found = nodes().filter { text in it.texts() }
        check(found.size < 2) { "More than one node shows «$text»" }
        return found.firstOrNull()
    }

    private fun nodes(): List<SemanticsNode> =
        WindowInspector.getGlobalWindowViews().flatMap(::composeRoots).flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)
}
