package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState
import dev.controlapp.android.core.PinResult
import kotlinx.coroutines.CoroutineScope

/**
 * This is identical to the other two edit-dialog submit classes. Changes to submit logic belong in
 * the shared function, not here.
 */
internal class PinEditDialogNewPinDone(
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
     * State holders are passed by reference, so results written by the shared submit reach the
     * dialog.
     */
    override fun invoke() = submitPinEdit(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result)
}
