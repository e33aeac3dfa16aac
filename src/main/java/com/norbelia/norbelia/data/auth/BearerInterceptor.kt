/*
 * Adds a Bearer Authorization header, built from the session's access token, to each outgoing
 * request.
 */
package com.norbelia.norbelia.data.auth

import com.norbelia.norbelia.data.session.SessionStore
import okhttp3.Interceptor
import okhttp3.Response

class BearerInterceptor(private val session: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = session.accessToken()
        // An Authorization header already on the request is kept, and with no stored token the
        // request goes out unchanged.
        val authorized = if (token != null && chain.request().header("Authorization") == null) {
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        } else {
            chain.request()
        }
        return chain.proceed(authorized)
    }
}
