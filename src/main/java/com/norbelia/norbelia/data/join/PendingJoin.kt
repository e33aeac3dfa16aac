package com.norbelia.norbelia.data.join

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the token of an invite link until it is acted on, together with whether it was opened
 * for sign-up.
 */
class PendingJoin(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("norbelia_join", Context.MODE_PRIVATE)

    /** Stash [token], along with [signUp]: whether it was opened for sign-up. */
    fun save(token: String, signUp: Boolean) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // values at once.
        prefs.edit().putString(KEY_TOKEN, token).putBoolean(KEY_SIGN_UP, signUp).apply()
    }

    /** Whether a pending invite is stashed for sign-up. Read it *before* [take] clears it. */
    fun wantsSignUp(): Boolean =
        prefs.getString(KEY_TOKEN, null) != null && prefs.getBoolean(KEY_SIGN_UP, false)

    /** The stashed token, if any — cleared as it's read. */
    fun take(): String? {
        val token = prefs.getString(KEY_TOKEN, null)
        // Only the token is removed; the leftover sign-up flag is harmless because wantsSignUp
        // also requires a token.
        prefs.edit().remove(KEY_TOKEN).apply()
        return token
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_SIGN_UP = "sign_up"
    }
}
