package dev.controlapp.android.ui

import dev.controlapp.android.core.PinResult

/**
 * `seconds` is fixed at construction, while the busy, pin and result holders stay live between
 * calls.
 */
internal class PinUnlockScreenSubmitFirst(
    private val seconds: Long,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val pin: androidx.compose.runtime.MutableState<String>,
    private val storageError: androidx.compose.runtime.MutableState<Boolean>,
    private val verify: suspend (String) -> PinResult,
    private val unlock: () -> Unit,
    private val result: androidx.compose.runtime.MutableState<PinResult?>,
) : () -> Unit {
    /**
     * All logic is in the shared unlock submit, so this variant behaves like
     * PinUnlockScreenSubmitSecond.
     */
    override fun invoke() = `PinUnlockScreen$submit`(seconds, scope, busy, pin, storageError, verify, unlock, result)
}
