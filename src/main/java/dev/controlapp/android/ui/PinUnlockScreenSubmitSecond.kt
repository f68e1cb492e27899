package dev.controlapp.android.ui

import dev.controlapp.android.core.PinResult

/**
 * This mirrors PinUnlockScreenSubmitFirst. `seconds` is captured once, so a changed value needs a
 * new instance.
 */
internal class PinUnlockScreenSubmitSecond(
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
     * Holders are passed rather than read here, so the shared submit sees the current PIN text.
     */
    override fun invoke() = `PinUnlockScreen$submit`(seconds, scope, busy, pin, storageError, verify, unlock, result)
}
