package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState
import dev.controlapp.android.core.PinResult
import kotlinx.coroutines.CoroutineScope

/**
 * `seconds` is fixed at construction, while the busy, pin and result holders stay live between
 * calls.
 */
internal class PinUnlockScreenUnlockButton(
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
     * All logic is in the shared unlock submit, so this variant behaves like
     * PinUnlockScreenPinDone.
     */
    override fun invoke() = submitPinUnlock(seconds, scope, busy, pin, storageError, verify, unlock, result)
}
