package dev.controlapp.android.core

import java.time.Instant

/** Un bloqueo concreto sobre un target. [until] puede ser nulo. */
data class Block(
    val target: Target,
    val reason: BlockReason,
    val until: Instant? = null,
)
