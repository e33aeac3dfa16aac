/*
 * Holds one emoji reaction and the UUIDs of the users who gave it, read from the JSON key
 * user_ids.
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reaction(
    val emoji: String,
    @SerialName("user_ids") val userIds: List<@Contextual UUID>,
)
