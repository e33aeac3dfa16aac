package com.norbelia.norbelia.ui.login

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

// Outcome of requesting a Google ID token.
internal sealed interface GoogleIdResult {
    data class Token(val value: String) : GoogleIdResult

    /**
     * Kept apart from Failed so callers can treat dismissal differently from errors.
     */
    data object Cancelled : GoogleIdResult

    data object Failed : GoogleIdResult
}

private const val TAG = "GoogleSignIn"

/**
 * Obtain a Google ID token via Credential Manager. Shows the system account picker and
 * returns the signed ID token. Apart from coroutine cancellation, never throws — maps
 * dismissal and any failure to a [GoogleIdResult].
 */
internal suspend fun requestGoogleIdToken(context: Context): GoogleIdResult {
    // The returned ID token is issued for this server client ID.
    val serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"

    val option = GetGoogleIdOption.Builder()
        .setFilterByAuthorizedAccounts(false) // show ALL signed-in accounts (incl. new ones), not just previously-authorized
        .setServerClientId(serverClientId)
        .setAutoSelectEnabled(false) // never silently auto-pick a previously-used account
        .build()
    val request = GetCredentialRequest.Builder().addCredentialOption(option).build()

    // Cancellation is caught before the general Exception handler. If the order were swapped, a
    // dismissed picker would be logged and reported as Failed.
    return try {
        val response = CredentialManager.create(context).getCredential(context, request)
        val credential = response.credential
        // Any other credential type yields Failed rather than throwing.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            // A parse error from createFrom falls into the Exception handler below.
            GoogleIdResult.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
        } else {
            GoogleIdResult.Failed
        }
    } catch (e: GetCredentialCancellationException) {
        GoogleIdResult.Cancelled // user dismissed the picker
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Surface the real cause as a log line.
        Log.w(TAG, "Google sign-in failed: ${e.javaClass.simpleName}: ${e.message}")
        GoogleIdResult.Failed
    }
}
