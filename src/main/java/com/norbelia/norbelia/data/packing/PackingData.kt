/*
 * Holds packing items and members with the current user's id as one serializable value; tripId may
 * be null, while currentUserId never is.
 */
package com.norbelia.norbelia.data.packing

import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.PackingItem
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class PackingData(
    @Contextual val tripId: UUID?,
    @Contextual val currentUserId: UUID,
    val items: List<PackingItem>,
    val members: List<Member>,
)
