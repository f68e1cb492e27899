/*
 * Sends a new rule for a target to the store.
 */
package dev.controlapp.android.ui

import androidx.compose.runtime.MutableState

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.Rule
import dev.controlapp.android.core.Target

internal suspend fun changeRuleAction(
    store: ControlStore,
    target: Target,
    rule: Rule,
    editing: MutableState<Target?>,
) {
    val changed = store.changeRule(target.key, rule)
    // A false result from the store closes the editor, while a true result leaves the editing
    // target set.
    if (!changed) {
        editing.value = null
    }
}
