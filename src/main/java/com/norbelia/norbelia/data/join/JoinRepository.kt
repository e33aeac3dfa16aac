package com.norbelia.norbelia.data.join

import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.CurrentTripRequest
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.auth.failureOf
import com.norbelia.norbelia.data.session.SessionStore
import com.norbelia.norbelia.data.trips.inviteUrl
import retrofit2.Response
import java.util.UUID

/**
 * Resolves and joins a trip through an invite link. The invite preview goes through the
 * [plainTrips] client; everything else goes through [trips].
 */
class JoinRepository(
    private val plainTrips: TripsApi,
    private val trips: TripsApi,
    private val session: SessionStore,
    private val webHost: String
) {

    /** Resolves [token] into a [JoinPreview] describing the trip and the user's standing in it. */
    suspend fun preview(token: String): JoinPreview {
        val invite = plainTrips.previewInvite(token).orThrow()
        val shareUrl = inviteUrl(webHost, token)
        val signedIn = session.accessToken() != null
        // Signed-out users skip the trips call; the preview needs no session.
        if (!signedIn) return JoinPreview(invite, JoinStanding.NoAccount, shareUrl)

        // Only active trips are searched, so membership in a non-active trip reports New.
        val standing = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
            .firstOrNull { it.id == invite.tripId }
            ?.let { if (it.role == Trip.Role.owner) JoinStanding.Owner else JoinStanding.Member }
            ?: JoinStanding.New
        return JoinPreview(invite, standing, shareUrl)
    }

    /** Joins the signed-in user to the trip [token] names and makes it their current trip. */
    suspend fun join(token: String) {
        val tripId = trips.joinInvite(token).orThrow().id
        // Reached only after a successful join; a failed switch still leaves the user joined.
        openTrip(tripId)
    }

    /** Makes [tripId] the current trip. Best-effort: any failure is ignored. */
    suspend fun openTrip(tripId: UUID) {
        runCatching { trips.setCurrentTrip(CurrentTripRequest(tripId)) }
    }

    /**
     * Non-success throws the mapped failure; a success with no body throws IllegalStateException.
     */
    private fun <T> Response<T>.orThrow(): T {
        if (!isSuccessful) throw failureOf(this)
        return checkNotNull(body())
    }
}
