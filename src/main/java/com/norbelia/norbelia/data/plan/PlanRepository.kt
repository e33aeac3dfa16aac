package com.norbelia.norbelia.data.plan

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.ChatApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.PlanItemCreate
import com.norbelia.norbelia.data.api.models.PlanItemPatch
import com.norbelia.norbelia.data.auth.failureOf
import retrofit2.Response
import java.util.UUID

/**
 * Loads, adds, edits, deletes and shares the plan items of the viewer's
 * active trip. Failed calls throw the API failure.
 */
class PlanRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val plan: PlanApi,
    private val chat: ChatApi,
    private val analytics: Analytics = Analytics.None,
) {

    /**
     * Load the viewer + current trip (falling back to the first active trip when
     * `me.currentTripId` isn't among the active trips) with its plan items and members.
     */
    suspend fun load(): PlanData {
        val profile = me.getMe().orThrow()
        val active = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
        // Prefers the profile's current trip only if it is still active. With no active trips, the
        // item and member calls are skipped and the result has a null tripId and 0 days.
        val trip = active.firstOrNull { it.id == profile.currentTripId } ?: active.firstOrNull()
            ?: return PlanData(
                tripId = null,
                destination = null,
                lengthDays = 0,
                currentUserId = profile.id,
                items = emptyList(),
                members = emptyList(),
            )
        // Runs after the profile and trip calls, so if either of these calls fails the whole load
        // throws.
        val loadedItems = plan.listPlanItems(trip.id).orThrow()
        val loadedMembers = trips.listMembers(trip.id).orThrow()
        return PlanData(
            tripId = trip.id,
            destination = trip.destination,
            lengthDays = trip.lengthDays,
            currentUserId = profile.id,
            items = loadedItems,
            members = loadedMembers,
        )
    }

    /** POST a new plan row. */
    suspend fun create(tripId: UUID, body: PlanItemCreate): PlanItem {
        val item = plan.createPlanItem(tripId, body).orThrow()
        // Tracked only after the POST succeeds, because a failed call throws first.
        analytics.track(EventRequest.Name.plan_item_added)
        return item
    }

    /** PATCH one row. */
    suspend fun update(id: UUID, body: PlanItemPatch): PlanItem =
        plan.updatePlanItem(id, body).orThrow()

    /** Delete one plan row. */
    suspend fun delete(id: UUID) {
        // Only the status is checked here, so a successful delete with an empty body is not an
        // error.
        val response = plan.deletePlanItem(id)
        if (!response.isSuccessful) throw failureOf(response)
    }

    /** Post the text as a message into the trip's chat. */
    suspend fun share(tripId: UUID, body: String) {
        val response = chat.sendMessage(tripId, MessageCreate(body = body))
        if (!response.isSuccessful) throw failureOf(response)
    }

    /**
     * A 2xx reply with no body fails checkNotNull and throws IllegalStateException rather than the
     * API failure, so only calls that always return a body should use this.
     */
    private fun <T> Response<T>.orThrow(): T =
        if (isSuccessful) checkNotNull(body()) else throw failureOf(this)
}

fun PlanItem.asSchedule(): PlanSchedule =
    PlanSchedule(title, dayIndex, slotStart, slotEnd)

@JvmName("asScheduleOf")
fun asSchedule(item: PlanItem): PlanSchedule = item.asSchedule()
