package dev.controlapp.android.core

import kotlinx.serialization.Serializable

/** PIN de protección: se guardan la sal y el verificador. */
@Serializable
data class AppPin(
    val salt: String,
    val verifier: String,
    val failedAttempts: Int = 0,
    /** Momento (en milisegundos) a partir del cual se permite reintentar. */
    val retryAtMillis: Long = 0,
)
