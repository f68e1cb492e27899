package dev.controlapp.android.core

import java.net.IDN
import java.net.URI
import java.net.URISyntaxException
import java.text.Normalizer
import java.util.Locale

private val ACCENTS = Regex("\\p{Mn}+")
private val WORD_SEPARATORS = Regex("[^\\p{L}\\p{Nd}]+")
private val SCHEME = Regex("[a-z][a-z0-9+.-]*")

fun normalizeWords(input: CharSequence): String = Normalizer.normalize(input, Normalizer.Form.NFKD)
    .replace(ACCENTS, "").lowercase().replace(WORD_SEPARATORS, " ").trim()

/**
 * Reduces a URL or bare host to its lower-case ASCII host name. Returns null for other schemes,
 * user info, invalid ports, overlong names or names without a letter in the last label.
 */
fun normalizeDomain(input: CharSequence): String? {
    val text = input.toString().trim()
    if (text.isEmpty() || text.any(Char::isWhitespace)) return null
    return try {
        val scheme = text.substringBefore("://").lowercase()
        val hasScheme = text.contains("://") && scheme.matches(SCHEME)
        if (hasScheme && scheme != "http" && scheme != "https") return null
        val uri = URI(if (hasScheme) text else "https://$text")
        val authority = uri.rawAuthority ?: return null
        if ('@' in authority) return null
        val host = authority.substringBefore(':').trimEnd('.')
        if (':' in authority) authority.substringAfter(':').toIntOrNull()
            ?.takeIf { it in 1..<65536 } ?: return null
        val ascii = IDN.toASCII(host, IDN.USE_STD3_ASCII_RULES).lowercase().trimEnd('.')
        if (ascii.length > 253 || '.' !in ascii || ascii.substringAfterLast('.').none(Char::isLetter)) null else ascii
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: URISyntaxException) {
        null
    }
}
