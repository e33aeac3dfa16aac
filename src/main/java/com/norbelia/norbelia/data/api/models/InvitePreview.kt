/*
 * Holds a trip's id, name, destination, start date, length in days, member count and owner name,
 * read from snake_case JSON keys.
 */
package com.norbelia.norbelia.data.api.models

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so a payload missing any key fails to decode; tripId and startDate need
 * contextual UUID and LocalDate serializers.
 */
@Serializable
data class InvitePreview(
    @SerialName("trip_id") @Contextual val tripId: UUID,
    val name: String,
    val destination: String,
    @SerialName("start_date") @Contextual val startDate: LocalDate,
    @SerialName("length_days") val lengthDays: Int,
    val members: Int,
    @SerialName("owner_name") val ownerName: String
)
