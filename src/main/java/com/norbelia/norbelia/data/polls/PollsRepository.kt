package com.norbelia.norbelia.data.polls

import com.norbelia.norbelia.data.analytics.Analytics
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.models.EventRequest
import com.norbelia.norbelia.data.api.models.PlanItem
import com.norbelia.norbelia.data.api.models.PlanItemCreate
import com.norbelia.norbelia.data.api.models.Poll
import com.norbelia.norbelia.data.api.models.PollCreate
import com.norbelia.norbelia.data.api.models.PollVote
import com.norbelia.norbelia.data.auth.failureOf
import retrofit2.Response
import java.util.UUID

/**
 * PollsRepository — resolves the current trip's polls plus the trip's plan titles
 * (to flag "already in plan").
 */
class PollsRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val polls: PollsApi,
    private val plan: PlanApi,
    private val analytics: Analytics = Analytics.None,
) {

    suspend fun load(): PollsData {
        val user = me.getMe().orThrow()
        // Only active trips are listed; with none, load returns early with a null trip id, isOwner
        // false and no polls, members or plan keys.
        val tripList = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
        // Prefer the user's current trip, otherwise fall back to the first active one.
        val trip = tripList.firstOrNull { it.id == user.currentTripId }
            ?: tripList.firstOrNull()
            ?: return PollsData(null, user.id, false, emptyList())
        val tripId = trip.id
        // Whether the signed-in user owns the trip.
        val isOwner = trip.ownerId == user.id
        // These calls run one after another, and any failure aborts the whole load with no partial
        // data.
        val pollList = polls.listPolls(tripId).orThrow()
        val members = trips.listMembers(tripId).orThrow()
        // Normalised plan titles, to flag a poll whose winner is already in the plan.
        val planKeys = plan.listPlanItems(tripId).orThrow().mapTo(mutableSetOf()) { planKey(it.title) }
        return PollsData(tripId, user.id, isOwner, pollList, members, planKeys)
    }

    /** Cast (replace) the caller's votes. Emits the vote_cast event. */
    suspend fun vote(pollId: UUID, optionIds: List<UUID>): Poll {
        val updated = polls.votePoll(pollId, PollVote(optionIds = optionIds)).orThrow()
        // Tracked only after votePoll returns successfully, so a failed vote emits no vote_cast
        // event.
        analytics.track(EventRequest.Name.vote_cast)
        return updated
    }

    /** Add a plan item with the given title to the trip plan. */
    suspend fun addToPlan(tripId: UUID, title: String): PlanItem =
        plan.createPlanItem(tripId, PlanItemCreate(title = title)).orThrow()

    /** Close a poll. */
    suspend fun close(pollId: UUID): Poll = polls.closePoll(pollId).orThrow()

    /** Create a poll on the given trip. Emits the `poll_created` event on success. */
    suspend fun create(tripId: UUID, body: PollCreate): Poll {
        val poll = polls.createPoll(tripId, body).orThrow()
        analytics.track(EventRequest.Name.poll_created)
        return poll
    }

    /**
     * A non-success response throws the failure from failureOf; a successful response with a null
     * body throws IllegalStateException instead of returning null.
     */
    private fun <T> Response<T>.orThrow(): T =
        if (isSuccessful) checkNotNull(body()) else throw failureOf(this)
}
