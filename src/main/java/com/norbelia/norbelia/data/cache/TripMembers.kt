package com.norbelia.norbelia.data.cache

import com.norbelia.norbelia.data.api.models.Member
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Per-trip roster snapshot. [members] are the rows as delivered.
 */
@Serializable
data class TripMembers(
    @Contextual val tripId: UUID,
    val members: List<Member>,
)
