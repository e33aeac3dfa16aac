package com.norbelia.norbelia.ui.trips

import com.norbelia.norbelia.data.trips.InviteLink

/** The transient state of the trip form's save and invite requests. */
data class TripFormUiState(
    val saving: Boolean = false,
    val saveFailed: Boolean = false,
    val inviting: Boolean = false,
    val inviteFailed: Boolean = false,
    val invite: InviteLink? = null,
)
