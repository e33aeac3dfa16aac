package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * UUID and OffsetDateTime fields need contextual serializers registered in the Json module.
 * Username must appear in the response, even as null; the defaulted fields may be omitted.
 */
@Serializable
data class Me(
    @Contextual val id: UUID,
    val phone: String,
    val username: String?,
    @SerialName("display_name") val displayName: String,
    @SerialName("created_at") @Contextual val createdAt: OffsetDateTime,
    val settings: Settings,
    @SerialName("current_trip_id") @Contextual val currentTripId: UUID? = null,
    /// Upload id of the user's avatar image; null when none is set.
    @SerialName("avatar_upload_id") @Contextual val avatarUploadId: UUID? = null,
    /// Email address; null when the response does not include one.
    @SerialName("email") val email: String? = null,
)
