package dev.controlapp.android.core

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime

/**
 * Derives the block state for the current foreground from the rules and the focus session,
 * together with the delay until the next re-evaluation.
 */
object RuleEngine {
    private const val MINUTE = 60_000L

    fun decide(
        state: ControlState, screen: Foreground?, now: ZonedDateTime, usedMillis: (String) -> Long
    ): Decision {
        if (screen == null) return Decision(null, emptySet(), null)

        val focusTargets = state.focus?.takeIf { it.isActive(now.toInstant()) }?.targets
        val observed = (state.rules.values.map { it.target } + (focusTargets ?: emptyList())).distinctBy { it.key }
        val statuses = observed.filter { it.matches(screen) }.associate { it.key to targetStatus(state, it, now, usedMillis(it.key)) }

        val strongestBlock = strongestBlock(statuses.values.mapNotNull { it.block })
        // Countdowns are only shown while nothing is blocking.
        val updating = when (strongestBlock) {
            null -> statuses.filterValues { it.remainingMillis != null }.keys
            else -> emptySet()
        }
        val nextEvaluation = statuses.values.mapNotNull { status ->
            status.changesAt?.let { Duration.between(now.toInstant(), it).toMillis().coerceAtLeast(1) }
        }.minOrNull()
        val nextCountdown = updating.mapNotNull { statuses[it]?.remainingMillis }.minOrNull()
        val nextWake = listOfNotNull(nextEvaluation, nextCountdown).minOrNull()

        return Decision(strongestBlock, updating, nextWake)
    }

    /**
     * Status of a single target: the strongest applicable block, the remaining daily allowance
     * and the earliest instant at which any of these can change.
     */
    fun targetStatus(state: ControlState, target: Target, now: ZonedDateTime, usedMillis: Long): TargetStatus {
        val rule = state.rules[target.key]?.takeIf { it.active(now.toInstant()) }
        val expiry = rule?.expiresAt?.let(Instant::ofEpochMilli)

        val targetUntil = rule?.takeIf { it.permanent }
            ?.let { Block(target, if (expiry == null) BlockReason.PERMANENT else BlockReason.ALL_DAY, expiry) }
        if (targetUntil != null) return TargetStatus(targetUntil, null, expiry)

        val scheduleStatus = rule?.schedule?.at(now)
        val focusUntil = state.focus
            ?.takeIf { focus ->
                focus.isActive(now.toInstant()) && focus.targets.any { focused -> focused.key == target.key }
            }
            ?.let { focus -> Instant.ofEpochMilli(focus.endsAt) }
        val dailyRemaining = rule?.dailyMinutes?.let { limit -> (limit * MINUTE - usedMillis).coerceAtLeast(0L) }
        val nextMidnight = dailyRemaining?.let { now.toLocalDate().plusDays(1).atStartOfDay(now.zone).toInstant() }
        val dailyUntil = nextMidnight?.takeIf { dailyRemaining == 0L }

        // Schedule and daily-limit blocks never outlast the rule's expiry.
        val block = strongestBlock(listOfNotNull(
            scheduleStatus?.blockedUntil?.let { until -> Block(target, BlockReason.SCHEDULE, minOf(until, expiry ?: until)) },
            focusUntil?.let { until -> Block(target, BlockReason.FOCUS, until) },
            dailyUntil?.let { until -> Block(target, BlockReason.DAILY_LIMIT, minOf(until, expiry ?: until)) },
        ))
        val changesAt = listOfNotNull(scheduleStatus?.changesAt, focusUntil, nextMidnight, expiry).minOrNull()

        return TargetStatus(block = block, remainingMillis = dailyRemaining, changesAt = changesAt)
    }

    // The block lasting longest wins; an open-ended block counts as lasting forever.
    private fun strongestBlock(blocks: List<Block>): Block? =
        blocks.maxByOrNull { block -> block.until ?: Instant.MAX }
}
