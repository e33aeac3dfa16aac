package com.norbelia.norbelia.data.home

import java.util.UUID

/**
 * The set of trips whose celebration has already been shown.
 */
interface CelebratedTrips {
    /** The set of celebrated trip ids. */
    fun load(): Set<UUID>

    /** Marks [tripId] as celebrated. */
    fun add(tripId: UUID)
}
