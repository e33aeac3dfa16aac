package com.norbelia.norbelia.domain

/**
 * Destinations a deep link can open, with HOME as fallback.
 */
enum class LinkTarget {
    HOME,
    EXPENSES,
    CHAT,
    POLLS,
}
