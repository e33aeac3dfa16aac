package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.CurrentTripRequest
import com.norbelia.norbelia.data.api.models.Invite
import com.norbelia.norbelia.data.api.models.InvitePreview
import com.norbelia.norbelia.data.api.models.InviteRequest
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.api.models.TripCreate
import com.norbelia.norbelia.data.api.models.TripPatch
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * {id} is always a trip id; invites are addressed by their token.
 */
interface TripsApi {

    /**
     * enum for parameter status
     */
    @Serializable
    enum class StatusListTrips(val value: String) {
        @SerialName("active") active("active"),
        @SerialName("archived") archived("archived"),
    }

    @POST("v1/trips/{id}/invites")
    suspend fun createInvite(
        @Path("id") id: UUID,
        @Body inviteRequest: InviteRequest
    ): Response<Invite>

    @POST("v1/trips")
    suspend fun createTrip(
        @Body tripCreate: TripCreate
    ): Response<Trip>

    @GET("v1/trips/{id}")
    suspend fun getTrip(
        @Path("id") id: UUID
    ): Response<Trip>

    @POST("v1/invites/{token}/join")
    suspend fun joinInvite(
        @Path("token") token: String
    ): Response<Trip>

    @GET("v1/trips/{id}/members")
    suspend fun listMembers(
        @Path("id") id: UUID
    ): Response<List<Member>>

    /**
     * The query value is the constant's name, which equals its value.
     */
    @GET("v1/trips")
    suspend fun listTrips(
        @Query("status") status: StatusListTrips? = null
    ): Response<List<Trip>>

    @GET("v1/invites/{token}")
    suspend fun previewInvite(
        @Path("token") token: String
    ): Response<InvitePreview>

    @DELETE("v1/trips/{id}/members/{user_id}")
    suspend fun removeMember(
        @Path("id") id: UUID,
        @Path("user_id") userId: UUID
    ): Response<Unit>

    @PUT("v1/me/current-trip")
    suspend fun setCurrentTrip(
        @Body currentTripRequest: CurrentTripRequest
    ): Response<Unit>

    @POST("v1/trips/{id}/unarchive")
    suspend fun unarchiveTrip(
        @Path("id") id: UUID
    ): Response<Trip>

    @PATCH("v1/trips/{id}")
    suspend fun updateTrip(
        @Path("id") id: UUID,
        @Body tripPatch: TripPatch
    ): Response<Trip>

}
