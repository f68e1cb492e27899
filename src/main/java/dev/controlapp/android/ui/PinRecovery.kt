/*
 * Suspending wrappers that pass PIN recovery and its cancellation straight to the store.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.ControlStore

internal suspend fun recoverPinFromStore(store: ControlStore) {
    store.recoverPin()
}

internal suspend fun cancelPinRecoveryInStore(store: ControlStore) {
    store.cancelPinRecovery()
}
