/*
 * Retrofit declaration for listing notifications and marking them read. markNotificationsRead
 * takes no ids or body. listNotifications sends limit=50 unless the caller passes another value,
 * and passing null leaves the parameter out.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.MarkNotificationsRead200Response
import com.norbelia.norbelia.data.api.models.Notification
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationsApi {

    @POST("v1/notifications/read")
    suspend fun markNotificationsRead(): Response<MarkNotificationsRead200Response>

    @GET("v1/notifications")
    suspend fun listNotifications(
        @Query("limit") limit: Int? = 50
    ): Response<List<Notification>>

}
