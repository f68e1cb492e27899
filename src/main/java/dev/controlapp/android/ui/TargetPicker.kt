/*
 * A modal dialog lets the user pick one blocking target of three kinds (an installed app, a
 * website domain or a keyword) and passes the chosen Target to onSelect. A chip row switches the
 * saved type, and each type shows its own input. Keyword and site text are turned into a Target on
 * every recomposition, while apps come from catalog.selectableApps() on the IO dispatcher and are
 * filtered by the search query. Any Target whose key is in excluded is hidden or cannot be added.
 * Choosing a target only calls onSelect; the dialog closes only through onDismiss or whatever the
 * caller does after onSelect.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.controlapp.android.core.AppCatalog
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.normalizeDomain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * excluded holds Target.key values, typically the keys already in the session, and is checked in
 * all three tabs.
 */
@Composable
internal fun TargetPicker(
    catalog: AppCatalog,
    excluded: Set<String> = emptySet(),
    onDismiss: () -> Unit,
    onSelect: (Target) -> Unit,
) {
    // rememberSaveable keeps the chosen tab and every typed text across configuration changes such
    // as rotation, and each tab has its own text, so switching tabs keeps what was typed in the
    // others.
    var type by rememberSaveable { mutableStateOf(TargetType.APP) }
    var appQuery by rememberSaveable { mutableStateOf("") }
    var siteText by rememberSaveable { mutableStateOf("") }
    var keywordText by rememberSaveable { mutableStateOf("") }
    // Installed apps are loaded off the main thread; null while loading.
    val apps by produceState<List<Target>?>(null, catalog) {
        value = withContext(Dispatchers.IO) { catalog.selectableApps() }
    }

    // onDismissRequest fires on back press or a tap outside the panel, the same callback the
    // Cancelar buttons use.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = panelShape,
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("¿Qué quieres bloquear?", style = MaterialTheme.typography.headlineSmall)
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    FilterChip(type == TargetType.APP, { type = TargetType.APP }, label = { Text("Apps") })
                    FilterChip(type == TargetType.SITE, { type = TargetType.SITE }, label = { Text("Sitios") })
                    FilterChip(type == TargetType.KEYWORD, { type = TargetType.KEYWORD }, label = { Text("Palabras") })
                }
                if (type == TargetType.KEYWORD) {
                    // Recomputed on each recomposition from the current text; null when
                    // Target.keyword returns null or when the keyword's key is already excluded,
                    // and that single null check gates both the Done key and the Agregar button.
                    val target = Target.keyword(keywordText)?.takeUnless { it.key in excluded }
                    OutlinedTextField(
                        value = keywordText,
                        // Keywords are capped at 80 characters.
                        onValueChange = { keywordText = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Palabra") },
                        placeholder = { Text("Escribe una palabra") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = { target?.let(onSelect) },
                        ),
                    )
                    Text(
                        "Para usar esta regla, ControlApp lee el texto de la barra de Chrome y el buscador de Google en pestañas normales. Busca palabras completas en el teléfono sin guardar tus búsquedas.",
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onDismiss) { Text("Cancelar") }
                        Button(
                            onClick = { target?.let(onSelect) },
                            enabled = target != null,
                        ) { Text("Agregar") }
                    }
                } else if (type == TargetType.SITE) {
                    // normalizeDomain returns null for text it cannot read as a domain, and then
                    // no Target is built.
                    val domain = normalizeDomain(siteText)
                    val target = domain?.let(Target::website)
                    // When target is null the left side is null, which is never in a Set<String>,
                    // so invalid text gives duplicate = false rather than an error.
                    val duplicate = target?.key in excluded
                    // Both conditions are needed: a valid domain can still be a duplicate of one
                    // already added.
                    val canAdd = target != null && !duplicate
                    OutlinedTextField(
                        value = siteText,
                        onValueChange = { siteText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Sitio") },
                        placeholder = { Text("ejemplo.com") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Uri,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = { if (canAdd) target?.let(onSelect) },
                        ),
                    )
                    Text(
                        when {
                            duplicate -> "Este sitio ya está en la sesión."
                            siteText.isNotBlank() && !canAdd -> "Escribe un dominio válido, como youtube.com."
                            else -> "La regla incluye todo el sitio en las pestañas normales de Chrome."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onDismiss) { Text("Cancelar") }
                        Button(
                            onClick = { target?.let(onSelect) },
                            enabled = canAdd,
                        ) { Text("Agregar") }
                    }
                } else {
                    OutlinedTextField(
                        value = appQuery,
                        onValueChange = { appQuery = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Buscar app") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    // apps.orEmpty() treats the loading state as an empty list. The query is
                    // trimmed, and an empty or all-space query matches every label because
                    // contains("") is true, so all non-excluded apps show.
                    val visibleApps = apps.orEmpty()
                        .filter { it.key !in excluded && it.label.contains(appQuery.trim(), ignoreCase = true) }
                    if (visibleApps.isEmpty()) {
                        // Shown only when nothing is visible; apps == null separates still loading
                        // from a finished load with no matches.
                        Text(
                            if (apps == null) "Cargando apps…" else "No hay apps que coincidan.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = muted,
                        )
                    }
                    // The 250dp cap keeps the dialog compact, and longer app lists scroll inside
                    // it.
                    LazyColumn(modifier = Modifier.heightIn(max = 250.dp)) {
                        // Target::key gives each row a stable identity across filtering; keys must
                        // be unique in visibleApps, since LazyColumn rejects duplicate keys.
                        items(visibleApps, key = Target::key) { target ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(target) }
                                    .padding(vertical = 5.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TargetMark(target, catalog)
                                Text(target.label)
                            }
                        }
                    }
                    // align(Alignment.End) works here because the button sits directly in the
                    // Column, pushing Cancelar to the right like the other tabs' button rows.
                    TextButton(onDismiss, Modifier.align(Alignment.End)) { Text("Cancelar") }
                }
            }
        }
    }
}
