/*
 * Turns dates, times and rule details into Spanish (Colombia) display strings. Shared formatters
 * feed small label functions, and `ruleSummary` and `blockEndLabel` build on them. `blockEndLabel`
 * picks "hoy", "mañana" or a weekday label by comparing calendar days in the given zone.
 */
package dev.controlapp.android.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Locale used for every date and time shown to the user. */
val Spanish: Locale = Locale.forLanguageTag("es-CO")
private val DayDate: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Spanish)
private val HourMinute: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Spanish)
internal val HourMinuteSecond: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss", Spanish)
private val ExpiryDate: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Spanish)

fun dayLabel(day: LocalDate): String = day.format(DayDate)
/**
 * Takes minutes since midnight, so 125 gives "02:05".
 */
fun timeLabel(minute: Int): String = String.format(Spanish, "%02d:%02d", minute / 60, minute % 60)
/**
 * Uses the device's default zone, while `blockEndLabel` takes its zone from the caller.
 */
fun expiryLabel(millis: Long): String = "Vence el ${
    Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(ExpiryDate)
}"

/** Human-readable summary of a rule's components, joined by ` · ` for display. */
fun ruleSummary(rule: Rule): String = listOfNotNull(
    "Todo el día".takeIf { rule.permanent },
    rule.dailyMinutes?.let { "$it min al día" },
    rule.schedule?.let { "Horario semanal · ${timeLabel(it.startMinute)}–${timeLabel(it.endMinute)}" },
    rule.expiresAt?.let(::expiryLabel) ?: "Sin fecha de fin",
).joinToString(" · ")

/** Human sentence describing when a [Block] stops being in force, for block-screen notices. */
fun blockEndLabel(block: Block, now: Instant, zone: ZoneId): String {
    // A block with no end time lasts until the rule is turned off.
    val end = block.until ?: return "Hasta que desactives la regla"
    val endAt = end.atZone(zone)
    val today = now.atZone(zone).toLocalDate()
    // Compares calendar dates, not 24-hour spans, so an end at 00:30 tomorrow reads "mañana".
    val day = when (endAt.toLocalDate()) {
        today -> "hoy"
        today.plusDays(1) -> "mañana"
        else -> dayLabel(endAt.toLocalDate())
    }
    // Focus blocks show seconds, as in "15:04:09", while other blocks show "15:04".
    val time = endAt.format(if (block.reason == BlockReason.FOCUS) HourMinuteSecond else HourMinute)
    return "Disponible $day a las $time"
}
