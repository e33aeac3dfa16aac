/*
 * Wraps the packing-checklist HTTP calls of the signed-in user's trip. load picks the trip, and
 * the other methods take the trip or item id it returns. Every call that is not successful is
 * thrown as failureOf(response). A successful call that returns a value but has a null body ends
 * in an IllegalStateException.
 */
package com.norbelia.norbelia.data.packing

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.ChatApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.MessageCreate
import com.norbelia.norbelia.data.api.models.PackingCreate
import com.norbelia.norbelia.data.api.models.PackingItem
import com.norbelia.norbelia.data.api.models.PackingPatch
import com.norbelia.norbelia.data.auth.failureOf
import retrofit2.Response
import java.util.UUID

/**
 * Packing checklist repository. Resolves the signed-in trip
 * (my current trip, else the first active one).
 */
class PackingRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val plan: PlanApi,
    private val chat: ChatApi,
    private val analytics: Analytics = Analytics.None,
) {
    /**
     * Fetches the user, then the active trips, and picks the one matching currentTripId, else the
     * first. With no active trips it returns a null trip id and empty lists without further calls.
     */
    suspend fun load(): PackingData {
        val user = orThrow(me.getMe())
        val list = orThrow(trips.listTrips(status = TripsApi.StatusListTrips.active))
        val trip = list.firstOrNull { it.id == user.currentTripId } ?: list.firstOrNull()
            ?: return PackingData(null, user.id, emptyList(), emptyList())
        val items = orThrow(plan.listPackingItems(trip.id))
        val members = orThrow(trips.listMembers(trip.id))
        return PackingData(trip.id, user.id, items, members)
    }

    /**
     * takeIf turns false into null, so the request only carries the personal flag when it is true.
     */
    suspend fun create(tripId: UUID, title: String, personal: Boolean = false): PackingItem =
        orThrow(plan.createPackingItem(tripId, PackingCreate(title, personal.takeIf { it })))

    /** Share the given checklist items into the trip chat. */
    suspend fun share(tripId: UUID, items: List<PackingItem>) {
        // A fixed header line is followed by one line per item, with a checked or empty box before
        // its title, all joined with newlines.
        val text = (listOf("لیست وسایل مشترک:") +
            items.map { (if (it.checked) "✅ " else "⬜ ") + it.title }).joinToString("\n")
        val response = chat.sendMessage(tripId, MessageCreate(text))
        if (!response.isSuccessful) throw failureOf(response)
    }

    suspend fun update(id: UUID, checked: Boolean): PackingItem {
        val updated = orThrow(plan.updatePackingItem(id, PackingPatch(checked = checked)))
        // Only checking an item is tracked, not unchecking
        if (checked) analytics.track(EventRequest.Name.packing_item_checked)
        return updated
    }

    suspend fun delete(id: UUID) {
        val response = plan.deletePackingItem(id)
        if (!response.isSuccessful) throw failureOf(response)
    }

    /**
     * Unwraps a successful body, or throws failureOf for any non-success status.
     */
    private fun <T> orThrow(response: Response<T>): T =
        if (response.isSuccessful) response.body() ?: error("Required value was null.")
        else throw failureOf(response)
}
