package com.norbelia.norbelia.data.history

import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.auth.failureOf
import com.norbelia.norbelia.domain.isEnded
import retrofit2.Response
import java.time.LocalDate
import java.util.UUID

class HistoryRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val recaps: TripRecapRepository? = null,
    /** Defaults to the device clock. */
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    /** Trip summaries over the same endpoints; null without a recap repository. */
    val summary: TripSummaryRepository? =
        recaps?.let { TripSummaryRepository(me, trips, it) }

    suspend fun load(): HistoryData {
        val meName = me.getMe().orThrow()
        // Read everything archived.
        val trips = trips.listTrips(
            TripsApi.StatusListTrips.archived,
        ).orThrow()
        // Without a recap repository, only archived trips are returned, with no active merge.
        val recaps = recaps ?: return HistoryData(currentUserId = meName.id, trips = trips)

        // A finished but still-open trip isn't in the archive yet, so ended active
        // trips are added to the archived ones and merged here newest-first.
        val archivedIds = trips.map { it.id }.toSet()
        // Read once, so every active trip is judged against the same date.
        val today = today()
        // this.trips is the API here, because the local trips list shadows it.
        val fresh = this.trips.listTrips(
            TripsApi.StatusListTrips.active,
        ).orThrow()
            .filter { it.id !in archivedIds && it.isEnded(today) }
        // Sorts by end day, the start epoch day plus lengthDays: a trip starting on day 100 and
        // lasting 3 days sorts at 103.
        val all = (trips + fresh).sortedByDescending { it.startDate.toEpochDay() + it.lengthDays.toLong() }

        // A failed recap read simply omits that trip's recap.
        return HistoryData(
            currentUserId = meName.id,
            trips = all,
            archivedIds = archivedIds,
            recaps = all.mapNotNull { trip -> recapOf(recaps, trip.id)?.let { trip.id to it } }.toMap(),
        )
    }

    /** Read a trip's recap; null on any failure. */
    private suspend fun recapOf(recaps: TripRecapRepository, tripId: UUID): TripRecap? =
        runCatching { recaps.load(tripId) }.getOrNull()

    /** Re-opens an archived trip and returns it. */
    suspend fun reopen(tripId: UUID): Trip = trips.unarchiveTrip(tripId).orThrow()

    // A successful response with a null body fails with IllegalStateException.
    private fun <T> Response<T>.orThrow(): T =
        if (!isSuccessful) throw failureOf(this) else checkNotNull(body())
}
