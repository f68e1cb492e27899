/*
 * Pairs the nullable instants blockedUntil and changesAt into one value, compared field by field.
 */
package dev.controlapp.android.core

import java.time.Instant

data class ScheduleStatus(
    val blockedUntil: Instant?,
    val changesAt: Instant?,
)
