/*
 * Cancels the pending rule change in the store for the target's key.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.core.ControlStore
import dev.controlapp.android.core.Target

internal suspend fun cancelRuleChangeAction(
    store: ControlStore,
    target: Target,
) {
    store.cancelRuleChange(target.key)
}
