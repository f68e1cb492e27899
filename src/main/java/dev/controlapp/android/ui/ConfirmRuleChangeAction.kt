/*
 * Confirms the pending rule change for the target's key, then always closes the editor once the
 * store call returns.
 */
package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.Target

internal suspend fun confirmRuleChangeAction(
    store: ControlStore,
    target: Target,
    editing: MutableState<Target?>,
) {
    store.confirmRuleChange(target.key)
    editing.value = null
}
