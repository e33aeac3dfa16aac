package com.norbelia.norbelia.data.home

import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.domain.HomeKind
import java.time.LocalDate
import java.util.UUID

/** All raw data the Home screen needs. */
data class HomeData(
    val userName: String,
    val userId: UUID,
    val activeTrips: List<Trip>,
    val archivedCount: Int,
    val currentTrip: Trip?,
    val membersByTrip: Map<UUID, List<Member>>,
    val owed: Long,
    val paid: Long,
    val openPolls: List<Poll>,
    val creditorName: String? = null,
    val stale: Boolean = false,
    val kind: HomeKind = if (currentTrip != null) HomeKind.During else HomeKind.FirstTrip,
    val daysAgo: Int = 0,
    val banner: Trip? = null,
    val lastTrip: Trip? = null,
    val receivable: Long = 0,
    val othersOpen: Int = 0,
    val openDebts: Map<UUID, Int> = emptyMap(),
    val today: LocalDate = LocalDate.now(),
    val tripTotal: Long = 0,
    val myShare: Long = 0,
    val planItems: List<PlanItem> = emptyList(),
    /** Invite link for the current trip, if any. */
    val inviteUrl: String? = null,
)
