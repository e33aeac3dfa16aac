@file:JvmName("TokenAuthKt")

package com.norbelia.norbelia.data.auth

import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.models.RefreshRequest
import com.norbelia.norbelia.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Same header name BearerInterceptor writes as a literal; keep both identical.
 */
private const val AUTHORIZATION = "Authorization"

/** HTTP statuses treated as a refused token. */
private val REFUSED = setOf(400, 401, 403)

/**
 * Answers a 401 by refreshing the tokens through [auth] (the plain stack) and retrying once with
 * the new access token. A refused refresh clears the session, which signs the user out; any other
 * failure gives up on this request only.
 */
class TokenAuthenticator(private val session: SessionStore, private val auth: AuthApi) : Authenticator {
    @Synchronized
    override fun authenticate(route: Route?, response: Response): Request? {
        if (response.priorResponse != null) return null
        // Another call refreshed while this one waited: retry with that token.
        val current = session.accessToken()
        if (current != null && response.request.header(AUTHORIZATION) != "Bearer $current") {
            return response.request.withToken(current)
        }
        val refresh = session.refreshToken() ?: return null
        val result = runBlocking { auth.refreshTokens(RefreshRequest(refresh)) }
        if (result.code() in REFUSED) {
            session.clear()
            return null
        }
        val tokens = result.body()?.takeIf { result.isSuccessful } ?: return null
        session.save(tokens.accessToken, tokens.refreshToken)
        return response.request.withToken(tokens.accessToken)
    }

    private fun Request.withToken(token: String): Request =
        newBuilder().header(AUTHORIZATION, "Bearer $token").build()
}
