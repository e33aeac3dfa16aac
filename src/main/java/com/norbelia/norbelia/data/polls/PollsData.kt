package com.norbelia.norbelia.data.polls

import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Poll
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Encoding requires a contextual UUID serializer in the SerializersModule; absent members or
 * planTitles decode as empty.
 */
@Serializable
data class PollsData(
    @Contextual val tripId: UUID?,
    @Contextual val currentUserId: UUID,
    val isTripOwner: Boolean,
    val polls: List<Poll>,
    val members: List<Member> = emptyList(),
    /** Titles already on the plan, stored as their [planKey] form. */
    val planTitles: Set<String> = emptySet(),
) {
    /** True when the normalized [title] is among [planTitles]. */
    fun isOnPlan(title: String): Boolean = planKey(title) in planTitles
}
