package dev.controlapp.android.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.dataStore

/**
 * The recovery wait is 10080 minutes, which is 7 × 24 × 60, one week.
 */
const val PIN_RECOVERY_MINUTES = 10080

val Context.controlData: DataStore<ControlState> by dataStore("control.json", ControlSerializer)
