/*
 * Bundles a nullable Block, remaining milliseconds and changesAt instant into one value, compared
 * field by field.
 */
package dev.controlapp.android.core

import java.time.Instant

data class TargetStatus(
    val block: Block?,
    val remainingMillis: Long?,
    val changesAt: Instant?,
)
