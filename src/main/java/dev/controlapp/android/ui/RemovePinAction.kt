/*
 * Forwards a PIN removal attempt to the store and returns its PinResult unchanged.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.PinResult

internal suspend fun removePinAction(
    store: ControlStore,
    pin: String,
): PinResult {
    return store.removePin(pin)
}
