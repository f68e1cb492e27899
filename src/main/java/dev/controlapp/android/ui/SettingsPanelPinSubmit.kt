package dev.controlapp.android.ui

import dev.controlapp.android.core.PinResult

/**
 * Picks the remove or set callback by the fixed edit mode, and can be passed wherever a suspend
 * function of current and next PIN is expected.
 */
internal class SettingsPanelPinSubmit(
    private val mode: PinEdit,
    private val removePin: suspend (String) -> PinResult,
    private val setPin: suspend (String?, String) -> PinResult,
) : suspend (String, String) -> PinResult {
    override suspend operator fun invoke(current: String, nextPin: String): PinResult =
        if (mode == PinEdit.REMOVE) {
            // In REMOVE mode the next PIN is ignored and only the current PIN goes to the
            // callback.
            removePin(current)
        } else {
            // A newly created PIN has no current PIN to pass on.
            setPin(current.takeIf { mode != PinEdit.CREATE }, nextPin)
        }
}
