package dev.controlapp.android.core

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
data class Target(
    val type: TargetType,
    /** The identifier we match against: package name, domain, or a word/phrase. */
    val identifier: String,
    /** Human-readable label shown in the UI. */
    val label: String,
) : Parcelable {

    /**
     * Prefixing the type keeps the same identifier under different types apart, e.g.
     * `SITE:youtube.com` versus `KEYWORD:youtube.com`.
     */
    val key: String get() = "${type.name}:$identifier"

    /**
     * True if the foreground [screen] is this target. An app matches by package name. A website is
     * its domain or any subdomain, so `youtube.com` covers `m.youtube.com`. A keyword shows as
     * whole words on the page, so it doesn't match a word it merely sits inside.
     */
    fun matches(screen: Foreground): Boolean = when (type) {
        TargetType.APP -> identifier == screen.packageName
        // The leading dot stops `notyoutube.com` from matching `youtube.com`. A null domain never
        // matches.
        TargetType.SITE -> screen.domain?.let { it == identifier || it.endsWith(".$identifier") } == true
        // Padding both sides with spaces makes this a whole-word match: " cats " is not found in "
        // bobcats ".
        TargetType.KEYWORD -> screen.webWords.any { " $it ".contains(" $identifier ") }
    }

    override fun describeContents(): Int = 0
    /**
     * Write order must match the read order in CREATOR: type name, identifier, label.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(identifier)
        dest.writeString(label)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Target> = object : Parcelable.Creator<Target> {
            override fun createFromParcel(p: Parcel) =
                Target(TargetType.valueOf(p.readString()!!), p.readString()!!, p.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Target>(size)
        }

        /** A target for a website domain. */
        fun website(domain: String) = Target(TargetType.SITE, domain, domain)

        /**
         * A target for a keyword: a word or phrase matched against the words of a webpage.
         * Returns null when the normalized words are shorter than 2 or longer than 80 characters.
         */
        fun keyword(input: String): Target? {
            val words = normalizeWords(input)
            // Length is checked after normalizing. The label keeps the trimmed input as typed.
            if (words.length !in 2..80) return null
            return Target(TargetType.KEYWORD, words, input.trim())
        }
    }
}
