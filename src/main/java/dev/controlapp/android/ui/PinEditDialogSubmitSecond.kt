package dev.controlapp.android.ui

import dev.controlapp.android.core.PinResult

/**
 * This has the same fields and target as PinEditDialogSubmitFirst. Submit behaviour lives in the
 * shared function, so all three variants stay identical.
 */
internal class PinEditDialogSubmitSecond(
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
     * The captured Booleans are a snapshot, while the MutableState holders reflect edits made
     * after construction.
     */
    override fun invoke() = `PinEditDialog$submit`(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result)
}
