/*
 * Prepares a focus session: what it blocks (apps, sites and words, added through TargetPicker)
 * and how many minutes it lasts. Starting it goes out through onSave.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.controlapp.android.ProtectionStatus
import dev.controlapp.android.R
import dev.controlapp.android.core.AppCatalog
import dev.controlapp.android.core.Target

@Composable
internal fun FocusEditor(
    modifier: Modifier,
    catalog: AppCatalog,
    protection: ProtectionStatus,
    saving: Boolean,
    onBack: () -> Unit,
    onPermission: () -> Unit,
    onSave: (List<Target>, Int) -> Unit,
) {
    var targets by rememberSaveable { mutableStateOf(listOf<Target>()) }
    // 45 minutes, as the Today screen's dial shows before a session starts.
    var minutes by rememberSaveable { mutableIntStateOf(45) }
    var picking by rememberSaveable { mutableStateOf(false) }

    Page(modifier) {
        FormHeader("Concentración", onBack)
        if (protection != ProtectionStatus.ACTIVE) {
            PanelCard {
                Text("Protección en pausa", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Sin el permiso de Accesibilidad, ControlApp no podrá bloquear nada durante la sesión.",
                    color = blockedInk,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onPermission) { Text("Activar la protección") }
            }
        }
        PanelCard {
            Text("Qué bloquear", style = MaterialTheme.typography.titleMedium)
            if (targets.isEmpty()) {
                Text("Añade apps, sitios o palabras.", color = muted, style = MaterialTheme.typography.bodyMedium)
            }
            targets.forEach { target ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TargetMark(target, catalog)
                    Text(
                        target.label,
                        Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    TextButton({ targets = targets - target }) { Text("Quitar", color = blockedInk) }
                }
            }
            TextButton({ picking = true }) {
                Glyph(R.drawable.ic_plus, Modifier.size(18.dp), blue)
                Spacer(Modifier.width(6.dp))
                Text("Añadir")
            }
        }
        PanelCard {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Duración", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                OutlinedButton({ minutes -= 5 }, enabled = minutes > 5) { Text("−") }
                Text("$minutes min", fontFamily = clockFont)
                OutlinedButton({ minutes += 5 }, enabled = minutes < 480) { Text("+") }
            }
        }
        Button(
            onClick = { onSave(targets, minutes) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = targets.isNotEmpty() && !saving,
        ) { Text("Iniciar sesión") }
    }
    if (picking) TargetPicker(
        catalog,
        excluded = targets.mapTo(mutableSetOf(), Target::key),
        onDismiss = { picking = false },
        onSelect = { targets = targets + it; picking = false },
    )
}
