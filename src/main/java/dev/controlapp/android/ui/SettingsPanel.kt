/*
 * The "Ajustes" destination (the app's PIN, the battery exemption and the privacy policy), the
 * dialog that creates, changes or removes the PIN, and the screen that asks for the PIN before the
 * app opens. Some of their fixed texts live in SettingsPanelTexts.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.controlapp.android.BuildConfig
import dev.controlapp.android.R
import dev.controlapp.android.core.AppPin
import dev.controlapp.android.core.PinPolicy
import dev.controlapp.android.core.PinResult
import dev.controlapp.android.core.HourMinuteSecond
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun SettingsPanel(
    modifier: Modifier,
    appPin: AppPin?,
    batteryExempt: Boolean,
    removePin: suspend (String) -> PinResult,
    setPin: suspend (String?, String) -> PinResult,
    lockNow: () -> Unit,
    optimizeBattery: () -> Unit,
) {
    var editing by rememberSaveable { mutableStateOf<PinEdit?>(null) }
    var readingPolicy by rememberSaveable { mutableStateOf(false) }
    Page(modifier) {
        Text("Ajustes", Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineLarge)
        SettingsCard(
            title = "PIN de la app",
            text = if (appPin == null) {
                "Protege tus reglas con un PIN de ${PinPolicy.LENGTH} cifras."
            } else {
                "ControlApp pide el PIN cada vez que vuelves a abrirla."
            },
        ) {
            if (appPin == null) {
                Button({ editing = PinEdit.CREATE }, content = SettingsPanelTexts.enablePinLabel)
            } else {
                Button(lockNow, content = SettingsPanelTexts.lockNowLabel)
                Row {
                    TextButton({ editing = PinEdit.CHANGE }, content = SettingsPanelTexts.changePinLabel)
                    TextButton({ editing = PinEdit.REMOVE }, content = SettingsPanelTexts.removePinLabel)
                }
            }
        }
        if (BuildConfig.REQUEST_BATTERY_EXEMPTION) {
            SettingsCard(
                title = "Batería",
                text = if (batteryExempt) {
                    "ControlApp no está limitada por la optimización de batería."
                } else {
                    "Android puede detener la protección para ahorrar batería. Quita la optimización para ControlApp."
                },
            ) {
                OutlinedButton(optimizeBattery) {
                    Text(if (batteryExempt) "Ajustes de batería" else "Quitar la optimización")
                }
            }
        }
        TextButton({ readingPolicy = true }, content = SettingsPanelTexts.privacyPolicyLabel)
    }
    editing?.let { mode ->
        PinEditDialog(mode, SettingsPanelPinSubmit(mode, removePin, setPin)) { editing = null }
    }
    if (readingPolicy) AlertDialog(
        onDismissRequest = { readingPolicy = false },
        confirmButton = {
            TextButton({ readingPolicy = false }, content = SettingsPanelTexts.closeLabel)
        },
        title = SettingsPanelTexts.privacyPolicyTitle,
        text = SettingsPanelTexts.privacyPolicyText,
    )
}

@Composable
private fun SettingsCard(title: String, text: String, actions: @Composable () -> Unit) {
    PanelCard {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(text, color = muted, style = MaterialTheme.typography.bodyMedium)
        actions()
    }
}

/**
 * Asks for the current PIN unless [mode] creates one, and for the new PIN unless it removes it,
 * then hands both to [submitPin]; [close] runs once the store accepts.
 */
@Composable
internal fun PinEditDialog(
    mode: PinEdit,
    submitPin: suspend (String, String) -> PinResult,
    close: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val storageError = remember { mutableStateOf(false) }
    val current = remember { mutableStateOf("") }
    val next = remember { mutableStateOf("") }
    val result = remember { mutableStateOf<PinResult?>(null) }
    val canEdit = !busy.value
    val oldValid = mode == PinEdit.CREATE || PinPolicy.isValid(current.value)
    val newValid = mode == PinEdit.REMOVE || PinPolicy.isValid(next.value)
    AlertDialog(
        onDismissRequest = { if (!busy.value) close() },
        confirmButton = {
            TextButton(
                PinEditDialogConfirmButton(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result),
                enabled = canEdit && oldValid && newValid,
            ) { Text(if (mode == PinEdit.REMOVE) "Quitar" else "Guardar") }
        },
        dismissButton = {
            TextButton(close, enabled = canEdit, content = SettingsPanelTexts.cancelLabel)
        },
        title = { Text(mode.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (mode != PinEdit.CREATE) PinField(
                    current,
                    "PIN actual",
                    canEdit,
                    PinEditDialogCurrentPinDone(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result),
                )
                if (mode != PinEdit.REMOVE) PinField(
                    next,
                    "PIN nuevo (${PinPolicy.LENGTH} cifras)",
                    canEdit,
                    PinEditDialogNewPinDone(canEdit, oldValid, newValid, scope, busy, storageError, submitPin, close, current, next, result),
                )
                PinMessage(result.value, storageError.value)
            }
        },
    )
}

internal fun submitPinEdit(
    canEdit: Boolean,
    oldValid: Boolean,
    newValid: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    storageError: MutableState<Boolean>,
    submitPin: suspend (String, String) -> PinResult,
    close: () -> Unit,
    current: MutableState<String>,
    next: MutableState<String>,
    result: MutableState<PinResult?>,
) {
    // busy is read live: the captured canEdit may predate a submit that is still running.
    if (!canEdit || busy.value || !oldValid || !newValid) return
    busy.value = true
    storageError.value = false
    scope.launch {
        try {
            val outcome = submitPin(current.value, next.value)
            result.value = outcome
            if (outcome == PinResult.Accepted) close()
        } catch (_: IOException) {
            storageError.value = true
        } finally {
            busy.value = false
        }
    }
}

/**
 * The lock screen shown while the app is protected by a PIN. A running lockout, from
 * [retryAtMillis] or from the last attempt, counts down and blocks every submit.
 */
@Composable
internal fun PinUnlockScreen(
    retryAtMillis: Long,
    unlock: suspend (String) -> PinResult,
    onSuccess: () -> Unit,
    recovery: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    val storageError = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<PinResult?>(null) }
    val lockedUntil = maxOf(retryAtMillis, (result.value as? PinResult.Locked)?.retryAtMillis ?: 0L)
    val now by produceState(System.currentTimeMillis(), lockedUntil) {
        while (true) {
            value = System.currentTimeMillis()
            if (value >= lockedUntil) break
            delay(1_000)
        }
    }
    // Rounded up, so the last partial second still counts.
    val seconds = ((lockedUntil - now + 999) / 1_000).coerceAtLeast(0)
    val canSubmit = seconds == 0L && !busy.value
    Column(
        Modifier
            .fillMaxSize()
            .background(canvasColor)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Glyph(R.drawable.ic_lock_keyhole, Modifier.size(40.dp), blue)
        Text("ControlApp", Modifier.semantics { heading() }, color = ink, style = MaterialTheme.typography.headlineMedium)
        Text("Escribe tu PIN para continuar.", color = muted, textAlign = TextAlign.Center)
        PinField(
            pin,
            "PIN",
            canSubmit,
            PinUnlockScreenPinDone(seconds, scope, busy, pin, storageError, unlock, onSuccess, result),
        )
        Button(
            PinUnlockScreenUnlockButton(seconds, scope, busy, pin, storageError, unlock, onSuccess, result),
            enabled = canSubmit,
            content = SettingsPanelTexts.unlockLabel,
        )
        if (seconds > 0) {
            Text("Demasiados intentos. Vuelve a intentarlo en $seconds s.", color = blockedInk, textAlign = TextAlign.Center)
        } else {
            PinMessage(result.value, storageError.value)
        }
        recovery()
    }
}

internal fun submitPinUnlock(
    seconds: Long,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pin: MutableState<String>,
    storageError: MutableState<Boolean>,
    verify: suspend (String) -> PinResult,
    unlock: () -> Unit,
    result: MutableState<PinResult?>,
) {
    if (seconds > 0 || busy.value) return
    busy.value = true
    storageError.value = false
    scope.launch {
        try {
            val outcome = verify(pin.value)
            if (outcome == PinResult.Accepted) {
                unlock()
            } else {
                result.value = outcome
                pin.value = ""
            }
        } catch (_: IOException) {
            storageError.value = true
        } finally {
            busy.value = false
        }
    }
}

/** A hidden field that takes digits only, up to [PinPolicy.LENGTH]; its Done key runs [submit]. */
@Composable
private fun PinField(value: MutableState<String>, label: String, enabled: Boolean, submit: () -> Unit) {
    OutlinedTextField(
        value = value.value,
        onValueChange = { typed -> value.value = typed.filter { it in '0'..'9' }.take(PinPolicy.LENGTH) },
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
    )
}

@Composable
private fun PinMessage(result: PinResult?, storageError: Boolean) {
    val message = when {
        storageError -> "ControlApp no pudo acceder a sus datos. Intenta de nuevo."
        result == PinResult.Rejected -> "PIN incorrecto."
        result is PinResult.Locked -> "Demasiados intentos. Disponible a las ${
            Instant.ofEpochMilli(result.retryAtMillis).atZone(ZoneId.systemDefault()).format(HourMinuteSecond)
        }."
        else -> return
    }
    Text(message, color = blockedInk, style = MaterialTheme.typography.bodyMedium)
}
