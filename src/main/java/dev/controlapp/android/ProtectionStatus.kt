package dev.controlapp.android

/**
 * The runtime protection status.
 */
enum class ProtectionStatus { OFF, ACTIVE, UNAVAILABLE }
