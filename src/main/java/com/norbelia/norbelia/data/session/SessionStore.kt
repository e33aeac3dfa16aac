package com.norbelia.norbelia.data.session

/**
 * The signed-in user's tokens. Holding an access token means signed in; [clear] signs out and
 * tells the [onCleared] listener.
 */
interface SessionStore {
    fun accessToken(): String?

    fun refreshToken(): String?

    fun save(accessToken: String, refreshToken: String)

    fun clear()

    fun onCleared(listener: () -> Unit)
}
