package dev.controlapp.android.core

import kotlinx.serialization.Serializable

/** The three kinds of things we block. Same model, three ways of recognizing the target. */
@Serializable
enum class TargetType { APP, SITE, KEYWORD }
