/*
 * Retrofit declaration of health and readiness probes, whose paths lack the v1 prefix used
 * elsewhere.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.Status
import retrofit2.Response
import retrofit2.http.GET

interface OpsApi {

    @GET("healthz")
    suspend fun getHealthz(): Response<Status>

    @GET("readyz")
    suspend fun getReadyz(): Response<Status>

}
