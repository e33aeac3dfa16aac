package com.norbelia.norbelia.ui.home

import com.norbelia.norbelia.data.api.models.Trip

/** Sheet state for the create/edit-trip form: create-a-new-trip (null) or editing [trip]. */
internal data class TripFormTarget(val trip: Trip?)
