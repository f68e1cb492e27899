package dev.controlapp.android.core

import kotlinx.serialization.Serializable

/** A wait deadline measured on the elapsed clock. Elapsed time is only comparable within one boot,
 *  so a stored deadline is only valid on the same boot it was set in. */
@Serializable
data class WaitDeadline(val boot: Int, val readyAt: Long) {
    companion object {
        /**
         * Int times Long promotes to Long, so large waits don't overflow; a 5-minute wait adds
         * 300_000 ms.
         */
        fun start(boot: Int, elapsed: Long, waitMinutes: Int) =
            WaitDeadline(boot, elapsed + waitMinutes * 60_000L)
    }

    /** A rebooted clock invalidates the stored deadline: restart the wait from the current boot. */
    fun restartIfRebooted(currentBoot: Int, elapsed: Long, waitMinutes: Int): WaitDeadline =
        if (boot == currentBoot) this else start(currentBoot, elapsed, waitMinutes)

    /**
     * On another boot, reports the full wait without changing the stored deadline.
     */
    fun remaining(currentBoot: Int, elapsed: Long, waitMinutes: Int): Long =
        if (boot == currentBoot) (readyAt - elapsed).coerceAtLeast(0)
        else waitMinutes * 60_000L
}
