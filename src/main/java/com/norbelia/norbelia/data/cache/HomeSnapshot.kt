/*
 * Bundles the user's identity, active trips, per-trip members and debts, money totals, open polls
 * and plan items into one serializable value; both UUID fields are @Contextual, so the serializer
 * module in use must supply a UUID serializer.
 */
package com.norbelia.norbelia.data.cache

import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.Trip
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Fields with a default may be missing from decoded input and then take that default, while
 * non-null fields without one, such as activeTrips and owed, must be present.
 */
@Serializable
data class HomeSnapshot(
    val userName: String,
    @Contextual val userId: UUID? = null,
    val activeTrips: List<Trip>,
    val archivedCount: Int,
    @Contextual val currentTripId: UUID?,
    val membersByTrip: List<TripMembers>,
    val owed: Long,
    val paid: Long,
    val openPolls: List<Poll>,
    val creditorName: String? = null,
    val receivable: Long = 0,
    val othersOpen: Int = 0,
    val openDebts: List<TripDebts> = emptyList(),
    val tripTotal: Long = 0,
    val myShare: Long = 0,
    val planItems: List<PlanItem> = emptyList(),
    val inviteUrl: String? = null,
)
