/*
 * Holds fixed Spanish-language UI text as composable lambdas in one object, so the same instances
 * can be passed wherever a content slot is expected. Labels typed as RowScope extensions fit
 * row-scoped slots such as button content. The title and body lambdas take no receiver, so they
 * fit plain slots like a dialog's title and text. Apart from the scroll state remembered inside
 * the policy body, none of the lambdas holds state.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, stateless content lambdas used by the settings panel's buttons and dialogs.
object SettingsPanelTexts {
    /**
     * Each RowScope label emits a single Text and never uses its receiver; the receiver only makes
     * the lambda type match row-scoped content parameters.
     */
    internal val enablePinLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Activar PIN",
        )
    }
    internal val lockNowLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Bloquear ahora",
        )
    }
    internal val changePinLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cambiar PIN",
        )
    }
    /**
     * This is the only label that overrides the text color, drawing its text in blockedInk.
     */
    internal val removePinLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Quitar PIN",
            color = blockedInk,
        )
    }
    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Política de privacidad",
        )
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cerrar",
        )
    }
    /**
     * Uses the same wording as privacyPolicyLabel but has no RowScope receiver, so it can fill a
     * slot that is not row-scoped.
     */
    internal val privacyPolicyTitle: @Composable () -> Unit = {
        Text(
            text = "Política de privacidad",
        )
    }
    /**
     * The Column scrolls vertically so all four paragraphs stay reachable when they are taller
     * than the space available. rememberScrollState keeps the scroll position across
     * recompositions, and spacedBy puts 10 dp between paragraphs.
     */
    internal val privacyPolicyText: @Composable () -> Unit = {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "ControlApp usa Accesibilidad para identificar la app en primer plano y, al aplicar reglas web, consultar la dirección de la pestaña normal de Chrome. Para reglas de palabras, comprueba el texto de la barra de direcciones y la búsqueda de Google. Usa esa información en el teléfono para aplicar tus reglas y calcular el tiempo de uso. Solo guarda las palabras que añades a tus reglas.",
            )
            Text(
                text = "La app guarda en su almacenamiento privado las reglas, las sesiones, los totales recientes de uso, tu decisión sobre Accesibilidad y los datos necesarios para verificar tu PIN. El PIN se guarda de forma derivada, sin conservar el código original.",
            )
            Text(
                text = "ControlApp funciona sin cuentas propias, publicidad ni analítica integrada. El procesamiento y los datos de uso se quedan en el dispositivo. Puedes desactivar Accesibilidad en Ajustes de Android y eliminar los datos de la app borrando su almacenamiento o desinstalándola.",
            )
            Text(
                text = "Para consultas de privacidad, usa el contacto del desarrollador en la ficha de ControlApp en Google Play.",
            )
        }
    }
    internal val unlockLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desbloquear",
        )
    }
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
        )
    }
}
