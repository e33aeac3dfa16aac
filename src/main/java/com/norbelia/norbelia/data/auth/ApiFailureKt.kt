/*
 * Maps an unsuccessful Retrofit response to ApiFailure, keeping the HTTP status and the error code
 * from the response body.
 */
@file:JvmName("ApiFailureKt")

package com.norbelia.norbelia.data.auth

import com.norbelia.norbelia.data.api.models.ErrorResponse
import kotlinx.serialization.json.Json
import retrofit2.Response

/** Lenient parser for error bodies. */
private val errorJson = Json { ignoreUnknownKeys = true }

internal fun failureOf(response: Response<*>): ApiFailure {
    // A missing, empty or malformed body throws inside runCatching, so code becomes null.
    val code = runCatching {
        errorJson.decodeFromString<ErrorResponse>(response.errorBody()?.string().orEmpty()).error.code
    }.getOrNull()
    return ApiFailure(response.code(), code)
}
