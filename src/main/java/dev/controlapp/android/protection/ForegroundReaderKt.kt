package dev.controlapp.android.protection

/**
 * Chrome view ids are built from this, e.g. "com.android.chrome:id/url_bar".
 */
const val CHROME_PACKAGE = "com.android.chrome"
