/*
 * Clears a target's rule by passing null as the new rule to the store's rule change.
 */
package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.Target

internal suspend fun clearRuleAction(
    store: ControlStore,
    target: Target,
    editing: MutableState<Target?>,
) {
    val marked = store.changeRule(target.key, null)
    // The editor stays open only when the store reports the change as marked.
    if (!marked) {
        editing.value = null
    }
}
