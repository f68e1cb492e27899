/*
 * Outcome of a PIN check: accepted, rejected, or locked until a retry time in milliseconds.
 */
package dev.controlapp.android.core

sealed interface PinResult {
    data object Accepted : PinResult

    data object Rejected : PinResult

    data class Locked(val retryAtMillis: Long) : PinResult
}
