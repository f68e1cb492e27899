/*
 * Checks the normalization that rules rely on. Keywords are compared as whole words once accents,
 * case and punctuation are removed. A website target matches its own host and any subdomain of it.
 * Addresses are reduced to a lowercase host, or refused when they are not a plain web host.
 */
package dev.controlapp.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Builds a Chrome foreground whose only page text is the normalized input, so keyword matching
     * sees the same word form it would see on a real page.
     */
    private fun page(text: String) = Foreground("com.android.chrome", webWords = listOf(normalizeWords(text)))

    @Test
    fun keywordsMatchWholeWordsWithoutAccentsOrCase() {
        // Inverted exclamation marks, commas, the em dash, accents and capitals all drop out, and
        // what is left is single-space-separated words.
        assertEquals("mi cancion favorita 2", normalizeWords("¡Mi CANCIÓN, favorita—2!"))
        val song = Target.keyword("  Canción ")!!
        // The target keeps the normalized word as its identifier for matching and the trimmed
        // original text as its label.
        assertEquals(Target(TargetType.KEYWORD, "cancion", "Canción"), song)
        assertTrue(song.matches(page("La canción del verano")))
        val cats = Target.keyword("cats")!!
        // "cats" appears in "bobcats" only as a substring, and matching is by whole word, whereas
        // the "=" and "+" in the address split "cats" out as its own word.
        assertFalse(cats.matches(page("bobcats and dogs")))
        assertTrue(cats.matches(page("https://x.com/search?q=cats+dogs")))
        // Input that normalizes to nothing but "a" gives no keyword target at all.
        assertNull(Target.keyword("¡a!"))
    }

    @Test
    fun sitesMatchThemselvesAndTheirSubdomains() {
        val site = Target.website("youtube.com")
        assertTrue(site.matches(Foreground("com.android.chrome", domain = "youtube.com")))
        assertTrue(site.matches(Foreground("com.android.chrome", domain = "m.youtube.com")))
        // "notyoutube.com" ends with "youtube.com" but is not a subdomain, so the suffix has to
        // start at a dot.
        assertFalse(site.matches(Foreground("com.android.chrome", domain = "notyoutube.com")))
        // A foreground that carries no domain never matches a site target.
        assertFalse(site.matches(Foreground("com.android.chrome")))
    }

    @Test
    fun addressesAreReducedToTheirHost() {
        assertEquals("m.youtube.com", normalizeDomain("https://M.YouTube.com:443/watch?v=1"))
        // Surrounding spaces and the trailing root dot are both removed.
        assertEquals("youtube.com", normalizeDomain(" youtube.com. "))
        // The "://" inside the query string does not count as a scheme separator.
        assertEquals("www.google.com", normalizeDomain("www.google.com/search?q=a://b"))
        // A non-ASCII host comes back in its ASCII (punycode) form.
        assertEquals("xn--espaa-rta.com", normalizeDomain("españa.com"))
    }

    @Test
    fun addressesThatAreNotWebHostsAreRefused() {
        // Refused here: a non-web scheme, user info, ports 0 and 65536 or a non-numeric port, a
        // bare IP address, a single-label name, a space, and empty input; each input doubles as
        // its own assertion message.
        listOf(
            "ftp://x.com", "https://user@x.com", "x.com:0", "x.com:65536", "x.com:abc",
            "10.0.0.1", "localhost", "a b.com", "",
        ).forEach { assertNull(it, normalizeDomain(it)) }
    }
}
