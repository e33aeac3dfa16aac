/*
 * Models a poll for kotlinx.serialization with snake_case JSON keys; its UUID and OffsetDateTime
 * fields are @Contextual, so the decoding format needs serializers registered for them.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input and then stay null; a missing required
 * property makes decoding fail.
 */
@Serializable
data class Poll(
    @Contextual val id: UUID,
    @SerialName("trip_id") @Contextual val tripId: UUID,
    val question: String,
    @SerialName("created_by") @Contextual val createdBy: UUID,
    @SerialName("ends_at") @Contextual val endsAt: OffsetDateTime,
    val voters: Int,
    val options: List<PollOption>,
    @SerialName("closed_at") @Contextual val closedAt: OffsetDateTime? = null,
    @SerialName("my_vote") @Contextual val myVote: UUID? = null,
    @SerialName("my_votes") val myVotes: List<@Contextual UUID>? = null,
    val multiple: Boolean? = null,
    val result: PollResult? = null,
)
