package dev.controlapp.android.core

/** What is in front right now: the package frontmost, and on a browser which tab it is showing. */
data class Foreground(
    val packageName: String,
    val domain: String? = null,
    val webWords: List<String> = emptyList(),
)
