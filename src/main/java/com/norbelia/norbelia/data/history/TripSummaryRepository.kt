package com.norbelia.norbelia.data.history

import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.CurrentTripRequest
import com.norbelia.norbelia.data.api.models.Me
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.auth.failureOf
import java.util.UUID
import retrofit2.Response

/**
 * Fetches what the trip summary needs: the trip, the current user's id, and
 * the shared [TripRecap] including its receipts.
 */
class TripSummaryRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val recaps: TripRecapRepository,
) {
    /**
     * The calls run one after another; the first failure throws and skips the remaining calls.
     */
    suspend fun load(tripId: UUID): TripSummaryData {
        val trip = trips.getTrip(tripId).orThrow()
        val myId = me.getMe().orThrow().id
        val recap = recaps.load(tripId, withSummary = true)
        return TripSummaryData(trip = trip, currentUserId = myId, recap = recap)
    }

    /** Unarchives the trip. */
    suspend fun reopen(tripId: UUID) {
        trips.unarchiveTrip(tripId).orThrow()
    }

    /**
     * Makes this trip the user's current trip. Best-effort: any failure is
     * ignored.
     */
    suspend fun openTrip(tripId: UUID) {
        // The response is never checked, so an unsuccessful status is ignored along with thrown
        // exceptions.
        runCatching { trips.setCurrentTrip(CurrentTripRequest(tripId)) }
    }

    private fun <T> Response<T>.orThrow(): T {
        if (!isSuccessful) throw failureOf(this)
        // A successful response with no body still fails here, as an IllegalStateException.
        return body() ?: error("Required value was null.")
    }
}
