/*
 * Runs blocking as an accessibility service: broadcasts, accessibility events and changes to
 * rules, focus or consent all post to one conflated channel, which a single monitor coroutine on
 * the main thread drains. Each pass reads the latest stored state and reads the foreground only
 * when something is protected and the device is unlocked and interactive. It then asks RuleEngine
 * for a decision, renders or clears the block screen and publishes a ProtectionStatus. Usage
 * measured by UsageMeter counts toward quotas at once and is written to the store at checkpoints,
 * on consent loss and at shutdown.
 */
package dev.controlapp.android.protection

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import dev.controlapp.android.ControlApplication
import dev.controlapp.android.ProtectionStatus
import dev.controlapp.android.core.Moment
import dev.controlapp.android.core.RuleEngine
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.UsageMeter
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen

/**
 * Accessibility service that watches the foreground and shows the block
 * screen while rules or a focus session apply.
 *
 * Accessibility events, screen and clock broadcasts wake one monitor loop.
 * The loop re-checks the state, meters usage for timed quotas and saves it
 * to the store, then sleeps until the next requested check or change.
 */
class ProtectionService : AccessibilityService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Conflated, so a burst of wake-ups before the loop receives collapses into one pending
     * signal, and trySend never suspends.
     */
    private val changes = Channel<Unit>(Channel.CONFLATED)
    private val meter = UsageMeter()

    /**
     * Set only between onServiceConnected and onDestroy; it also shows whether the receiver was
     * registered, which is why onDestroy unregisters only when it is non-null.
     */
    private var blockScreen: BlockScreen? = null
    private val foreground by lazy { ForegroundReader(this) }
    private val power by lazy { getSystemService(PowerManager::class.java) }
    private val keyguard by lazy { getSystemService(KeyguardManager::class.java) }
    private val app get() = application as ControlApplication

    private val environment = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen-off clears the block screen here rather than waiting for the next pass.
            if (intent.action == Intent.ACTION_SCREEN_OFF) blockScreen?.clear()
            if (intent.action == Intent.ACTION_USER_PRESENT) {
                foreground.updateEssentialApps()
            }
            changes.trySend(Unit)
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // A repeated connect returns early, so no second receiver, collector or monitor loop
        // starts.
        if (blockScreen != null) return
        blockScreen = BlockScreen(this) { performGlobalAction(GLOBAL_ACTION_HOME) }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_DATE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        ContextCompat.registerReceiver(this, environment, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // distinctUntilChanged drops emissions whose rules, focus and consent are equal, so only
        // real changes wake the loop; an IOException restarts collection after RETRY_MILLIS, and
        // other failures are not retried.
        scope.launch {
            app.store.states
                .map { Triple(it.rules, it.focus, it.accessibilityConsent) }
                .distinctUntilChanged()
                .retryWhen { failure, _ ->
                    if (failure !is IOException) return@retryWhen false
                    delay(RETRY_MILLIS)
                    true
                }
                .collect { changes.trySend(Unit) }
        }
        scope.launch {
            try {
                monitor()
            } finally {
                // Runs when onDestroy cancels the scope: the last advance accounts for time up to
                // now, track(emptySet()) stops metering, and saveUsage still writes because it
                // uses NonCancellable.
                val now = sampleClock()
                meter.advance(now)
                meter.track(emptySet())
                try {
                    saveUsage(now)
                } catch (failure: IOException) {
                    // Saving is best effort while shutting down.
                }
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Text edits wake the monitor only inside Chrome.
        val ignoredTextEdit =
            event.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED &&
                event.packageName != CHROME_PACKAGE
        // Every other event type, and text edits inside Chrome, post a wake-up.
        if (!ignoredTextEdit) changes.trySend(Unit)
    }

    override fun onInterrupt() {
        changes.trySend(Unit)
    }

    override fun onDestroy() {
        scope.cancel()
        blockScreen?.let {
            unregisterReceiver(environment)
            it.clear()
        }
        blockScreen = null
        app.protection.value = ProtectionStatus.OFF
        super.onDestroy()
    }

    private suspend fun monitor() {
        while (scope.isActive) {
            // These three exception types give UNAVAILABLE and a retry after RETRY_MILLIS; any
            // other exception leaves the loop and runs the finally block in onServiceConnected.
            val wait = try {
                inspect()
            } catch (failure: IOException) {
                unavailable()
            } catch (failure: WindowManager.BadTokenException) {
                unavailable()
            } catch (failure: SecurityException) {
                unavailable()
            }
            // Null means no timed check is needed, so the loop sleeps until a change; otherwise a
            // timeout or a signal, whichever comes first, starts the next pass.
            if (wait == null) {
                changes.receive()
            } else {
                withTimeoutOrNull(wait) { changes.receive() }
            }
        }
    }

    private suspend fun inspect(): Long? {
        val state = app.store.states.first()
        val now = sampleClock()
        val localNow = now.instant.atZone(now.zone)
        val localDate = localNow.toLocalDate()

        // The meter is advanced to this pass's clock before any usage is read or tracked.
        meter.advance(now)
        // Without consent everything stops and null is returned, so only a change, such as consent
        // being granted, wakes the loop again.
        if (!state.accessibilityConsent) {
            meter.track(emptySet())
            blockScreen?.clear()
            app.protection.value = ProtectionStatus.OFF
            saveUsage(now)
            return null
        }

        val focus = state.focus?.takeIf { it.isActive(now.instant) }
        val hasProtection = state.rules.isNotEmpty() || focus != null

        val activeRules = state.rules.values
            .filter { it.active(now.instant) }
            .map { it.target }
        val targets = activeRules + focus?.targets.orEmpty()
        // Any non-APP target enables site reading, and KEYWORD targets also enable word reading;
        // one APP rule plus a focus session with a KEYWORD target sets both to true.
        val watchSites = targets.any { it.type != TargetType.APP }
        val watchWords = targets.any { it.type == TargetType.KEYWORD }

        // The foreground is read only while the device is in use and something is protected.
        val current = if (
            hasProtection &&
            power.isInteractive &&
            !keyguard.isKeyguardLocked
        ) foreground.read(watchSites, watchWords) else null
        // Quota usage is stored usage for today plus what the meter has not yet saved, so unsaved
        // time counts immediately.
        val decision = RuleEngine.decide(state, current, localNow) { key ->
            state.usedOn(localDate, key) + meter.usedOn(localDate, key)
        }

        blockScreen?.render(decision.block, now.instant, now.zone)
        app.protection.value = ProtectionStatus.ACTIVE
        val saved = meter.track(decision.meterKeys)
        // saveUsage itself returns early when nothing is pending.
        if (saved || meter.untilCheckpoint() == 0L) saveUsage(now)

        // While sites are watched and Chrome is in the foreground, the pass repeats every 550 ms
        // even without events.
        val addressBarRecovery = if (watchSites && current?.packageName == CHROME_PACKAGE) {
            CHROME_REFRESH_MILLIS
        } else {
            null
        }
        // The checkpoint matters only while some key is being metered.
        val nextCheckpoint = meter.untilCheckpoint().takeIf { decision.meterKeys.isNotEmpty() }
        // The earliest request wins: a rule check in 5000 ms, Chrome at 550 ms and a checkpoint in
        // 2000 ms give 550.
        val requested = listOfNotNull(
            decision.checkAfterMillis,
            addressBarRecovery,
            nextCheckpoint,
        ).minOrNull() ?: return null

        // Subtract the time spent since the clock was sampled.
        val passed = SystemClock.elapsedRealtime() - now.elapsedMillis
        // For a request of 550 ms after a 30 ms pass, the wait is 520; a pass that overran still
        // gets a positive 1 ms wait.
        return (requested - passed).coerceAtLeast(1)
    }

    /**
     * Stops metering and hides the block screen while the state cannot be read or the screen
     * cannot be shown.
     */
    private fun unavailable(): Long {
        app.protection.value = ProtectionStatus.UNAVAILABLE
        meter.advance(sampleClock())
        meter.track(emptySet())
        blockScreen?.clear()
        return RETRY_MILLIS
    }

    private suspend fun saveUsage(now: Moment) {
        if (!meter.hasPending) return
        val usage = meter.pendingUsage()
        // Runs even when the scope is cancelled, so measured usage is still written.
        withContext(NonCancellable) {
            val localDate = now.instant.atZone(now.zone).toLocalDate()
            app.store.recordUsage(usage, localDate)
            // Pending usage is marked saved only after recordUsage returns, so if recordUsage
            // throws, it remains pending for the next save.
            meter.saved()
        }
    }

    /**
     * Pairs wall-clock time and zone with elapsedRealtime, so inspect can correct its wait with
     * the monotonic clock.
     */
    private fun sampleClock(): Moment = Moment(
        instant = Instant.now(),
        elapsedMillis = SystemClock.elapsedRealtime(),
        zone = ZoneId.systemDefault(),
    )

    private companion object {
        const val RETRY_MILLIS = 3_000L

        // Re-check interval while Chrome is in the foreground.
        const val CHROME_REFRESH_MILLIS = 550L
    }
}
