package dev.controlapp.android.core

/** Motivo por el que un target está bloqueado, para mostrarlo al usuario. */
enum class BlockReason(val title: String) {
    /**
     * Titles are user-visible display text; editing one changes what users see.
     */
    PERMANENT("Bloqueo permanente"),
    ALL_DAY("Bloqueo de todo el día"),
    SCHEDULE("Horario de bloqueo"),
    DAILY_LIMIT("Límite diario agotado"),
    FOCUS("Sesión de concentración"),
}
