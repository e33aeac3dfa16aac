/*
 * Holds one packing-list entry of a trip, decoded from and encoded to JSON with snake_case keys;
 * checkedBy and checkedAt default to null, so JSON without those keys still decodes.
 */
package com.norbelia.norbelia.data.api.models

import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PackingItem(
    @Contextual val id: UUID,
    @SerialName("trip_id") @Contextual val tripId: UUID,
    val title: String,
    @SerialName("is_default") val isDefault: Boolean,
    val checked: Boolean,
    val position: Int,
    val personal: Boolean,
    @SerialName("checked_by") @Contextual val checkedBy: UUID? = null,
    @SerialName("checked_at") @Contextual val checkedAt: OffsetDateTime? = null,
)
