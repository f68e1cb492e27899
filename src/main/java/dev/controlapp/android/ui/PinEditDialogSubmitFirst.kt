package dev.controlapp.android.ui

import dev.controlapp.android.core.PinResult

/**
 * The three Booleans are fixed when this instance is built, so a new instance is needed whenever
 * they change.
 */
internal class PinEditDialogSubmitFirst(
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
     * State holders are passed, not their values, so the shared submit reads and writes live
     * state.
     */
    override fun invoke() = `PinEditDialog$submit`(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result)
}
