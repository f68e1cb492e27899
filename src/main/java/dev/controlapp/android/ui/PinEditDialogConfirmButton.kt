package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState
import dev.controlapp.android.core.PinResult
import kotlinx.coroutines.CoroutineScope

/**
 * The three Booleans are fixed when this instance is built, so a new instance is needed whenever
 * they change.
 */
internal class PinEditDialogConfirmButton(
    private val canEdit: Boolean,
    private val oldValid: Boolean,
    private val newValid: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val storageError: MutableState<Boolean>,
    private val submitPin: suspend (String, String) -> PinResult,
    private val close: () -> Unit,
    private val current: MutableState<String>,
    private val next: MutableState<String>,
    private val result: MutableState<PinResult?>,
) : () -> Unit {
    /**
     * State holders are passed, not their values, so the shared submit reads and writes live
     * state.
     */
    override fun invoke() = submitPinEdit(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result)
}
