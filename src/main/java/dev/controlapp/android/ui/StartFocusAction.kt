/*
 * Starts a focus session for the given targets and length in minutes, then leaves the preparation
 * view and switches to the TODAY section.
 */
package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.Target

internal suspend fun startFocusAction(
    store: ControlStore,
    targets: List<Target>,
    minutes: Int,
    preparingFocus: MutableState<Boolean>,
    tab: MutableState<Section>,
) {
    store.startFocus(targets, minutes)
    preparingFocus.value = false
    tab.value = Section.TODAY
}
