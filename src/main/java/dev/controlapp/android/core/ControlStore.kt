/*
 * Keeps the app's control state in a DataStore, and every change is one atomic updateData
 * transform over the whole ControlState. A rule edit that the current rule's needsWait flags is
 * parked in pendingChanges with a WaitDeadline. That deadline is tied to the boot id and elapsed
 * realtime, and only confirmRuleChange applies the edit once no time remains. PIN recovery uses
 * the same deadline pattern with a fixed length. restoreWaits re-anchors both kinds of deadline
 * for the current boot through restartIfRebooted. PIN checks run inside the transform, so
 * verification and the stored PIN record are written together.
 */
package dev.controlapp.android.core

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * 10080 minutes is seven days (7 × 24 × 60).
 */
const val PIN_RECOVERY_MINUTES = 10080

val Context.controlData: DataStore<ControlState> by dataStore("control.json", ControlSerializer)

class ControlStore(context: Context) {
    private val dataStore = context.applicationContext.controlData
    // Without a boot count, use a random negative id so it never matches a real boot count.
    val boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        .takeIf { it >= 0 } ?: (SecureRandom().nextInt() or Int.MIN_VALUE)
    val states: Flow<ControlState> = dataStore.data

    // Returns true when the change was left waiting rather than applied; a null replacement means
    // removing the rule.
    suspend fun changeRule(key: String, replacement: Rule?): Boolean {
        // A replacement for an existing rule has its unlockDelayMinutes overwritten with the old
        // value, so only a newly added rule brings its own delay.
        val updated = dataStore.updateData { state ->
            val inherited = replacement?.let { state.rules[key]?.let { old -> it.copy(unlockDelayMinutes = old.unlockDelayMinutes) } ?: it }
            val current = state.rules[key]
            if (current == inherited) return@updateData state
            // New keys, and changes that needsWait does not flag, apply at once and also drop any
            // pending change for the key.
            if (current == null || !current.needsWait(inherited, Instant.now())) return@updateData state.applyRule(key, inherited)
            val existing = state.pendingChanges[key]
            // Resubmitting the same replacement keeps the running deadline; a different
            // replacement overwrites the entry with a fresh deadline.
            if (existing?.replacement == inherited && key in state.pendingChanges) return@updateData state
            state.copy(pendingChanges = state.pendingChanges + (key to RuleChange(inherited, WaitDeadline.start(boot, SystemClock.elapsedRealtime(), current.unlockDelayMinutes))))
        }
        return key in updated.pendingChanges
    }

    suspend fun confirmRuleChange(key: String): ControlState = dataStore.updateData { state ->
        val current = state.rules[key] ?: return@updateData state
        val pending = state.pendingChanges[key] ?: return@updateData state
        // Waiting is measured with the current rule's delay; a missing rule or pending entry
        // leaves the state unchanged.
        if (pending.deadline.remaining(boot, SystemClock.elapsedRealtime(), current.unlockDelayMinutes) > 0) return@updateData state
        state.applyRule(key, pending.replacement)
    }

    suspend fun cancelRuleChange(key: String): ControlState = dataStore.updateData { it.copy(pendingChanges = it.pendingChanges - key) }

    // getValue relies on every pending key having a rule, which holds because changeRule only
    // parks changes for existing rules and applyRule drops the pending entry.
    suspend fun restoreWaits(): ControlState = dataStore.updateData { state ->
        val now = SystemClock.elapsedRealtime()
        state.copy(
            pendingChanges = state.pendingChanges.mapValues { (key, change) ->
                change.copy(deadline = change.deadline.restartIfRebooted(boot, now, state.rules.getValue(key).unlockDelayMinutes))
            },
            pinRecovery = state.pinRecovery?.restartIfRebooted(boot, now, PIN_RECOVERY_MINUTES),
        )
    }

    // Only starts with a PIN set and no recovery running, so repeated calls never push the
    // deadline back.
    suspend fun startPinRecovery(): ControlState = dataStore.updateData { state ->
        if (state.appPin == null || state.pinRecovery != null) state
        else state.copy(pinRecovery = WaitDeadline.start(boot, SystemClock.elapsedRealtime(), PIN_RECOVERY_MINUTES))
    }

    suspend fun cancelPinRecovery(): ControlState = dataStore.updateData { it.copy(pinRecovery = null) }

    // Acts only when remaining is exactly 0; with no recovery running, null differs from 0 and
    // nothing changes. Success also discards all pending rule changes.
    suspend fun recoverPin(): ControlState = dataStore.updateData { state ->
        if (state.pinRecovery?.remaining(boot, SystemClock.elapsedRealtime(), PIN_RECOVERY_MINUTES) != 0L) state
        else state.copy(appPin = null, pinRecovery = null, pendingChanges = emptyMap())
    }

    private fun ControlState.applyRule(key: String, rule: Rule?) =
        copy(
            rules = rule?.let { rules + (key to it) } ?: (rules - key),
            pendingChanges = pendingChanges - key,
        )

    suspend fun startFocus(targets: List<Target>, durationMinutes: Int): ControlState = dataStore.updateData {
        val now = Instant.now()
        // distinctBy keeps the first target per key; a 25-minute session ends 1,500,000 ms after
        // it starts.
        it.copy(focus = FocusSession(targets.distinctBy(Target::key), now.toEpochMilli(), now.plusSeconds(durationMinutes * 60L).toEpochMilli()))
    }

    suspend fun endFocus(): ControlState = dataStore.updateData { it.copy(focus = null) }

    suspend fun acceptAccessibility(): ControlState = dataStore.updateData { it.copy(accessibilityConsent = true) }

    suspend fun unlockPin(pin: String): PinResult = authorizePin(pin) { it }

    // An invalid new PIN is rejected before the store is touched.
    suspend fun setPin(current: String?, newPin: String): PinResult =
        if (!PinPolicy.isValid(newPin)) PinResult.Rejected else authorizePin(current, resetRecovery = true) { PinPolicy.create(newPin) }

    suspend fun removePin(current: String): PinResult = authorizePin(current, resetRecovery = true) { null }

    private suspend fun authorizePin(
        current: String?,
        resetRecovery: Boolean = false,
        onAuthorized: (AppPin?) -> AppPin?,
    ): PinResult {
        // Filled from inside the transform, so the caller gets the outcome of the write that was
        // stored.
        var result: PinResult = PinResult.Rejected
        dataStore.updateData { state ->
            val attempt = try {
                // Verification runs on Dispatchers.Default while the update is in progress, so no
                // other write interleaves with the check.
                withContext(Dispatchers.Default) {
                    PinPolicy.verify(state.appPin, current, System.currentTimeMillis())
                        .let { verification -> if (verification.result == PinResult.Accepted) verification.copy(pin = onAuthorized(verification.pin)) else verification }
                }
            } catch (error: GeneralSecurityException) {
                // Rethrowing as IOException makes updateData abandon the write and hands the
                // failure to the caller.
                throw IOException("No se pudo comprobar el PIN", error)
            }
            result = attempt.result
            // appPin takes verification's record even on rejection, so whatever verify returns for
            // a failed attempt is kept.
            state.copy(
                appPin = attempt.pin,
                pinRecovery = if (resetRecovery && result == PinResult.Accepted) null else state.pinRecovery,
            )
        }
        return result
    }

    suspend fun recordUsage(increments: Map<String, Map<String, Long>>, today: LocalDate): ControlState = dataStore.updateData { state ->
        val oldest = today.minusDays(6).toString()
        state.copy(usage = buildMap {
            state.usage.forEach { (date, packages) -> if (date >= oldest) put(date, packages) }
            increments.forEach { (date, packages) ->
                if (date >= oldest) put(date, (get(date).orEmpty().toMutableMap().apply {
                    // Increments add to stored amounts, so 300 already used plus 200 gives 500.
                    packages.forEach { (target, millis) -> put(target, (get(target) ?: 0L) + millis) }
                }))
            }
        })
    }
}
