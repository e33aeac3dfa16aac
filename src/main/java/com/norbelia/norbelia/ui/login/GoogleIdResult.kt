package com.norbelia.norbelia.ui.login

// Outcome of requesting a Google ID token.
internal sealed interface GoogleIdResult {
    data class Token(val value: String) : GoogleIdResult

    /**
     * Kept apart from Failed so callers can treat dismissal differently from errors.
     */
    data object Cancelled : GoogleIdResult

    data object Failed : GoogleIdResult
}
