/*
 * Models an access/refresh token pair, each with an OffsetDateTime expiry, plus a token type,
 * using snake_case JSON keys.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Tokens(
    @SerialName("access_token")
    val accessToken: String,

    @SerialName("access_expires_at")
    @Contextual
    val accessExpiresAt: OffsetDateTime,

    @SerialName("refresh_token")
    val refreshToken: String,

    @SerialName("refresh_expires_at")
    @Contextual
    val refreshExpiresAt: OffsetDateTime,

    @SerialName("token_type")
    val tokenType: TokenType,
) {
    /**
     * Decoding matches constant names, not value, so a token_type other than Bearer fails.
     */
    @Serializable
    enum class TokenType(val value: String) {
        Bearer("Bearer")
    }
}
