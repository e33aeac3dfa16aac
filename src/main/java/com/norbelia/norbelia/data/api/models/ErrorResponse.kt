/*
 * Serializable wrapper whose single error field holds an ErrorResponseError.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse (
    val error: ErrorResponseError
)
