/*
 * Builds the Compose screens for the "Hoy" dashboard and the "Reglas" list, plus a shared form
 * header, all labelled in Spanish. TodayPanel takes a ControlState snapshot, the current instant,
 * the app catalog and the protection status. It runs each rule through RuleEngine.targetStatus and
 * turns the result into a subtitle, a block-end detail and a usage bar for RuleTile. The active
 * focus session, if any, is drawn by FocusHero and its tick dial FocusDial. Nothing is remembered
 * between recompositions except scroll position, and every user action goes out through the
 * callback parameters.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.controlapp.android.ProtectionStatus
import dev.controlapp.android.R
import dev.controlapp.android.core.AppCatalog
import dev.controlapp.android.core.ControlState
import dev.controlapp.android.core.FocusSession
import dev.controlapp.android.core.RuleEngine
import dev.controlapp.android.core.Spanish
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.blockEndLabel
import dev.controlapp.android.core.dayLabel
import dev.controlapp.android.core.ruleSummary
import java.time.Instant
import java.time.ZoneId
import kotlin.math.cos
import kotlin.math.sin

/**
 * Wraps page content in a vertically scrolling column with 16dp gaps. The caller's modifier comes
 * first, so its size limits apply outside the scroll area. Scroll comes before padding, so the
 * padding scrolls along with the content rather than staying fixed at the edges.
 */
@Composable
internal fun Page(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) { content() }
}

@Composable
internal fun TodayPanel(
    modifier: Modifier,
    state: ControlState,
    now: Instant,
    catalog: AppCatalog,
    protection: ProtectionStatus,
    onPermission: () -> Unit,
    onStartFocus: () -> Unit,
    onEndFocus: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (Target) -> Unit,
) {
    Page(modifier) {
        // Converts once to the system zone, so the date heading, each rule evaluation and each
        // block-end label all use the same wall-clock moment.
        val zoned = now.atZone(ZoneId.systemDefault())
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Glyph(
                    R.drawable.ic_shield_check,
                    Modifier.size(21.dp),
                    blue,
                )
                Spacer(Modifier.width(7.dp))
                Text("ControlApp", color = ink, fontWeight = FontWeight.SemiBold)
            }
            // The pill treats only ACTIVE as on, so OFF and UNAVAILABLE both read as paused here.
            StatusPill(protection)
        }
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                "Hoy",
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineLarge,
            )
            Text(
                dayLabel(zoned.toLocalDate()).replaceFirstChar {
                    it.uppercase(Spanish)
                },
                color = muted,
            )
        }
        // A session is passed only while isActive(now) holds, so an ended session is shown as null
        // and the start button returns.
        FocusHero(
            state.focus?.takeIf { it.isActive(now) },
            now,
            protection,
            onStartFocus,
            onEndFocus,
        )
        // Only OFF offers the settings shortcut that goes through onPermission. UNAVAILABLE shows
        // a warning line instead, and ACTIVE adds nothing.
        if (protection == ProtectionStatus.OFF) {
            Surface(
                Modifier.fillMaxWidth(),
                shape = panelShape,
                color = Color.White,
            ) {
                Column(
                    Modifier.padding(17.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text("Activa la protección", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Concede el permiso de Accesibilidad para aplicar tus reglas.",
                        color = muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    TextButton(onClick = onPermission) { Text("Abrir ajustes") }
                }
            }
        } else if (protection == ProtectionStatus.UNAVAILABLE) {
            Text(
                "La protección se interrumpió. ControlApp volverá a intentarlo.",
                color = blockedInk,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Tus reglas",
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineSmall,
            )
            AddRuleButton(onAdd, filled = false)
        }
        // Rules are held in a map keyed by target, and an empty map shows the placeholder card
        // instead of tiles.
        if (state.rules.isEmpty()) {
            EmptyRules()
        } else {
            // Sorting by the lowercased label in the Spanish locale gives an order that does not
            // depend on map iteration. Today's usage for the target key, looked up with usedOn, is
            // handed to the rule engine along with the zoned time.
            state.rules.values.sortedBy { it.target.label.lowercase(Spanish) }.forEach { rule ->
                val evaluation = RuleEngine.targetStatus(
                    state,
                    rule.target,
                    zoned,
                    state.usedOn(zoned.toLocalDate(), rule.target.key),
                )
                val block = evaluation.block
                val remainingMillis = evaluation.remainingMillis
                // The first matching branch wins: a pending change, then an expired rule, then a
                // block, then remaining time. A rule that is both blocked and has a pending change
                // reads "Cambio solicitado" but is still drawn as blocked. With the round-up,
                // 61_000 ms gives (61_000 + 59_999) / 60_000 = 2 min, 1 ms gives 1 min and 0 ms
                // gives 0 min.
                val subtitle = when {
                    state.pendingChanges.containsKey(rule.target.key) -> "Cambio solicitado"
                    !rule.active(now) -> "Regla vencida"
                    block != null -> block.reason.title
                    // Remaining time is rounded up to whole minutes.
                    remainingMillis != null ->
                        "Te quedan ${(remainingMillis + 59_999) / 60_000} min"
                    else -> "Disponible"
                }
                // A detail line appears only for a blocked rule and shows when the block ends in
                // the current zone.
                val detail = block?.let {
                    blockEndLabel(it, now, zoned.zone)
                }
                // The bar shows the used share of the daily limit and appears only when both a
                // remaining time and dailyMinutes exist. The takeIf check ensures dailyMinutes is
                // non-null when the !! runs. Example: a 30-minute limit with 600_000 ms left gives
                // 1 - 600_000 / 1_800_000 ≈ 0.67, and remaining time above the limit clamps to 0.
                val progress = remainingMillis?.takeIf { rule.dailyMinutes != null }?.let {
                    (1f - it / (rule.dailyMinutes!! * 60_000f)).coerceIn(0f, 1f)
                }
                // The blocked flag drives the red subtitle and the lock icon. Tapping the tile
                // sends the target to onEdit.
                RuleTile(
                    target = rule.target,
                    description = subtitle,
                    detail = detail,
                    catalog = catalog,
                    blocked = block != null,
                    progress = progress,
                    onClick = { onEdit(rule.target) },
                )
            }
        }
    }
}

@Composable
internal fun RulesPanel(
    modifier: Modifier,
    state: ControlState,
    catalog: AppCatalog,
    onAdd: () -> Unit,
    onEdit: (Target) -> Unit,
) {
    // Unlike TodayPanel, this list does no evaluation and describes each rule only through
    // ruleSummary.
    Page(modifier) {
        Text(
            "Reglas",
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineLarge,
        )
        AddRuleButton(onAdd, filled = true)
        // When the map is empty the placeholder is drawn, and the forEach that follows iterates
        // nothing.
        if (state.rules.isEmpty()) EmptyRules()
        // Uses the same Spanish-locale sort as TodayPanel, so both lists show rules in the same
        // order.
        state.rules.values.sortedBy { it.target.label.lowercase(Spanish) }.forEach { rule ->
            RuleTile(
                target = rule.target,
                description = ruleSummary(rule),
                detail = "Cambio solicitado".takeIf {
                    state.pendingChanges.containsKey(rule.target.key)
                },
                catalog = catalog,
                onClick = { onEdit(rule.target) },
            )
        }
    }
}

@Composable
internal fun FormHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The arrow icon carries the description "Volver" so screen readers can announce the back
        // action.
        IconButton(onBack) { Glyph(R.drawable.ic_arrow_left, description = "Volver") }
        Spacer(Modifier.width(6.dp))
        Text(
            title,
            Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
private fun StatusPill(status: ProtectionStatus) {
    // Green text on a teal tint means active. Any other status uses muted text on a grey tint.
    val active = status == ProtectionStatus.ACTIVE
    val foreground = if (active) greenInk else muted
    Row(
        Modifier
            .background(if (active) Color(0xFFDCEEEB) else Color(0xFFE3E9F0), RoundedCornerShape(50))
            .padding(horizontal = 11.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A small round dot in the same colour as the label.
        Box(
            Modifier
                .size(6.dp)
                .background(foreground, RoundedCornerShape(50)),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            if (active) "Protección activa" else "Protección en pausa",
            color = foreground,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun FocusHero(
    session: FocusSession?,
    instant: Instant,
    status: ProtectionStatus,
    start: () -> Unit,
    end: () -> Unit,
) {
    // Seconds left, rounded up so a partial second still counts. For example, 1_500 ms gives 2 and
    // 1 ms gives 1, while zero or past end times clamp to 0. FocusDial splits this value with /60
    // and %60, so 125 shows as "02:05".
    val remaining = session?.let {
        (((it.endsAt - instant.toEpochMilli()) + 999) / 1_000).coerceAtLeast(0)
    }
    // Fraction of the session still left. For example, 15 minutes left of 45 gives 0.33.
    // coerceAtLeast(1) keeps the divisor non-zero when startsAt equals endsAt. With no session the
    // dial is drawn at a fixed 0.75.
    val progress = session?.let {
        ((it.endsAt - instant.toEpochMilli()).toFloat() /
            (it.endsAt - it.startsAt).coerceAtLeast(1)).coerceIn(0f, 1f)
    } ?: 0.75f
    val targetCount = session?.targets?.size ?: 0
    Surface(
        Modifier.fillMaxWidth(),
        shape = panelShape,
        color = deepBlue,
        contentColor = Color.White,
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Glyph(R.drawable.ic_timer, Modifier.size(20.dp), mint)
                    Text("Concentración", style = MaterialTheme.typography.headlineSmall)
                    // The branch order matters. With no session the text invites a start. A
                    // running session under any non-ACTIVE status shows paused before any count,
                    // and exactly one target uses the singular phrasing.
                    Text(
                        when {
                            session == null -> "Elige qué bloquear durante tu sesión."
                            status != ProtectionStatus.ACTIVE -> "Protección en pausa"
                            targetCount == 1 -> "1 app o sitio bloqueado"
                            else -> "$targetCount apps o sitios bloqueados"
                        },
                        color = Color(0xFFC9DAEE),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                FocusDial(progress, remaining)
            }
            // The filled mint button starts a session through start. During a session the outlined
            // button calls end instead.
            if (session == null) {
                Button(
                    start,
                    Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = mint,
                        contentColor = deepBlue,
                    ),
                ) {
                    Glyph(R.drawable.ic_timer, Modifier.size(17.dp), deepBlue)
                    Spacer(Modifier.width(8.dp))
                    Text("Iniciar sesión")
                }
            } else {
                OutlinedButton(
                    end,
                    Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = mint,
                    ),
                ) { Text("Disponible al terminar") }
            }
        }
    }
}

@Composable
private fun FocusDial(progress: Float, seconds: Long?) {
    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
        // Sixty tick marks around the dial; every fifth is longer.
        Canvas(Modifier.matchParentSize()) {
            // The radius is inset by 3dp so the round stroke caps are not clipped at the canvas
            // edge.
            val radius = size.minDimension / 2 - 3.dp.toPx()
            // Subtracting π/2 puts index 0 at twelve o'clock, and because canvas y grows downward
            // the ticks advance clockwise. Ticks with index < 60 * progress are mint, so the
            // default 0.75 lights indices 0 to 44, which is 45 ticks.
            repeat(60) { index ->
                val angle = 2 * Math.PI * index / 60 - Math.PI / 2
                val unit = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                // Each tick runs inward from the rim. Ticks at multiples of 5 are 9dp long and the
                // rest 5dp.
                val length = if (index % 5 == 0) 9.dp.toPx() else 5.dp.toPx()
                drawLine(
                    color = if (index < 60 * progress) mint else Color(0xFF536A86),
                    start = center + unit * (radius - length),
                    end = center + unit * radius,
                    strokeWidth = 1.5.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // With no time value the dial shows a large static "45" with a "min" caption beneath.
            // Otherwise it shows the two zero-padded fields in a smaller size, formatted with the
            // Spanish locale.
            Text(
                seconds?.let { "%02d:%02d".format(Spanish, it / 60, it % 60) } ?: "45",
                color = Color.White,
                fontSize = if (seconds == null) 34.sp else 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = clockFont,
                lineHeight = 34.sp,
            )
            if (seconds == null) {
                Text("min", color = mint, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

@Composable
private fun AddRuleButton(onClick: () -> Unit, filled: Boolean) {
    // The icon and label are built once as a lambda, so the filled and text button styles show
    // identical content. Only the icon tint changes, white on the filled button.
    val content: @Composable () -> Unit = {
        Glyph(
            R.drawable.ic_plus,
            Modifier.size(18.dp),
            tint = if (filled) Color.White else blue,
        )
        Spacer(Modifier.width(6.dp))
        Text("Añadir regla")
    }
    if (filled) Button(onClick) { content() } else TextButton(onClick) { content() }
}

@Composable
private fun EmptyRules() {
    // The white card matches the rule tiles, so the empty state sits in the same place in the
    // list.
    Surface(Modifier.fillMaxWidth(), shape = panelShape, color = Color.White) {
        Column(Modifier.padding(26.dp)) {
            Text("Aún no agregaste reglas", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Crea un límite o programa una app o sitio web.",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun RuleTile(
    target: Target,
    description: String,
    detail: String?,
    catalog: AppCatalog,
    blocked: Boolean = false,
    progress: Float? = null,
    onClick: () -> Unit,
) {
    // Passing onClick to Surface makes the whole tile one tap target.
    Surface(
        onClick,
        Modifier.fillMaxWidth(),
        shape = panelShape,
        color = Color.White,
    ) {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The catalog is handed to TargetMark to draw the target's mark.
            TargetMark(target, catalog)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Long target names stay on one line and end in an ellipsis.
                Text(
                    target.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    description,
                    color = if (blocked) blockedInk else muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                detail?.let {
                    Text(it, color = muted, style = MaterialTheme.typography.bodySmall)
                }
                // The bar appears only when progress is non-null. A zero gap and an empty stop
                // indicator give a plain continuous bar.
                progress?.let {
                    Spacer(Modifier.height(3.dp))
                    LinearProgressIndicator(
                        progress = { it },
                        Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = blue,
                        trackColor = paleBlue,
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                }
            }
            // A blocked rule shows a red lock, and any other rule shows a muted chevron.
            Glyph(
                if (blocked) R.drawable.ic_lock_keyhole else R.drawable.ic_chevron_right,
                Modifier.size(20.dp),
                tint = if (blocked) blockedInk else muted,
            )
        }
    }
}
