/*
 * Bundles a trip's plan items, members, destination, length and current user into one serializable
 * value.
 */
package com.norbelia.norbelia.data.plan

import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.PlanItem
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PlanData(
    @Contextual val tripId: UUID?,
    val destination: String?,
    val lengthDays: Int,
    @Contextual val currentUserId: UUID,
    val items: List<PlanItem>,
    val members: List<Member>
)
