package dev.controlapp.android.core

/** The outcome of a PIN check together with the PIN state to store afterwards. */
data class PinCheck(
    /** The PIN to persist; differs from the input whenever counters or a lockout changed. */
    val pin: AppPin?,
    val result: PinResult,
)
