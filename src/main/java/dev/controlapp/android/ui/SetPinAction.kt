/*
 * Passes the current and new PIN to the store and returns its PinResult unchanged.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.PinResult

internal suspend fun setPinAction(
    store: ControlStore,
    pin: String,
    newPin: String,
): PinResult {
    return store.setPin(pin, newPin)
}
