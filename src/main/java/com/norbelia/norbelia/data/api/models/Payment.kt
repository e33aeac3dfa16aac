/*
 * Serializable record of an amount moved from one user to another within a trip, with its creator
 * and creation time.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contextual fields need UUID and OffsetDateTime serializers registered in the serializers module,
 * and snake_case JSON keys map through SerialName.
 */
@Serializable
data class Payment(
    @Contextual val id: UUID,
    @Contextual @SerialName("trip_id") val tripId: UUID,
    @Contextual @SerialName("from_user") val fromUser: UUID,
    @Contextual @SerialName("to_user") val toUser: UUID,
    val amount: Long,
    @Contextual @SerialName("created_by") val createdBy: UUID,
    @Contextual @SerialName("created_at") val createdAt: OffsetDateTime,
)
