/*
 * Root screen: it reads the store's state flow and shows a spinner, or a storage retry notice,
 * until data can be read. If a PIN is set and the app has stopped since the last unlock, it shows
 * the PIN unlock screen. Otherwise it draws a Scaffold whose content is picked first by the open
 * rule editor, then by the focus editor, then by the bottom bar section, with the add, permission
 * and end-focus dialogs above it. Every store write goes through the local save helper, which
 * allows one write at a time and shows a snackbar on IOException.
 */
package dev.controlapp.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import dev.controlapp.android.ControlApplication
import dev.controlapp.android.core.AppCatalog
import dev.controlapp.android.core.PIN_RECOVERY_MINUTES
import dev.controlapp.android.core.Target
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch

/**
 * protectPreview is told whether a PIN exists; openBatterySettings returns false when the settings
 * screen could not be opened, and that result triggers an error snackbar.
 */
@Composable
internal fun ControlApp(
    app: ControlApplication,
    openAccessibilitySettings: () -> Unit,
    batteryExempt: Boolean,
    openBatterySettings: () -> Boolean,
    protectPreview: (Boolean) -> Unit,
) {
    val store = app.store
    // Keyed on app, so one catalog is built per application instance and reused across
    // recompositions.
    val catalog = remember(app) { AppCatalog(app) }
    val snackbars = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Plain remembered state, not saved: the flow operators below set it and the gate that follows
    // reads it.
    val storageNeedsRetry = remember { mutableStateOf(false) }
    // Storage failures while reading are retried every three seconds; meanwhile a
    // retry notice is shown instead of the data.
    val controlFlow = remember(store) {
        // Each emitted value clears the retry flag, so the notice disappears as soon as a retried
        // read delivers data.
        store.states
            .onEach { storageNeedsRetry.value = false }
            .retryWhen { cause, _ ->
                if (cause !is IOException) return@retryWhen false
                // The flag is set before the delay so the notice shows for the whole wait. Only
                // IOException is retried; any other cause is rethrown by the flow.
                storageNeedsRetry.value = true
                delay(3_000)
                true
            }
    }
    // The null initial value keeps the spinner branch active until the first emission; collection
    // pauses while the lifecycle is below STARTED.
    val state by controlFlow.collectAsStateWithLifecycle(initialValue = null)
    val protection by app.protection.collectAsStateWithLifecycle()
    // The State holder itself is kept, not just the value, so startFocusAction can receive and
    // change the section.
    val sectionState = rememberSaveable { mutableStateOf(Section.TODAY) }
    var section by sectionState
    // Editor and dialog state lives above the destinations and survives recreation.
    var adding by rememberSaveable { mutableStateOf(false) }
    val selectedState = rememberSaveable { mutableStateOf<Target?>(null) }
    var selected by selectedState
    val focusingState = rememberSaveable { mutableStateOf(false) }
    var focusing by focusingState
    val askingPermissionState = rememberSaveable { mutableStateOf(false) }
    var askingPermission by askingPermissionState
    val askingEndFocusState = rememberSaveable { mutableStateOf(false) }
    var askingEndFocus by askingEndFocusState
    // Not saveable, so it always starts false after recreation.
    var saving by remember { mutableStateOf(false) }
    // Every ON_STOP raises the generation, so the PIN is asked for again afterwards.
    var stopGeneration by remember { mutableIntStateOf(0) }
    // -1 never equals stopGeneration, which starts at 0 and only increases, so a PIN is asked on
    // first display; lockNow sets it back to -1 to force the same.
    var unlockedForGeneration by remember { mutableIntStateOf(-1) }

    // Runs one store write at a time and reports storage failures.
    fun save(action: suspend () -> Unit) {
        // A request made while another write is running is dropped, not queued; a double tap on a
        // save button runs once.
        if (saving) return
        saving = true
        scope.launch {
            try {
                action()
            } catch (_: IOException) {
                snackbars.showSnackbar("No se pudieron guardar los cambios. Intenta de nuevo.")
            } finally {
                // Cleared in finally so a failed or cancelled write never leaves the buttons
                // disabled.
                saving = false
            }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Example: unlocked at generation 0, the app stops, stopGeneration becomes 1, and 1 != 0
        // shows the unlock screen on return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopGeneration++
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves, or when lifecycle changes, stops an old
        // observer from counting stops twice.
        onDispose { lifecycle.removeObserver(observer) }
    }

    val protectedByPin = state?.appPin != null
    // Re-runs only when the PIN's presence flips; while state is still null it reports false.
    LaunchedEffect(protectedByPin) { protectPreview(protectedByPin) }
    // Keyed on readability, not on the state itself, so restoreWaits runs once when data first
    // arrives rather than on every emission. It retries every 3 s until a call returns without
    // IOException.
    LaunchedEffect(state != null) {
        // Once the data is readable, restore interrupted waits, retrying on storage errors.
        if (state != null) while (true) try {
            store.restoreWaits()
            break
        } catch (_: IOException) {
            delay(3_000)
        }
    }

    val readableState = state
    // The retry notice wins even over previously read data, because collectAsStateWithLifecycle
    // keeps the last value while the flow is retrying.
    if (storageNeedsRetry.value || readableState == null) {
        Box(
            modifier = Modifier.fillMaxSize().background(canvasColor).safeDrawingPadding().padding(28.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (storageNeedsRetry.value) Text(
                text = "ControlApp no pudo abrir los datos de este teléfono. Volverá a intentarlo en unos segundos.",
                textAlign = TextAlign.Center,
            ) else CircularProgressIndicator()
        }
        // The early return also skips the BackHandler and the dialogs below.
        return
    }
    val appPin = readableState.appPin
    // Example: PIN set, unlockedForGeneration 2, stopGeneration 3, so the unlock screen is shown
    // until onSuccess stores 3.
    val mustReauthenticate = appPin != null && unlockedForGeneration != stopGeneration
    if (mustReauthenticate) {
        // Captured so onSuccess unlocks the generation this screen was shown for. A stop while the
        // screen is open raises the key and replaces the screen.
        val generation = stopGeneration
        // Each stop generation gets a fresh unlock screen.
        key(generation) {
            // With no recovery running, a forgot-PIN button is offered; once a recovery wait
            // exists, its PendingWait is shown instead, with cancel and complete actions.
            val recovery = readableState.pinRecovery
            PinUnlockScreen(
                retryAtMillis = appPin.retryAtMillis,
                unlock = store::unlockPin,
                onSuccess = { unlockedForGeneration = generation },
                recovery = {
                    if (recovery == null) {
                        // Forgetting the PIN needs a confirmation and then starts a recovery wait.
                        var askingRemoval by remember { mutableStateOf(false) }
                        TextButton(
                            onClick = { askingRemoval = true },
                            enabled = !saving,
                            content = ControlAppTexts.forgotPinLabel,
                        )
                        // Confirming closes the dialog first and then queues
                        // startPinRecoveryAction through save; while a write runs, the forgot
                        // button stays disabled.
                        if (askingRemoval) AlertDialog(
                            onDismissRequest = { askingRemoval = false },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        askingRemoval = false
                                        save { startPinRecoveryAction(store) }
                                    },
                                    content = ControlAppTexts.startWaitLabel,
                                )
                            },
                            dismissButton = {
                                TextButton(onClick = { askingRemoval = false }, content = ControlAppTexts.backLabel)
                            },
                            title = ControlAppTexts.recoverAccessTitle,
                            text = ControlAppTexts.recoveryWaitText,
                        )
                    } else PendingWait(
                        wait = recovery,
                        boot = store.boot,
                        totalDuration = PIN_RECOVERY_MINUTES,
                        title = "Recuperación del PIN",
                        actionLabel = "Quitar PIN",
                        saving = saving,
                        cancel = {
                            save { cancelPinRecoveryInStore(store) }
                        },
                        complete = {
                            save { recoverPinFromStore(store) }
                        },
                    )
                },
            )
        }
        // Returning here keeps the main UI uncomposed while the PIN is required.
        return
    }

    // Back closes the open editor first.
    BackHandler(selected != null || focusing) { selected = null; focusing = false }

    // Content is padded by the safe-drawing insets.
    Scaffold(
        bottomBar = {
            if (selected == null && !focusing) NavigationBar(
                containerColor = Color.White,
                tonalElevation = 0.dp,
            ) {
                // The bottom bar lists every Section entry in declaration order; it is hidden
                // while either editor is open.
                Section.entries.forEach { destination ->
                    NavigationBarItem(
                        selected = section == destination,
                        onClick = { section = destination },
                        // The icon tint follows the selection explicitly.
                        icon = {
                            Glyph(
                                asset = destination.icon,
                                tint = if (section == destination) blue else muted,
                            )
                        },
                        label = { Text(destination.title) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbars) },
        contentWindowInsets = WindowInsets.safeDrawing,
        containerColor = canvasColor,
    ) { padding ->
        val content = Modifier.fillMaxSize().padding(padding)
        // Priority: a selected target opens the rule editor, otherwise focusing opens the focus
        // editor, otherwise the current section is drawn.
        when (val current = selected) {
            null -> if (focusing) {
                // Passing focusingState and sectionState lets startFocusAction change editor and
                // section state itself.
                FocusEditor(
                    modifier = content,
                    catalog = catalog,
                    protection = protection,
                    saving = saving,
                    onBack = { focusing = false },
                    onPermission = { askingPermission = true },
                    onSave = { targets, minutes ->
                        // A failed write keeps the editor open with its input.
                        save { startFocusAction(store, targets, minutes, focusingState, sectionState) }
                    },
                )
            } else when (section) {
                Section.TODAY -> {
                    // The clock restarts whenever the focus end changes, including when a session
                    // starts or ends.
                    val clock = rememberedClock(readableState.focus?.endsAt)
                    TodayPanel(
                        modifier = content,
                        state = readableState,
                        now = clock,
                        catalog = catalog,
                        protection = protection,
                        onPermission = { askingPermission = true },
                        onStartFocus = { focusing = true },
                        onEndFocus = { askingEndFocus = true },
                        onAdd = { adding = true },
                        onEdit = { selected = it },
                    )
                }
                // Both the add callback and the edit lambda reuse the same adding and selected
                // state as the Today panel.
                Section.RULES -> RulesPanel(content, readableState, catalog, { adding = true }) { selected = it }
                else -> SettingsPanel(
                    modifier = content,
                    appPin = appPin,
                    batteryExempt = batteryExempt,
                    removePin = store::removePin,
                    setPin = store::setPin,
                    lockNow = { unlockedForGeneration = -1 },
                    optimizeBattery = {
                        if (!openBatterySettings()) scope.launch { showBatterySettingsError(snackbars) }
                    },
                )
            }
            else -> RuleEditor(
                modifier = content,
                target = current,
                rule = readableState.rules[current.key],
                catalog = catalog,
                saving = saving,
                pending = readableState.pendingChanges[current.key],
                boot = store.boot,
                onBack = { selected = null },
                onSave = { rule -> save { changeRuleAction(store, current, rule, selectedState) } },
                onDelete = { save { clearRuleAction(store, current, selectedState) } },
                onChangeWait = { save { confirmRuleChangeAction(store, current, selectedState) } },
                onCancelChange = {
                    save {
                        // selected is cleared only after cancelRuleChangeAction returns. An
                        // IOException skips the line after it, leaving the editor open and showing
                        // the snackbar.
                        cancelRuleChangeAction(store, current)
                        selected = null
                    }
                },
            )
        }
    }
    // Picking a target closes the picker and opens the rule editor for it in the same click.
    if (adding) TargetPicker(catalog, onDismiss = { adding = false }, onSelect = { adding = false; selected = it })
    // The accept button is disabled during any write, so accessibility acceptance cannot overlap
    // another store change.
    if (askingPermission) AlertDialog(
        onDismissRequest = { askingPermission = false },
        confirmButton = {
            TextButton(
                onClick = {
                    // Settings open only after acceptAccessibility succeeds; after an
                    // IOException the dialog stays open and nothing is launched.
                    save { acceptAccessibilityAction(store, openAccessibilitySettings, askingPermissionState) }
                },
                enabled = !saving,
                content = ControlAppTexts.acceptAndOpenSettingsLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = { askingPermission = false },
                content = ControlAppTexts.notNowLabel,
            )
        },
        title = ControlAppTexts.accessibilityPermissionTitle,
        text = ControlAppTexts.accessibilityDisclosureText,
    )
    // Ending focus goes through save with askingEndFocusState, so endFocusAction decides when the
    // dialog closes; the continue button just dismisses.
    if (askingEndFocus) AlertDialog(
        onDismissRequest = { askingEndFocus = false },
        confirmButton = {
            TextButton(
                onClick = { save { endFocusAction(store, askingEndFocusState) } },
                enabled = !saving,
                content = ControlAppTexts.endSessionLabel,
            )
        },
        dismissButton = {
            TextButton(
                onClick = { askingEndFocus = false },
                content = ControlAppTexts.continueLabel,
            )
        },
        title = ControlAppTexts.endSessionTitle,
        text = ControlAppTexts.endSessionText,
    )
}

/**
 * Returns the current instant for the Today panel, refreshed by tickClock while the screen is
 * visible.
 */
@Composable
private fun rememberedClock(focusEnd: Long?): Instant {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The producer starts from Instant.now() and restarts whenever lifecycle or focusEnd changes.
    // repeatOnLifecycle cancels tickClock below STARTED and starts it again on return.
    return produceState(Instant.now(), lifecycle, focusEnd) {
        // Ticks only while the screen is started.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { tickClock(focusEnd) }
    }.value
}
