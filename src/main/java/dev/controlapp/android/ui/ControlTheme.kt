/*
 * Defines the app's light colour palette, shared shapes and fonts, and wraps Material 3 so screens
 * pick them up through MaterialTheme. ControlTheme feeds the palette into a light colour scheme
 * and swaps the three headline text styles for the semicondensed display font. Glyph and
 * TargetMark draw icons straight from the same palette constants rather than reading them from the
 * theme. TargetMark loads an app's launcher icon off the main thread and shows a type glyph until
 * the icon arrives or when none exists.
 */
package dev.controlapp.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import dev.controlapp.android.R
import dev.controlapp.android.core.AppCatalog
import dev.controlapp.android.core.Target
import dev.controlapp.android.core.TargetType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * These constants are read both by the colour scheme below and directly by composables, so
 * changing one affects themed and hard-coded uses alike; canvasColor serves as both background and
 * surfaceVariant.
 */
val canvasColor = Color(0xFFEDF2F7)
val ink = Color(0xFF172641)
val muted = Color(0xFF4D5E74)
val blue = Color(0xFF2358B7)
val deepBlue = Color(0xFF132745)
val mint = Color(0xFF7CE5D9)
val paleBlue = Color(0xFFDEEAF9)
val Line = Color(0xFFD6E0EB)
val greenInk = Color(0xFF166254)
val blockedInk = Color(0xFF9A3C32)

val panelShape = RoundedCornerShape(22.dp)

@Composable
fun ControlTheme(content: @Composable () -> Unit) {
    // Only the three headline styles and titleMedium's weight are replaced. Every other style
    // keeps the Material 3 default, and the headline styles are built from scratch, so any
    // TextStyle field not set here stays unspecified.
    val base = Typography()
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = blue,
            onPrimary = Color.White,
            primaryContainer = paleBlue,
            onPrimaryContainer = ink,
            secondaryContainer = Color(0xFFDCEEEB),
            onSecondaryContainer = greenInk,
            background = canvasColor,
            onBackground = ink,
            surface = Color.White,
            onSurface = ink,
            surfaceVariant = canvasColor,
            onSurfaceVariant = muted,
            error = blockedInk,
            errorContainer = Color(0xFFF9E5E0),
            outline = Color(0xFF70839E),
            outlineVariant = Line,
        ),
        typography = base.copy(
            headlineLarge = TextStyle(
                fontSize = 46.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = DisplayFont,
                lineHeight = 49.sp,
            ),
            headlineMedium = TextStyle(
                fontSize = 34.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = DisplayFont,
                lineHeight = 38.sp,
            ),
            headlineSmall = TextStyle(
                fontSize = 27.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = DisplayFont,
                lineHeight = 31.sp,
            ),
            titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        ),
        content = content,
    )
}

/**
 * Thin wrapper over Icon that tints a drawable resource with ink by default; a null description
 * leaves the icon without a content description.
 */
@Composable
fun Glyph(
    asset: Int,
    modifier: Modifier = Modifier,
    tint: Color = ink,
    description: String? = null,
) {
    Icon(
        painter = painterResource(asset),
        contentDescription = description,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Registers only the SemiBold weight, which is the weight every headline style requests.
 */
private val DisplayFont = FontFamily(
    Font(R.font.barlow_semicondensed_semibold, FontWeight.SemiBold),
)

val clockFont = FontFamily(Font(R.font.ibm_plex_mono_medium, FontWeight.Medium))

@Composable
fun TargetMark(
    target: Target,
    catalog: AppCatalog,
    modifier: Modifier = Modifier,
) {
    // Only app targets load an icon; everything else falls back to a glyph. A new target first
    // drops the icon shown for the previous one, since the produced state outlives the key.
    val icon by produceState<ImageBitmap?>(null, target.key) {
        value = null
        if (target.type == TargetType.APP) {
            // Runs the catalog lookup on the IO dispatcher. A null icon leaves the value null, so
            // the glyph branch is drawn; a found icon is rasterised at 96×96 pixels whatever its
            // source size.
            value = withContext(Dispatchers.IO) {
                catalog.icon(target.identifier)?.toBitmap(96, 96)?.asImageBitmap()
            }
        }
    }
    // A 46 dp tile with 14 dp corners; a loaded icon is drawn at 31 dp inside it, and a fallback
    // glyph at 22 dp.
    Surface(
        modifier = modifier.size(46.dp),
        shape = RoundedCornerShape(14.dp),
        color = paleBlue,
    ) {
        Box(contentAlignment = Alignment.Center) {
            val bitmap = icon
            if (bitmap != null) {
                Image(
                    bitmap,
                    contentDescription = null,
                    modifier = Modifier.size(31.dp),
                )
            } else {
                // Shown for non-app targets, and for app targets while loading or when the catalog
                // has no icon. Because this when is used as an expression, adding a TargetType
                // value without a branch here stops compilation.
                Glyph(
                    asset = when (target.type) {
                        TargetType.APP -> R.drawable.ic_smartphone
                        TargetType.SITE -> R.drawable.ic_globe
                        TargetType.KEYWORD -> R.drawable.ic_search
                    },
                    modifier = Modifier.size(22.dp),
                    tint = blue,
                )
            }
        }
    }
}
