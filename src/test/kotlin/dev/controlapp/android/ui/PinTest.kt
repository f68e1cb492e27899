package dev.controlapp.android.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import dev.controlapp.android.MainActivity
import dev.controlapp.android.StoredState
import dev.controlapp.android.app
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.PinPolicy
import dev.controlapp.android.storeState
import dev.controlapp.android.storedState
import dev.controlapp.android.tap
import dev.controlapp.android.waitForText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

// PIN checks are slow by design (PBKDF2), so each test enters few PINs.
@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StoredState { ControlState() }).around(compose)

    private fun type(field: String, pin: String) = compose.onNodeWithText(field).performTextInput(pin)

    @Test
    fun aNewPinIsAskedForAfterTheAppStops() {
        compose.waitForText("Ajustes")
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Activar PIN").performClick()
        type("PIN nuevo (6 cifras)", "123456")
        compose.onNodeWithText("Guardar").performClick()
        // A new PIN locks the app at once.
        compose.waitForText("Escribe tu PIN para continuar.")
        type("PIN", "123456")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.waitForText("Bloquear ahora")
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Escribe tu PIN para continuar.")
        type("PIN", "000000")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.waitForText("PIN incorrecto.")
        type("PIN", "123456")
        compose.onNodeWithText("PIN").performImeAction()
        compose.waitForText("Bloquear ahora")
        compose.tap("Bloquear ahora")
        compose.waitForText("Escribe tu PIN para continuar.")
    }

    @Test
    fun thePinIsChangedThenRemovedWithTheCurrentOne() {
        storeState(ControlState(appPin = PinPolicy.create("111111")))
        compose.waitForText("Desbloquear")
        type("PIN", "111111")
        compose.onNodeWithText("Desbloquear").performClick()
        compose.waitForText("Ajustes")
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Cambiar PIN").performClick()
        type("PIN actual", "111111")
        type("PIN nuevo (6 cifras)", "222222")
        compose.onNodeWithText("Guardar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Cambiar el PIN").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Quitar PIN").performClick()
        type("PIN actual", "111111")
        compose.onNodeWithText("Quitar").performClick()
        compose.waitForText("PIN incorrecto.")
        compose.onNodeWithText("PIN actual").performTextReplacement("222222")
        compose.onNodeWithText("PIN actual").performImeAction()
        compose.waitForText("Activar PIN")
        assertNull(storedState().appPin)
    }

    @Test
    fun aForgottenPinGoesAfterAWeeksWait() {
        storeState(ControlState(appPin = PinPolicy.create("111111")))
        compose.waitForText("Olvidé mi PIN")
        compose.tap("Olvidé mi PIN")
        compose.tap("Iniciar espera")
        compose.waitForText("Recuperación del PIN")
        compose.tap("Cancelar espera")
        compose.waitForText("Olvidé mi PIN")
        compose.tap("Olvidé mi PIN")
        compose.onNodeWithText("Recuperar acceso").assertExists()
        compose.tap("Iniciar espera")
        compose.waitForText("Recuperación del PIN")
        ShadowSystemClock.advanceBy(Duration.ofDays(7))
        compose.mainClock.advanceTimeBy(1_000)
        compose.tap("Quitar PIN")
        compose.waitForText("Tus reglas")
        assertNull(storedState().appPin)
    }

    @Test
    fun theBatteryButtonOpensTheFirstScreenThePhoneHas() {
        shadowOf(app).checkActivities(true)
        compose.waitForText("Ajustes")
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Quitar la optimización").performClick()
        compose.waitForText("Android no pudo abrir los ajustes de batería.")
        // The snackbar covers the button until it goes.
        compose.mainClock.advanceTimeBy(10_000)
        val list = ComponentName("com.android.settings", "BatteryOptimization")
        shadowOf(app.packageManager).addActivityIfNotPresent(list)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            list,
            IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        compose.onNodeWithText("Quitar la optimización").performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }
}
