package dev.controlapp.android.core

import java.time.Duration
import java.time.Instant
import java.time.LocalDate

/**
 * Meters foreground time per tracked key: an app, a website, or a keyword. Every advance credits
 * the elapsed time to every tracked key at once, so each target is counted independently.
 *
 * This is pure logic with no clock or storage of its own: callers feed it [Moment]s and persist
 * then clear the pending usage via [pendingUsage] and [saved]. Local-day boundaries are preserved,
 * so a span crossing midnight is split between the two days.
 */
class UsageMeter {
    /** Last sample seen, to compute the delta. */
    private var last: Moment? = null
    private var pendingMillis = 0L
    private val pending = mutableMapOf<String, MutableMap<String, Long>>() // date -> key -> ms
    private var trackedKeys: Set<String> = emptySet()

    val hasPending: Boolean get() = pending.isNotEmpty()

    /**
     * Advance time to [now]. The elapsed span since the last call is credited to every currently
     * tracked key, split across any local-day boundaries.
     */
    fun advance(now: Moment) {
        val prev = last
        last = now
        // The first sample only seeds `last`. Time passed while nothing is tracked is dropped,
        // never credited later.
        if (prev == null || trackedKeys.isEmpty()) return
        // The span comes from elapsedMillis, not the wall clock. A negative difference counts as
        // zero.
        val totalDelta = (now.elapsedMillis - prev.elapsedMillis).coerceAtLeast(0)
        if (totalDelta == 0L) return

        var segStart = prev.instant
        // The end is derived from the elapsed delta, so a wall-clock jump doesn't change the
        // amount credited. Day edges use prev.zone.
        val segEnd = prev.instant.plusMillis(totalDelta)
        while (segStart.isBefore(segEnd)) {
            val day = segStart.atZone(prev.zone).toLocalDate()
            val dayEnd = day.plusDays(1).atStartOfDay(prev.zone).toInstant()
            // Example: prev at 23:59:58 with a 5000 ms delta gives 2000 ms to that day and 3000 ms
            // to the next.
            val stop = if (segEnd.isBefore(dayEnd)) segEnd else dayEnd
            val slice = Duration.between(segStart, stop).toMillis()
            if (slice > 0) {
                val dayMap = pending.getOrPut(day.toString()) { mutableMapOf() }
                // Every tracked key gets the full slice, so concurrent targets each accrue the
                // same time.
                for (k in trackedKeys) dayMap[k] = (dayMap[k] ?: 0) + slice
            }
            segStart = stop
        }

        // Counted once per advance, not per key. This drives the checkpoint.
        pendingMillis += totalDelta
    }

    /** Set the tracked keys, returning true if the tracked set changed. */
    fun track(keys: Set<String>): Boolean {
        val changed = trackedKeys != keys
        trackedKeys = keys
        return changed
    }

    /**
     * Only unsaved usage; after saved() this returns 0.
     */
    fun usedOn(date: LocalDate, key: String): Long = pending[date.toString()]?.get(key) ?: 0

    /** Time until the next persistence checkpoint. */
    fun untilCheckpoint(): Long = (CHECKPOINT - pendingMillis).coerceAtLeast(0)

    /** Pending usage ready to flush to storage (date -> key -> ms). */
    fun pendingUsage(): Map<String, Map<String, Long>> = pending.mapValues { it.value.toMap() }

    /** Call after pending usage has been persisted: drop it and its time. */
    fun saved() {
        pending.clear()
        pendingMillis = 0L
    }

    companion object {
        /**
         * A checkpoint falls due after 5000 ms of metered time.
         */
        private const val CHECKPOINT = 5000L
    }
}
