/*
 * Ends the focus session in the store, then dismisses the stop confirmation.
 */
package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState

import dev.controlapp.android.core.ControlStore

internal suspend fun endFocusAction(
    store: ControlStore,
    confirmStop: MutableState<Boolean>,
) {
    store.endFocus()
    confirmStop.value = false
}
