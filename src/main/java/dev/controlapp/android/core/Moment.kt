package dev.controlapp.android.core

import java.time.Instant
import java.time.ZoneId

/** A single reading of wall-clock time, elapsed time and time zone, taken together. */
data class Moment(val instant: Instant, val elapsedMillis: Long, val zone: ZoneId)
