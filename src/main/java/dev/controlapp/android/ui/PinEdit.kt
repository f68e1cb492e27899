/*
 * Lists the three PIN edit modes, each with its Spanish screen title.
 */
package dev.controlapp.android.ui

internal enum class PinEdit(val title: String) {
    CREATE("Activar el PIN"),
    CHANGE("Cambiar el PIN"),
    REMOVE("Quitar el PIN"),
}
