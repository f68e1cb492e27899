package dev.controlapp.android.core

import java.time.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class ControlState(
    val rules: Map<String, Rule> = emptyMap(),
    val focus: FocusSession? = null,
    val usage: Map<String, Map<String, Long>> = emptyMap(), // date -> meterKey -> amount used
    val accessibilityConsent: Boolean = false,
    val appPin: AppPin? = null,
    // Absent key = no pending change.
    val pendingChanges: Map<String, RuleChange> = emptyMap(),
    // The in-flight PIN recovery deadline, or null
    val pinRecovery: WaitDeadline? = null,
) {
    /**
     * Days are keyed by LocalDate.toString() in ISO yyyy-MM-dd form; a missing day or meter reads
     * as 0.
     */
    fun usedOn(date: LocalDate, key: String): Long =
        usage[date.toString()]?.get(key) ?: 0L
}
