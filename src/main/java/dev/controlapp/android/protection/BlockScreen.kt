/*
 * Shows a full-screen, opaque overlay window describing an active Block, and takes it away again.
 * render compares the requested block with the one already shown and does nothing when they are
 * equal. Otherwise it tears down any current overlay through clear and, for a non-null block,
 * builds the view in code and adds it through the WindowManager. The fields view and displayed
 * together record what is on screen, and clear resets both so the next render rebuilds. The button
 * only calls the goHome callback supplied by the owner.
 */
package dev.controlapp.android.protection

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import dev.controlapp.android.R
import dev.controlapp.android.core.Block
import dev.controlapp.android.core.TargetType
import dev.controlapp.android.core.blockEndLabel

import java.time.Instant
import java.time.ZoneId

class BlockScreen(
    context: Context,
    private val goHome: () -> Unit,
) {
    private val themed = ContextThemeWrapper(context, R.style.Theme_ControlApp)
    private val windows = context.getSystemService(WindowManager::class.java)
    private val ink = Color.rgb(19, 39, 69)
    private val mint = Color.rgb(124, 229, 217)
    /**
     * The overlay currently attached to the window manager, or null; clear removes exactly this
     * view.
     */
    private var view: View? = null
    /**
     * The block behind the current overlay, kept so that repeated render calls with an equal block
     * skip rebuilding.
     */
    private var displayed: Block? = null

    fun render(block: Block?, now: Instant, zone: ZoneId) {
        // Equal blocks return early, so the end label built from now is refreshed only when the
        // block changes; null with nothing shown also returns here.
        if (displayed == block) return
        clear()
        if (block != null) {
            val next = createView(block, now, zone)
            // FLAG_NOT_FOCUSABLE keeps key focus off the overlay, and it covers the whole screen
            // with an opaque surface.
            windows.addView(next, WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, TYPE_ACCESSIBILITY_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE).apply {
                title = "ControlApp · Acceso bloqueado"
            })
            view = next
            displayed = block
            // Speaks the same target label and reason the screen shows, so screen-reader users
            // hear why access stopped.
            next.announceForAccessibility("${targetLabel(block)}. ${block.reason.title}")
        }
    }

    fun clear() {
        // Removal is synchronous, so a block that is rendered straight after never overlaps the
        // old view.
        view?.let(windows::removeViewImmediate)
        view = null
        displayed = null
    }

    private fun createView(block: Block, now: Instant, zone: ZoneId): View =
        ScrollView(themed).apply {
            setBackgroundColor(ink)
            // Being clickable makes taps on empty areas land on the overlay itself.
            isClickable = true
            // Stretches the column to the viewport so short content stays vertically centered and
            // longer content scrolls.
            isFillViewport = true
            addView(LinearLayout(themed).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(28), dp(24), dp(28), dp(24))
                addView(ImageView(themed).apply {
                    setImageResource(R.drawable.ic_lock_keyhole)
                    setColorFilter(mint)
                    background = rounded(Color.rgb(39, 67, 92), 20)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setPadding(dp(16), dp(16), dp(16), dp(16))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams(dp(60), dp(60)))
                textRow("Acceso bloqueado", 34f, Color.WHITE, 18, heading = true)
                textRow(targetLabel(block), 22f, Color.WHITE, 6)
                // Keyword blocks show a calming line in place of the word, which targetLabel
                // hides.
                if (block.target.type == TargetType.KEYWORD) textRow(
                    "Respira un momento. Puedes volver a lo que elegiste hacer.", 18f, Color.WHITE, 10,
                )
                textRow(block.reason.title, 16f, mint, 18)
                textRow(blockEndLabel(block, now, zone), 16f, Color.rgb(208, 223, 239), 5)
                addView(Button(themed).apply {
                    text = "Volver al inicio"
                    isAllCaps = false
                    textSize = 16f
                    setTextColor(ink)
                    minHeight = dp(52)
                    setPadding(dp(28), dp(9), dp(28), dp(9))
                    background = rounded(mint, 14)
                    setOnClickListener { goHome() }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(26) })
            }, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

    /**
     * For keyword targets the blocked word is never shown; other targets use their own label.
     */
    private fun targetLabel(block: Block) =
        if (block.target.type == TargetType.KEYWORD) "Palabra bloqueada" else block.target.label

    /**
     * margin is given in dp and becomes the row's top margin.
     */
    private fun LinearLayout.textRow(text: String, size: Float, color: Int, margin: Int, heading: Boolean = false) {
        addView(TextView(themed).apply {
            setText(text)
            gravity = Gravity.CENTER
            textSize = size
            setTextColor(color)
            if (heading) {
                typeface = ResourcesCompat.getFont(themed, R.font.barlow_semicondensed_semibold)
                // Accessibility headings exist only from Android 9 (API 28), so older versions get
                // just the font.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(margin) })
    }

    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Converts dp to pixels rounding to nearest, e.g. 9 dp at density 2.75 gives 24.75 + 0.5 =
     * 25.25, so 25 px.
     */
    private fun dp(value: Int) = (value * themed.resources.displayMetrics.density + 0.5f).toInt()
}
