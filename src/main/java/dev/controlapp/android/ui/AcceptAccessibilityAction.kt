/*
 * Records accessibility acceptance in the store, then hides the permission prompt before opening
 * the system accessibility settings.
 */
package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState

import dev.controlapp.android.core.ControlStore

internal suspend fun acceptAccessibilityAction(
    store: ControlStore,
    openAccessibilitySettings: () -> Unit,
    showPermission: MutableState<Boolean>,
) {
    // The store update is awaited first, so the settings screen opens only after it returns.
    store.acceptAccessibility()
    showPermission.value = false
    openAccessibilitySettings()
}
