package com.norbelia.norbelia.data.history

import com.norbelia.norbelia.data.api.models.Trip
import java.util.UUID

/** A trip together with the current user's id and its [TripRecap]. */
data class TripSummaryData(
    val trip: Trip,
    val currentUserId: UUID,
    val recap: TripRecap,
)
