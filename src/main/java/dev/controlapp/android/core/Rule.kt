/*
 * Describes a restriction on a target and decides whether replacing or removing it loosens it, so
 * the change must wait.
 */
package dev.controlapp.android.core

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Rule(
    val target: Target,
    val permanent: Boolean = false,
    val dailyMinutes: Int? = null,
    val schedule: WeeklySchedule? = null,
    val expiresAt: Long? = null,
    val unlockDelayMinutes: Int = 24 * 60
) {
    /**
     * A null expiresAt never expires; otherwise the rule is active strictly before that
     * epoch-millisecond instant.
     */
    fun active(now: Instant): Boolean = expiresAt?.let { now.toEpochMilli() < it } ?: true

    /**
     * True when replacing this active rule with [replacement] (or removing it, if null)
     * would loosen the restriction.
     */
    fun needsWait(replacement: Rule?, now: Instant): Boolean {
        if (!active(now)) return false
        if (replacement == null) return true
        // A null expiry counts as Long.MAX_VALUE, so replacing a never-expiring rule with one that
        // expires at any time must wait.
        if ((replacement.expiresAt ?: Long.MAX_VALUE) < (expiresAt ?: Long.MAX_VALUE)) return true
        if (replacement.permanent) return false
        if (permanent) return true
        if (dailyMinutes != null && (replacement.dailyMinutes ?: Int.MAX_VALUE) > dailyMinutes) return true
        return schedule?.let { !(replacement.schedule?.covers(it) ?: false) } ?: false
    }
}
