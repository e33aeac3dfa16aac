/*
 * Kotlinx-serializable error payload holding a required code and message.
 */
package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponseError(
    val code: String,
    val message: String,
)
