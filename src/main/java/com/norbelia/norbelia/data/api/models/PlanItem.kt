/*
 * Serializable record of a titled, positioned item tied to a trip, mapped to snake_case JSON keys.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless the Json instance registers contextual serializers for UUID and
 * OffsetDateTime; the three nullable placement fields default to null, so JSON without them still
 * decodes.
 */
@Serializable
data class PlanItem(
    @Contextual val id: UUID,
    @SerialName("trip_id") @Contextual val tripId: UUID,
    val title: String,
    @SerialName("created_by") @Contextual val createdBy: UUID,
    val position: Int,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    @SerialName("day_index") val dayIndex: Int? = null,
    @SerialName("slot_start") val slotStart: Int? = null,
    @SerialName("slot_end") val slotEnd: Int? = null
)
