/*
 * Retrofit declaration of a trip's chat: paging, sending and editing messages, reactions, marking
 * a trip read and the realtime route. The id path segment is a trip id on routes under v1/trips
 * and a message id on routes under v1/messages. In listMessages, Retrofit leaves out any query
 * parameter passed as null, and the limit of 50 applies only when a Kotlin caller omits the
 * argument.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.Message
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.api.models.MessageEdit
import java.time.OffsetDateTime
import java.util.UUID
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatApi {

    /**
     * Adding and removing a reaction share this path and differ only in PUT versus DELETE.
     * Retrofit percent-encodes the emoji because it is a path segment.
     */
    @PUT("v1/messages/{id}/reactions/{emoji}")
    suspend fun addReaction(
        @Path("id") id: UUID,
        @Path("emoji") emoji: String
    ): Response<Unit>

    @PATCH("v1/messages/{id}")
    suspend fun editMessage(
        @Path("id") id: UUID,
        @Body messageEdit: MessageEdit
    ): Response<Message>

    /**
     * @param before Only messages created before this instant.
     */
    @GET("v1/trips/{id}/messages")
    suspend fun listMessages(
        @Path("id") id: UUID,
        @Query("before") before: OffsetDateTime? = null,
        @Query("limit") limit: Int? = 50
    ): Response<List<Message>>

    @POST("v1/trips/{id}/read")
    suspend fun markChatRead(
        @Path("id") id: UUID
    ): Response<Unit>

    /**
     * A plain GET whose reply body is read as Unit.
     */
    @GET("v1/ws")
    suspend fun openRealtime(): Response<Unit>

    @DELETE("v1/messages/{id}/reactions/{emoji}")
    suspend fun removeReaction(
        @Path("id") id: UUID,
        @Path("emoji") emoji: String
    ): Response<Unit>

    @POST("v1/trips/{id}/messages")
    suspend fun sendMessage(
        @Path("id") id: UUID,
        @Body messageCreate: MessageCreate
    ): Response<Message>

}
