/*
 * Builds a services summary for one trip. It first fetches the profile and the active trips and
 * picks which trip to show. It then fetches that trip's plan items, packing items and polls one
 * after another and reduces them to counts. Every request goes through orThrow, so a single failed
 * response aborts the whole load. With no active trip it returns zeroed counts and makes no
 * further requests.
 */
package com.norbelia.norbelia.data.services

import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.auth.failureOf
import retrofit2.Response

class ServicesRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val plan: PlanApi,
    private val polls: PollsApi,
) {
    suspend fun load(): ServicesData {
        val profile = me.getMe().orThrow()
        val tripList = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
        // Prefer the user's current trip, otherwise fall back to the first active one.
        val shownTrip = tripList.firstOrNull { it.id == profile.currentTripId }
            ?: tripList.firstOrNull()
            ?: return ServicesData(
                tripId = null,
                tripName = null,
                counts = emptyCounts,
            )
        val planItems = plan.listPlanItems(shownTrip.id).orThrow()
        val packing = plan.listPackingItems(shownTrip.id).orThrow()
        val pollList = polls.listPolls(shownTrip.id).orThrow()
        return ServicesData(
            tripId = shownTrip.id,
            tripName = shownTrip.name,
            counts = summarizeServices(
                dayIndexes = planItems.map { it.dayIndex },
                checked = packing.map { it.checked },
                polls = pollList.size,
            ),
        )
    }

    private fun <T> Response<T>.orThrow(): T {
        // A successful response with no body still fails here, because checkNotNull throws
        // IllegalStateException.
        if (isSuccessful) return checkNotNull(body())
        // Any non-2xx status is turned into the error built by failureOf and thrown to the caller
        // of load.
        throw failureOf(this)
    }

    private companion object {
        /**
         * Five zero counts returned when there is no trip to summarize.
         */
        val emptyCounts = ServiceCounts(0, 0, 0, 0, 0)
    }
}
