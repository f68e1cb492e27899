/*
 * Serializable value pairing an optional replacement Rule with a WaitDeadline; the replacement may
 * be null.
 */
package dev.controlapp.android.core

import kotlinx.serialization.Serializable

@Serializable
data class RuleChange(
    val replacement: Rule?, val deadline: WaitDeadline
)
