package com.norbelia.norbelia.data.auth

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.AuthApi
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.OTPRequest
import com.norbelia.norbelia.data.api.models.OTPRequested
import com.norbelia.norbelia.data.api.models.OTPVerify
import com.norbelia.norbelia.data.api.models.Tokens
import com.norbelia.norbelia.data.session.SessionStore

/**
 * Auth repository: phone OTP and Google sign-in. A successful sign-in saves both
 * tokens to the [SessionStore] and tracks one `sign_in` event.
 */
class AuthRepository(
    private val api: AuthApi,
    private val session: SessionStore,
    private val analytics: Analytics = Analytics.None,
    private val google: GoogleAuthApi? = null,
) {

    /**
     * Requests an OTP and saves nothing. A non-2xx response throws ApiFailure, carrying the body's
     * error code when it parses.
     */
    suspend fun requestCode(phone: String, intent: OTPRequest.Intent? = null): OTPRequested {
        val response = api.requestOTP(OTPRequest(phone = phone, intent = intent))
        if (!response.isSuccessful) throw failureOf(response)
        // A 2xx with no body fails here with IllegalStateException, not ApiFailure.
        return checkNotNull(response.body())
    }

    /** Verifies the code, then saves both tokens together. */
    suspend fun verifyCode(phone: String, code: String): Tokens {
        val response = api.verifyOTP(OTPVerify(phone = phone, code = code))
        if (!response.isSuccessful) throw failureOf(response)
        val tokens = checkNotNull(response.body())

        // Saved before tracking, so a sign_in event is only sent once both tokens are stored.
        session.save(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken)
        analytics.track(EventRequest.Name.sign_in)
        return tokens
    }

    /**
     * Google sign-in — the same sign-in as [verifyCode], by a different road.
     * Success saves both tokens and tracks one `sign_in`, exactly as the phone flow does.
     *
     * Without a [GoogleAuthApi] this fails with [ApiFailure] `401` / `google_invalid`.
     */
    suspend fun signInWithGoogle(idToken: String): Tokens {
        // With no gateway, no request is sent and the failure is raised locally.
        val gateway = google ?: throw ApiFailure(401, "google_invalid")
        val response = gateway.signIn(GoogleSignInRequest(idToken = idToken))
        if (!response.isSuccessful) throw failureOf(response)
        val tokens = checkNotNull(response.body())

        session.save(accessToken = tokens.accessToken, refreshToken = tokens.refreshToken)
        analytics.track(EventRequest.Name.sign_in)
        return tokens
    }
}
