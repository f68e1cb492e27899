/*
 * Decides where a zoned moment falls relative to a recurring weekly window, and checks whether one
 * schedule's minutes include all of another's. Days are ISO day-of-week values (Monday 1), and
 * minutes count from midnight.
 */
package dev.controlapp.android.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.serialization.Serializable

@Serializable
data class WeeklySchedule(
    val days: Set<Int>,
    val startMinute: Int,
    val endMinute: Int,
) {
    fun at(now: ZonedDateTime): ScheduleStatus {
        val today = now.toLocalDate()
        val instant = now.toInstant()
        var activeEnd: Instant? = null
        var nextStart: Instant? = null

        // Starting a day back catches a window that began yesterday and runs past midnight, and
        // scanning a week ahead always reaches the next start of any scheduled day.
        for (dayOffset in -1L..7L) {
            val date = today.plusDays(dayOffset)
            if (date.dayOfWeek.value !in days) continue
            val start = atMinute(date, startMinute, now)
            // An end before the start means the window ends the next day, e.g. 1320 to 360 runs
            // 22:00 to 06:00.
            val end = atMinute(if (endMinute < startMinute) date.plusDays(1) else date, endMinute, now)
            // Windows whose end is not after their start, such as equal minutes, are skipped.
            if (!end.isAfter(start)) continue
            if (!instant.isBefore(start) && instant.isBefore(end)) {
                activeEnd = end
            }
            if (instant.isBefore(start) && (nextStart == null || start.isBefore(nextStart))) {
                nextStart = start
            }
        }
        // When inactive, the second value falls back to the earliest upcoming start.
        return ScheduleStatus(activeEnd, activeEnd ?: nextStart)
    }

    fun covers(other: WeeklySchedule): Boolean {
        // Minute-of-week indices covered by a schedule; windows past the week's end wrap around.
        fun coverageMinutes(schedule: WeeklySchedule, modulo: Int): List<Int> {
            val result = mutableListOf<Int>()
            for (iso in schedule.days) {
                val base = (iso - 1) * 1440 + schedule.startMinute
                // Example: 1320 to 360 gives (360 - 1320 + 1440) % 1440 = 480 minutes, while equal
                // minutes give 0.
                val duration = (schedule.endMinute - schedule.startMinute + 1440) % 1440
                // A Sunday window running past 10080 wraps back onto Monday's early minutes.
                result += (base until base + duration).map { it % modulo }
            }
            return result
        }

        val coveredMinutes = coverageMinutes(this, 10080).toHashSet()
        val protectedMinutes = coverageMinutes(other, 10080)
        return protectedMinutes.all { it in coveredMinutes }
    }

    private fun atMinute(date: LocalDate, minute: Int, now: ZonedDateTime): Instant =
        date.atTime(minute / 60, minute % 60).atZone(now.zone).toInstant()
}
