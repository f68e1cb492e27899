/*
 * Hosts the Compose UI and passes it the shared application state, plus callbacks that open
 * accessibility settings, open battery-optimization settings and hide the recents preview. The
 * battery exemption is kept in a flow that onResume refreshes and the UI collects. Returning from
 * a system settings screen therefore recomposes the UI with the new value. openBatterySettings
 * reads the same flow to decide which screens to try.
 */
package dev.controlapp.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.controlapp.android.ui.ControlApp
import dev.controlapp.android.ui.ControlTheme
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    // Read at onResume: the grant happens on a system screen outside the
    // app, so only re-checking on return observes it.
    private val batteryExempt = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent bars let content draw behind the status and navigation bars, and the light
        // style gives the bars dark icons.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            // Collection pauses while the activity is below STARTED and picks up the latest value
            // when it resumes.
            val exempt by batteryExempt.collectAsStateWithLifecycle()
            ControlTheme {
                val app = application as ControlApplication
                ControlApp(
                    app = app,
                    openAccessibilitySettings = {
                        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                    },
                    batteryExempt = exempt,
                    openBatterySettings = ::openBatterySettings,
                    protectPreview = ::protectPreview,
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val power = getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as not exempt, because null == true is false.
        batteryExempt.value = power?.isIgnoringBatteryOptimizations(packageName) == true
    }

    /**
     * Opens the best available Android screen for battery-optimization settings and
     * reports whether any supported screen was actually shown.
     */
    private fun openBatterySettings(): Boolean {
        val packageUri = Uri.fromParts("package", packageName, null)
        val requests = buildList {
            // The direct request dialog is offered only while the app is not yet exempt. Once it
            // is exempt, the list starts with the general optimization screen.
            if (!batteryExempt.value) {
                add(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri))
            }
            add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        }
        // Stops at the first screen that starts. For example, if the app is already exempt and the
        // device has no optimization list screen, the app details screen opens and the method
        // returns true.
        for (request in requests) {
            try {
                startActivity(request)
                return true
            } catch (_: ActivityNotFoundException) {
                // Screen not available; try the next one.
            } catch (_: SecurityException) {
                // Screen not permitted; try the next one.
            }
        }
        return false
    }

    /**
     * Hides this activity's recents preview while enabled.
     */
    private fun protectPreview(enabled: Boolean) {
        // On API 33 and later only the recents screenshot is turned off. Older versions use
        // FLAG_SECURE, which blocks screenshots of the whole window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            setRecentsScreenshotEnabled(!enabled)
        } else if (enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
