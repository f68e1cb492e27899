package dev.controlapp.android.core

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A focus session shielding [targets] from [startsAt] until [endsAt], both in epoch milliseconds.
 * Pure value type.
 */
@Serializable
data class FocusSession(
    val targets: List<Target>,
    val startsAt: Long,
    val endsAt: Long,
) {
    /**
     * Only endsAt is checked, so a session not yet started counts as active.
     */
    fun isActive(now: Instant) = now.toEpochMilli() < endsAt
}
