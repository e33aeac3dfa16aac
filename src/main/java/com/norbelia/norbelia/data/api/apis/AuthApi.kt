/*
 * Retrofit declaration of the one-time-password sign-in and token endpoints. Each suspend call
 * returns the raw Response, so a non-2xx reply does not throw and callers must check the HTTP
 * status themselves.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.OTPRequest
import com.norbelia.norbelia.data.api.models.OTPRequested
import com.norbelia.norbelia.data.api.models.OTPVerify
import com.norbelia.norbelia.data.api.models.RefreshRequest
import com.norbelia.norbelia.data.api.models.Tokens
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {

    @POST("v1/auth/otp/request")
    suspend fun requestOTP(
        @Body otPRequest: OTPRequest
    ): Response<OTPRequested>

    @POST("v1/auth/otp/verify")
    suspend fun verifyOTP(
        @Body otPVerify: OTPVerify
    ): Response<Tokens>

    @POST("v1/auth/refresh")
    suspend fun refreshTokens(
        @Body refreshRequest: RefreshRequest
    ): Response<Tokens>

    /**
     * Logout posts the same RefreshRequest body that refreshTokens takes, and its reply body is
     * read as Unit.
     */
    @POST("v1/auth/logout")
    suspend fun logout(
        @Body refreshRequest: RefreshRequest
    ): Response<Unit>

}
