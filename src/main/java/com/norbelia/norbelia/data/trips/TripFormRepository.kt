package com.norbelia.norbelia.data.trips

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.InviteRequest
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.api.models.TripCreate
import com.norbelia.norbelia.data.api.models.TripPatch
import com.norbelia.norbelia.data.auth.failureOf
import retrofit2.Response
import java.util.UUID

/**
 * Trip create/edit, invites and member removal. Invite links point at [webBase].
 */
class TripFormRepository(
    private val trips: TripsApi,
    private val webBase: String,
    private val analytics: Analytics = Analytics.None,
) {
    /** Creates a trip owned by the caller. Emits `trip_created` on success. */
    suspend fun create(body: TripCreate): Trip {
        val trip = trips.createTrip(body).orThrow()
        analytics.track(EventRequest.Name.trip_created)
        return trip
    }

    suspend fun update(tripId: UUID, body: TripPatch): Trip = trips.updateTrip(tripId, body).orThrow()

    /** Creates a new invite for [tripId]. Emits `member_invited` on success. */
    suspend fun invite(tripId: UUID): InviteLink {
        val invite = trips.createInvite(tripId, InviteRequest()).orThrow()
        analytics.track(EventRequest.Name.member_invited)
        return InviteLink(inviteUrl(webBase, invite.token), invite.expiresAt)
    }

    suspend fun removeMember(tripId: UUID, userId: UUID) {
        val response = trips.removeMember(tripId, userId)
        if (!response.isSuccessful) throw failureOf(response)
    }

    /**
     * A non-success response throws the failure from failureOf; a successful response with a null
     * body throws IllegalStateException instead of returning null.
     */
    private fun <T> Response<T>.orThrow(): T =
        if (isSuccessful) checkNotNull(body()) else throw failureOf(this)
}
