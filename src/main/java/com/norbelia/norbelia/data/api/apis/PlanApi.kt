/*
 * Retrofit declaration of a trip's plan items and packing items, each with create, list, patch and
 * delete. Create and list routes sit under v1/trips and take the trip id, while patch and delete
 * take the item's own id. Each call suspends, so it must run in a coroutine. An HTTP error arrives
 * as a non-successful Response rather than an exception.
 */
package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.PackingCreate
import com.norbelia.norbelia.data.api.models.PackingItem
import com.norbelia.norbelia.data.api.models.PackingPatch
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.PlanItemCreate
import com.norbelia.norbelia.data.api.models.PlanItemPatch
import java.util.UUID
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path

interface PlanApi {

    @POST("v1/trips/{id}/packing-items")
    suspend fun createPackingItem(
        @Path("id") id: UUID,
        @Body packingCreate: PackingCreate
    ): Response<PackingItem>

    @POST("v1/trips/{id}/plan-items")
    suspend fun createPlanItem(
        @Path("id") id: UUID,
        @Body planItemCreate: PlanItemCreate
    ): Response<PlanItem>

    /**
     * Deletes reply with no body, read as Unit, so the caller learns the outcome only from the
     * status code.
     */
    @DELETE("v1/packing-items/{id}")
    suspend fun deletePackingItem(
        @Path("id") id: UUID
    ): Response<Unit>

    @DELETE("v1/plan-items/{id}")
    suspend fun deletePlanItem(
        @Path("id") id: UUID
    ): Response<Unit>

    @GET("v1/trips/{id}/packing-items")
    suspend fun listPackingItems(
        @Path("id") id: UUID
    ): Response<List<PackingItem>>

    @GET("v1/trips/{id}/plan-items")
    suspend fun listPlanItems(
        @Path("id") id: UUID
    ): Response<List<PlanItem>>

    /**
     * Updates use PATCH with their own patch types rather than resending the create body.
     */
    @PATCH("v1/packing-items/{id}")
    suspend fun updatePackingItem(
        @Path("id") id: UUID,
        @Body packingPatch: PackingPatch
    ): Response<PackingItem>

    @PATCH("v1/plan-items/{id}")
    suspend fun updatePlanItem(
        @Path("id") id: UUID,
        @Body planItemPatch: PlanItemPatch
    ): Response<PlanItem>

}
