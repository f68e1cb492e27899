/*
 * Defines the three navigation sections, each pairing a Spanish title with its drawable icon
 * resource.
 */
package dev.controlapp.android.ui

import dev.controlapp.android.R

internal enum class Section(val title: String, val icon: Int) {
    TODAY("Hoy", R.drawable.ic_house),
    RULES("Reglas", R.drawable.ic_sliders_horizontal),
    SETTINGS("Ajustes", R.drawable.ic_settings),
}
