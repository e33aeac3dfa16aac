package com.norbelia.norbelia.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is optional, so InviteRequest() asks for the server's defaults.
 */
@Serializable
data class InviteRequest(
    @SerialName("max_uses") val maxUses: Int? = null,
    @SerialName("expires_in_hours") val expiresInHours: Int? = null
)
