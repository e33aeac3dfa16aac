/*
 * Describes a trip message with its sender, body, attachments and reactions, mapping snake_case
 * JSON keys to camelCase properties.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Contextual

@Serializable
data class Message(
    @Contextual val id: UUID,
    @SerialName("trip_id") @Contextual val tripId: UUID,
    @SerialName("sender_id") @Contextual val senderId: UUID,
    val body: String,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    val attachments: List<Attachment>,
    val reactions: List<Reaction>,
    @SerialName("reply_to_id") @Contextual val replyToId: UUID? = null,
    @SerialName("edited_at") @Contextual val editedAt: OffsetDateTime? = null
)
