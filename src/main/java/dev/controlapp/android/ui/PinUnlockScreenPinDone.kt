package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState
import dev.controlapp.android.core.PinResult
import kotlinx.coroutines.CoroutineScope

/**
 * This mirrors PinUnlockScreenUnlockButton. `seconds` is captured once, so a changed value needs a
 * new instance.
 */
internal class PinUnlockScreenPinDone(
    private val seconds: Long,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val storageError: MutableState<Boolean>,
    private val verify: suspend (String) -> PinResult,
    private val unlock: () -> Unit,
    private val result: MutableState<PinResult?>,
) : () -> Unit {
    /**
     * Holders are passed rather than read here, so the shared submit sees the current PIN text.
     */
    override fun invoke() = submitPinUnlock(seconds, scope, busy, pin, storageError, verify, unlock, result)
}
