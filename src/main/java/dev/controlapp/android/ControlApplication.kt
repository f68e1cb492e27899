/*
 * Application object that holds app-wide state for any component that casts its application to
 * this class.
 */
package dev.controlapp.android

import android.app.Application
import dev.controlapp.android.core.ControlStore
import kotlinx.coroutines.flow.MutableStateFlow

class ControlApplication : Application() {
    /**
     * Created on first access, so each application instance builds only one store.
     */
    internal val store: ControlStore by lazy { ControlStore(this) }

    // Runtime protection status, shared across the app.
    internal val protection = MutableStateFlow(ProtectionStatus.OFF)
}
