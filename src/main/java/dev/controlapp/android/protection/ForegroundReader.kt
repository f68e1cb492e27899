/*
 * Works out what the user is looking at from an accessibility service's window list and returns a
 * Foreground, or null when nothing should be checked. read chooses the focused, else active,
 * window while ignoring overlays and keyboards, and gives up on system windows,
 * picture-in-picture, missing roots and essential packages. Other apps, and Chrome when web
 * watching is off, yield just the package name. For Chrome, readChrome reads the address bar into
 * a domain and, when words are watched, adds phrases from the address and from a Google search
 * field found by readGoogleSearch. Windows and nodes are recycled below Android 13 in finally
 * blocks.
 */
package dev.controlapp.android.protection

import android.accessibilityservice.AccessibilityService
import android.net.Uri
import android.os.Build
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo

import dev.controlapp.android.core.AppCatalog
import dev.controlapp.android.core.Foreground
import dev.controlapp.android.core.normalizeDomain
import dev.controlapp.android.core.normalizeWords

const val CHROME_PACKAGE = "com.android.chrome"

class ForegroundReader(private val service: AccessibilityService) {
    private val catalog = AppCatalog(service)
    /**
     * Snapshot taken at construction; it changes only when updateEssentialApps is called.
     */
    private var essential = catalog.essentialPackages()

    fun updateEssentialApps() {
        essential = catalog.essentialPackages()
    }

    fun read(watchWeb: Boolean, watchWords: Boolean): Foreground? {
        val windows = service.windows
        return try {
            val candidates = windows
                .filter {
                    it.type != AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY &&
                        it.type != AccessibilityWindowInfo.TYPE_INPUT_METHOD
                }
            // The focused window wins over the active one; with neither, window stays null and the
            // fallback below applies.
            val window = candidates.firstOrNull { it.isFocused }
                ?: candidates.firstOrNull { it.isActive }
            if (window != null && window.type != AccessibilityWindowInfo.TYPE_APPLICATION) return null
            if (window?.isInPictureInPictureMode == true) return null
            // Without a matching window, read the root of the active window.
            val root = (window?.root ?: service.rootInActiveWindow) ?: return null
            try {
                val packageName = root.packageName?.toString() ?: return null
                if (packageName in essential) return null
                // With web watching off, Chrome is reported like any other app, with no domain or
                // phrases.
                if (!watchWeb || packageName != CHROME_PACKAGE) return Foreground(packageName)
                readChrome(root, watchWords)
            } finally {
                root.release()
            }
        } finally {
            // Runs on every exit path, including the early null returns, recycling window objects
            // on versions before Android 13.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) windows.forEach { it.recycle() }
        }
    }

    private fun readChrome(root: AccessibilityNodeInfo, watchWords: Boolean): Foreground {
        // With the incognito badge visible, only the package is reported, so no domain or phrases
        // are read.
        if (root.anyChromeView("location_bar_incognito_badge") { it.isVisibleToUser }) return Foreground(CHROME_PACKAGE)
        val addresses = root.findAccessibilityNodeInfosByViewId("$CHROME_PACKAGE:id/url_bar")
        try {
            // Prefers a visible address bar; otherwise it uses one only if exactly one exists.
            val address = addresses.firstOrNull { it.isVisibleToUser } ?: addresses.singleOrNull()
            // Hint text and password fields are skipped so a placeholder is never taken for an
            // address.
            val addressText = address?.takeUnless { it.isShowingHintText || it.isPassword }?.text?.toString()
            // While the bar is focused the user is typing, so no domain is derived, though the
            // typed text still feeds phrases.
            val domain = addressText?.takeUnless { address?.isFocused == true }?.let(::normalizeDomain)
            val phrases = if (watchWords) {
                // Up to two phrases; Uri.decode turns escapes such as %20 into spaces before
                // normalizing.
                listOfNotNull(addressText, readGoogleSearch(root, domain, addressText))
                    .map { normalizeWords(Uri.decode(it)) }
            } else {
                emptyList()
            }
            return Foreground(CHROME_PACKAGE, domain, phrases)
        } finally {
            addresses.forEach { it.release() }
        }
    }

    private fun readGoogleSearch(root: AccessibilityNodeInfo, domain: String?, address: String?): String? {
        // A null domain is not in the set, so a focused or unreadable bar returns null here.
        if (domain !in GOOGLE_SEARCH_DOMAINS || address == null) return null
        val path = Uri.parse(if ("://" in address) address else "https://$address").path.orEmpty()
        if (path !in GOOGLE_SEARCH_PATHS) return null
        // Shared by every recursive call, so at most 96 nodes are visited in all, and depth is
        // capped at 20.
        var budget = 96
        fun search(node: AccessibilityNodeInfo, web: Boolean, depth: Int): String? {
            if (depth > 20 || budget-- <= 0) return null
            val inWeb = web || node.className?.toString() == "android.webkit.WebView"
            // Matches the focused, visible, non-password EditText inside a WebView, which holds
            // the search box text.
            if (inWeb && node.isFocused && node.isVisibleToUser && !node.isPassword &&
                !node.isShowingHintText && node.className?.toString() == "android.widget.EditText"
            ) return node.text?.toString()
            for (index in 0 until node.childCount) {
                if (budget <= 0) break
                val child = node.getChild(index) ?: continue
                try {
                    // The first match returns at once, and finally still releases the child.
                    search(child, inWeb, depth + 1)?.let { return it }
                } finally {
                    child.release()
                }
            }
            return null
        }
        return search(root, false, 0)
    }

    private fun AccessibilityNodeInfo.anyChromeView(id: String, test: (AccessibilityNodeInfo) -> Boolean) =
        findAccessibilityNodeInfosByViewId("$CHROME_PACKAGE:id/$id").let { nodes ->
            try {
                nodes.any(test)
            } finally {
                nodes.forEach { it.release() }
            }
        }

    private fun AccessibilityNodeInfo.release() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) recycle()
    }

    private companion object {
        /**
         * Only these exact domains count; other Google country domains are not matched.
         */
        val GOOGLE_SEARCH_DOMAINS = setOf("google.com", "www.google.com", "google.com.co", "www.google.com.co")
        val GOOGLE_SEARCH_PATHS = setOf("", "/", "/search", "/webhp")
    }
}
