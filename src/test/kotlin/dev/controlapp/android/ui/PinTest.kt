/*
 * Drives the PIN screens through AppScreen. Saving a new PIN locks the app at once, and the lock
 * returns after a restart. A wrong PIN is refused, and the current PIN is required both to change
 * the PIN and to remove it. A forgotten PIN can be removed after a seven-day wait that can be
 * cancelled. The battery button reports an error until a matching settings activity is registered.
 */
package dev.controlapp.android.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import dev.controlapp.android.AppScreen
import dev.controlapp.android.app
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.PinPolicy
import dev.controlapp.android.storeState
import dev.controlapp.android.storedState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// PIN checks are slow by design (PBKDF2), so each test enters few PINs.
@RunWith(RobolectricTestRunner::class)
class PinTest {
    @get:Rule
    val screen = AppScreen()

    @Test
    fun aNewPinIsAskedForAfterTheAppStops() {
        screen.tap("Ajustes")
        screen.tap("Activar PIN")
        // The new PIN has six digits.
        screen.type("PIN nuevo (6 cifras)", "123456")
        screen.tap("Guardar")
        // A new PIN locks the app at once.
        screen.waitForText("Escribe tu PIN para continuar.")
        screen.type("PIN", "123456")
        screen.tap("Desbloquear")
        screen.waitForText("Bloquear ahora")
        // Stopping and recreating the activity must bring the lock screen back.
        screen.restart()
        screen.waitForText("Escribe tu PIN para continuar.")
        screen.type("PIN", "000000")
        screen.tap("Desbloquear")
        screen.waitForText("PIN incorrecto.")
        screen.type("PIN", "123456")
        // The keyboard action on the PIN field unlocks just like the button does.
        screen.imeAction("PIN")
        screen.waitForText("Bloquear ahora")
        screen.tap("Bloquear ahora")
        screen.waitForText("Escribe tu PIN para continuar.")
    }

    @Test
    fun thePinIsChangedThenRemovedWithTheCurrentOne() {
        // The app starts with an existing PIN stored, so it opens locked.
        storeState(ControlState(appPin = PinPolicy.create("111111")))
        screen.waitForText("Desbloquear")
        screen.type("PIN", "111111")
        screen.tap("Desbloquear")
        screen.tap("Ajustes")
        screen.tap("Cambiar PIN")
        screen.type("PIN actual", "111111")
        screen.type("PIN nuevo (6 cifras)", "222222")
        screen.tap("Guardar")
        // Waits for the change dialog to close before the next tap.
        screen.waitUntil { !screen.shows("Cambiar el PIN") }
        screen.tap("Quitar PIN")
        screen.type("PIN actual", "111111")
        screen.tap("Quitar")
        // After the change, the old PIN 111111 is refused.
        screen.waitForText("PIN incorrecto.")
        screen.type("PIN actual", "222222")
        screen.imeAction("PIN actual")
        screen.waitForText("Activar PIN")
        assertNull(storedState().appPin)
    }

    @Test
    fun aForgottenPinGoesAfterAWeeksWait() {
        storeState(ControlState(appPin = PinPolicy.create("111111")))
        screen.tap("Olvidé mi PIN")
        screen.tap("Iniciar espera")
        screen.waitForText("Recuperación del PIN")
        // Cancelling the wait and then starting it again brings the recovery screen back.
        screen.tap("Cancelar espera")
        screen.tap("Olvidé mi PIN")
        screen.waitForText("Recuperar acceso")
        screen.tap("Iniciar espera")
        screen.waitForText("Recuperación del PIN")
        // Moves the system clock a full week; advanceTimeBy then lets the screen refresh so
        // "Quitar PIN" can be tapped.
        ShadowSystemClock.advanceBy(Duration.ofDays(7))
        screen.advanceTimeBy(1_000)
        screen.tap("Quitar PIN")
        screen.waitForText("Tus reglas")
        assertNull(storedState().appPin)
    }

    @Test
    fun theBatteryButtonOpensTheFirstScreenThePhoneHas() {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // first tap shows the error.
        shadowOf(app).checkActivities(true)
        screen.tap("Ajustes")
        screen.tap("Quitar la optimización")
        screen.waitForText("Android no pudo abrir los ajustes de batería.")
        // The snackbar covers the button until it goes.
        screen.advanceTimeBy(10_000)
        val list = ComponentName("com.android.settings", "BatteryOptimization")
        shadowOf(app.packageManager).addActivityIfNotPresent(list)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            list,
            IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        screen.tap("Quitar la optimización")
        // Once the activity is registered, the tap starts the
        // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS screen.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(screen.activity).nextStartedActivity.action)
    }
}
