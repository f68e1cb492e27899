/*
 * Starts PIN recovery in the store and changes no UI state.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.ControlStore

internal suspend fun startPinRecoveryAction(store: ControlStore) {
    store.startPinRecovery()
}
