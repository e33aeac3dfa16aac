/*
 * Holds the access and refresh tokens in memory and persists them, encrypted by TokenCipher, in a
 * Preferences DataStore. The constructor blocks on the first DataStore read and decrypts what it
 * finds, so the getters later just return fields. save and clear set the fields first and then
 * block until the write finishes. clear also calls the registered listener after the write.
 */
package com.norbelia.norbelia.data.session

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DataStoreSessionStore(context: Context) : SessionStore {
    private val store = context.applicationContext.sessionDataStore
    private val cipher = TokenCipher()

    private var access: String?
    private var refresh: String?
    private var clearedListener: (() -> Unit)? = null

    init {
        // runBlocking holds the constructing thread until the stored preferences have been read
        // from disk.
        val prefs = runBlocking { store.data.first() }
        access = prefs[KEY_ACCESS]?.let(cipher::decrypt)
        refresh = prefs[KEY_REFRESH]?.let(cipher::decrypt)
    }

    @Throws(IOException::class)
    override fun save(accessToken: String, refreshToken: String) {
        access = accessToken
        refresh = refreshToken
        val encryptedAccess = cipher.encrypt(accessToken)
        val encryptedRefresh = cipher.encrypt(refreshToken)
        runBlocking {
            // Both tokens are written in one edit, so they are committed together.
            store.edit { prefs ->
                prefs[KEY_ACCESS] = encryptedAccess
                prefs[KEY_REFRESH] = encryptedRefresh
            }
        }
    }
    /**
     * Only one listener is kept, and a later call replaces the earlier one.
     */
    override fun onCleared(listener: () -> Unit) { clearedListener = listener }

    override fun accessToken(): String? = access

    override fun refreshToken(): String? = refresh

    override fun clear() {
        access = null
        refresh = null
        runBlocking {
            store.edit { prefs ->
                prefs.remove(KEY_ACCESS)
                prefs.remove(KEY_REFRESH)
            }
        }
        // Runs after the tokens are removed from disk, and only if a listener was registered.
        clearedListener?.invoke()
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("access")
        val KEY_REFRESH = stringPreferencesKey("refresh")
    }
}
