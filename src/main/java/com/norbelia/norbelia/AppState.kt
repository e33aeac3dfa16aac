package com.norbelia.norbelia

import com.norbelia.norbelia.data.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide, in-memory session state. Owns the auth flag, the dark-mode flag and the "ask for name" flag.
 */
class AppState(session: SessionStore, private val onSignedOutCleanup: () -> Unit = {}) {
    // Starts as signed in only when the session store already holds an access token.
    private val _signedIn = MutableStateFlow(session.accessToken() != null)
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

    // True = dark, false = light, null = not known yet.
    private val _darkMode = MutableStateFlow<Boolean?>(null)
    val darkMode: StateFlow<Boolean?> = _darkMode.asStateFlow()

    // True while the user should be asked for a name.
    private val _askName = MutableStateFlow(false)

    init {
        // Clearing the session signs the user out.
        session.onCleared { onSignedOut() }
    }

    fun setDarkMode(dark: Boolean) { _darkMode.value = dark }
    fun askForName() { _askName.value = true }
    fun nameAnswered() { _askName.value = false }
    val askName: StateFlow<Boolean> = _askName.asStateFlow()

    fun onSignedIn() { _signedIn.value = true }
    // Cleanup runs first, so signedIn still reads true while it runs.
    fun onSignedOut() {
        onSignedOutCleanup() // caller-supplied cleanup
        _signedIn.value = false
        // Dark mode resets to unknown (null), not to light.
        _darkMode.value = null
        _askName.value = false
    }
}
