package dev.controlapp.android.ui

import dev.controlapp.android.core.PinResult

/**
 * This is identical to the other two edit-dialog submit classes. Changes to submit logic belong in
 * the shared function, not here.
 */
internal class PinEditDialogSubmitThird(
    private val canEdit: Boolean,
    private val oldValid: Boolean,
    private val newValid: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val storageError: androidx.compose.runtime.MutableState<Boolean>,
    private val submitPin: suspend (String, String) -> PinResult,
    private val close: () -> Unit,
    private val current: androidx.compose.runtime.MutableState<String>,
    private val next: androidx.compose.runtime.MutableState<String>,
    private val result: androidx.compose.runtime.MutableState<PinResult?>,
) : () -> Unit {
    /**
     * State holders are passed by reference, so results written by the shared submit reach the
     * dialog.
     */
    override fun invoke() = `PinEditDialog$submit`(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result)
}
