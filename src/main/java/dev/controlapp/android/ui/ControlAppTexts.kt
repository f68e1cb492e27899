/*
 * Holds the app's fixed Spanish UI texts as composable lambdas, each emitting one Text, so screens
 * can pass them straight into slot parameters. Lambdas with a RowScope receiver match the content
 * slot of Material3 buttons. The receiver-less ones fit plain @Composable () -> Unit slots such as
 * dialog titles and bodies. The object holds no state, so the lambdas can be used in any order.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object ControlAppTexts {
    /**
     * The RowScope receiver is what lets this value be passed as a button's content; a plain () ->
     * Unit lambda would not match that slot type.
     */
    internal val forgotPinLabel: @Composable RowScope.() -> Unit =
        {
            Text("Olvidé mi PIN")
        }

    internal val startWaitLabel: @Composable RowScope.() -> Unit =
        {
            Text("Iniciar espera")
        }

    internal val backLabel: @Composable RowScope.() -> Unit =
        {
            Text("Volver")
        }

    internal val recoverAccessTitle: @Composable () -> Unit =
        {
            Text("Recuperar acceso")
        }

    /**
     * This string only describes the seven-day wait and the restart after reboot; rendering it
     * enforces neither.
     */
    internal val recoveryWaitText: @Composable () -> Unit =
        {
            Text("Espera siete días para quitar el PIN. Tus reglas seguirán activas. Si reinicias el teléfono, la espera vuelve a empezar cuando abras ControlApp.")
        }

    internal val acceptAndOpenSettingsLabel: @Composable RowScope.() -> Unit =
        {
            Text("Aceptar y abrir Ajustes")
        }

    internal val notNowLabel: @Composable RowScope.() -> Unit =
        {
            Text("Ahora no")
        }

    internal val accessibilityPermissionTitle: @Composable () -> Unit =
        {
            Text("Permiso de Accesibilidad")
        }

    /**
     * The wording is a literal inside the lambda, not a string resource, so changing the
     * disclosure means editing this text directly.
     */
    internal val accessibilityDisclosureText: @Composable () -> Unit =
        {
            Text("Con tu permiso, ControlApp identifica la app en primer plano. Para aplicar reglas web, consulta la dirección de la pestaña normal de Chrome y, si bloqueas palabras, también el texto de la barra de direcciones y la búsqueda de Google. Usa esos datos para bloquear el acceso y contar los minutos, incluso en segundo plano. Los procesa en este teléfono sin enviarlos. Puedes desactivar Accesibilidad desde Ajustes de Android.")
        }

    internal val endSessionLabel: @Composable RowScope.() -> Unit =
        {
            Text("Terminar sesión")
        }

    internal val continueLabel: @Composable RowScope.() -> Unit =
        {
            Text("Seguir")
        }

    internal val endSessionTitle: @Composable () -> Unit =
        {
            Text("¿Terminar la sesión?")
        }

    /**
     * Like the other receiver-less texts, this fits a dialog body slot, not a button.
     */
    internal val endSessionText: @Composable () -> Unit =
        {
            Text("Las apps y sitios de esta sesión volverán a estar disponibles según sus reglas.")
        }
}
