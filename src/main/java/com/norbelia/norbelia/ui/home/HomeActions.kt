/*
 * Groups the home screen's event callbacks into one value; each defaults to a no-op, so callers
 * set only the handlers they need.
 */
package com.norbelia.norbelia.ui.home

import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.ui.services.TripTool
import java.util.UUID

/**
 * Edit and open receive a whole Trip; the other per-trip handlers take only its UUID.
 */
data class HomeActions(
    val onBell: () -> Unit = {},
    val onSeeAllTrips: () -> Unit = {},
    val onNewTrip: () -> Unit = {},
    val onEditTrip: (Trip) -> Unit = {},
    val onOpenTrip: (Trip) -> Unit = {},
    val onOpenExpenses: () -> Unit = {},
    val onOpenTripExpenses: (UUID) -> Unit = {},
    val onOpenTripTool: (UUID, TripTool) -> Unit = { _, _ -> },
    val onOpenTool: (TripTool) -> Unit = {},
    val onFinishCelebration: (UUID) -> Unit = {},
    val onNewExpense: () -> Unit = {},
    val onNewPoll: () -> Unit = {},
    val onMembers: () -> Unit = {},
    val onPickTrip: (UUID) -> Unit = {},
    val onOpenPlan: () -> Unit = {},
)
