/*
 * Decoded reply for a created upload, mapping snake_case JSON keys to an id, HTTP method, target
 * URL and lifetime in seconds.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadCreated (
    @Contextual
    @SerialName("id") val id: UUID,
    @SerialName("method") val method: Method,
    @SerialName("put_url") val putUrl: String,
    @SerialName("expires_in_seconds") val expiresInSeconds: Int,
) {
    @Serializable
    enum class Method(val value: String) {
        @SerialName("PUT") PUT("PUT");
    }
}
