/*
 * Shows a snackbar saying Android could not open the battery settings, suspending until it closes.
 */
package dev.controlapp.android.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBatterySettingsError(messages: SnackbarHostState) {
    messages.showSnackbar("Android no pudo abrir los ajustes de batería.")
}
