package com.norbelia.norbelia.data.home

import java.util.UUID

/** Non-persistent [CelebratedTrips]; the ids live only as long as this instance. */
class InMemoryCelebratedTrips : CelebratedTrips {
    private val ids = mutableSetOf<UUID>()
    /**
     * Returns a copy, so later adds don't change handed-out sets.
     */
    override fun load(): Set<UUID> = ids.toSet()
    override fun add(tripId: UUID) {
        ids.add(tripId)
    }
}
