/*
 * Bundles the current user's trips with their recaps by trip id; archivedIds defaults to every
 * listed trip's id.
 */
package com.norbelia.norbelia.data.history

import com.norbelia.norbelia.data.api.models.Trip
import java.util.UUID

data class HistoryData(
    val currentUserId: UUID,
    val trips: List<Trip>,
    val archivedIds: Set<UUID> = trips.map { it.id }.toSet(),
    val recaps: Map<UUID, TripRecap> = emptyMap(),
)
