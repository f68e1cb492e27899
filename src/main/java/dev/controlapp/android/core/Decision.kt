package dev.controlapp.android.core

/** The decider's output. [block] is the block to apply, or null. [meterKeys]
    are the meter keys to account usage against. [checkAfterMillis] is the
    timer to arm for the next check. Null = nothing to arm. */
data class Decision(
    val block: Block?,
    val meterKeys: Set<String>,
    val checkAfterMillis: Long?,
)
