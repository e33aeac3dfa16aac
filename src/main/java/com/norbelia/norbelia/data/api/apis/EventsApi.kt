/*
 * Retrofit declaration of event upload. ApiAnalytics calls postEvent in a launched coroutine and
 * ignores the returned Response.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.EventAccepted
import com.norbelia.norbelia.data.api.models.EventRequest
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface EventsApi {

    @POST("v1/events")
    suspend fun postEvent(
        @Body eventRequest: EventRequest
    ): Response<EventAccepted>

}
