package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollCreate
import com.norbelia.norbelia.data.api.models.PollVote
import java.util.UUID
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * {id} is a trip id on /trips routes and a poll id on /polls routes.
 */
interface PollsApi {

    @POST("v1/polls/{id}/close")
    suspend fun closePoll(
        @Path("id") id: UUID
    ): Response<Poll>

    @POST("v1/trips/{id}/polls")
    suspend fun createPoll(
        @Path("id") id: UUID,
        @Body pollCreate: PollCreate
    ): Response<Poll>

    @GET("v1/trips/{id}/polls")
    suspend fun listPolls(
        @Path("id") id: UUID
    ): Response<List<Poll>>

    /**
     * Replaces the caller's votes on the poll; an empty option list withdraws them.
     */
    @POST("v1/polls/{id}/vote")
    suspend fun votePoll(
        @Path("id") id: UUID,
        @Body pollVote: PollVote
    ): Response<Poll>

}
