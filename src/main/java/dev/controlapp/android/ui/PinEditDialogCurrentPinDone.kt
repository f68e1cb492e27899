package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState
import dev.controlapp.android.core.PinResult
import kotlinx.coroutines.CoroutineScope

/**
 * This has the same fields and target as PinEditDialogConfirmButton. Submit behaviour lives in the
 * shared function, so all three variants stay identical.
 */
internal class PinEditDialogCurrentPinDone(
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
     * The captured Booleans are a snapshot, while the MutableState holders reflect edits made
     * after construction.
     */
    override fun invoke() = submitPinEdit(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result)
}
