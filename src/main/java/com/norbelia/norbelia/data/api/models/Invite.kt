/*
 * Models an invite token from the API, with its expiry time and an optional cap on uses.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs a contextual OffsetDateTime serializer; an absent max_uses key becomes null.
 */
@Serializable
data class Invite(
    val token: String,
    @SerialName("expires_at") @Contextual val expiresAt: OffsetDateTime,
    @SerialName("max_uses") val maxUses: Int? = null
)
