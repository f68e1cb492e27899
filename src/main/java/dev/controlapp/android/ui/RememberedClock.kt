package dev.controlapp.android.ui

import androidx.compose.runtime.ProduceStateScope
import java.time.Instant
import kotlinx.coroutines.delay

// Ticks every second while the focus end lies ahead, otherwise every ten seconds.
internal suspend fun ProduceStateScope<Instant>.tickClock(focusEnd: Long?) {
    while (true) {
        value = Instant.now()
        // Checked against the fresh instant, so ticking slows to ten seconds once focus ends.
        val focusVisible = focusEnd != null && focusEnd > value.toEpochMilli()
        delay(if (focusVisible) 1_000L else 10_000L)
    }
}
