/*
 * Holds one poll option decoded from JSON, with its label, position, vote count and the ids of its
 * voters read from "voter_ids".
 */
package com.norbelia.norbelia.data.api.models

import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both the option id and each voter id use a contextual UUID serializer, which the Json module
 * must supply.
 */
@Serializable
data class PollOption(
    @Contextual val id: UUID,
    val label: String,
    val position: Int,
    val votes: Int,
    @SerialName("voter_ids") val voterIds: List<@Contextual UUID>
)
