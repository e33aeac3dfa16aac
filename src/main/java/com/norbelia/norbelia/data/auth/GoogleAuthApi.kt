package com.norbelia.norbelia.data.auth

import com.norbelia.norbelia.data.api.models.Tokens
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The Google sign-in route (`POST v1/auth/google`); the body is just the Google ID token.
 */
interface GoogleAuthApi {

    /**
     * No leading slash, so it resolves beneath the Retrofit base URL's path.
     */
    @POST("v1/auth/google")
    suspend fun signIn(@Body body: GoogleSignInRequest): Response<Tokens>
}
