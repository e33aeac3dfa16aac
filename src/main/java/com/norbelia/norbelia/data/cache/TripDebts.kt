package com.norbelia.norbelia.data.cache

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * Per-trip open-obligation count.
 */
@Serializable
data class TripDebts(
    @Contextual val tripId: UUID,
    val open: Int,
)
