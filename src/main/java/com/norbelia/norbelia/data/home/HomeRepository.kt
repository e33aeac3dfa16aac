/*
 * Builds the home-screen model from the user, trip, expense, poll and plan APIs, and falls back to
 * a cached copy when the network fails. load runs fetch, encodes the result as a JSON
 * HomeSnapshot, and saves it with a timestamp. After an IOException it decodes the last snapshot
 * and rebuilds a HomeData marked stale. The choice of home trip comes from chooseFocus or
 * pickHomeFocus, and both read the celebrated set that markCelebrated writes to.
 */
package com.norbelia.norbelia.data.home

import com.norbelia.norbelia.data.api.apis.ExpensesApi
import com.norbelia.norbelia.data.api.apis.MeApi
import com.norbelia.norbelia.data.api.apis.PlanApi
import com.norbelia.norbelia.data.api.apis.PollsApi
import com.norbelia.norbelia.data.api.apis.TripsApi
import com.norbelia.norbelia.data.api.infrastructure.Serializer
import com.norbelia.norbelia.data.api.models.CurrentTripRequest
import com.norbelia.norbelia.data.api.models.InviteRequest
import com.norbelia.norbelia.data.api.models.Member
import com.norbelia.norbelia.data.api.models.Trip
import com.norbelia.norbelia.data.auth.failureOf
import com.norbelia.norbelia.data.cache.HomeSnapshot
import com.norbelia.norbelia.data.cache.HomeSnapshotDao
import com.norbelia.norbelia.data.cache.HomeSnapshotEntity
import com.norbelia.norbelia.data.cache.TripDebts
import com.norbelia.norbelia.data.cache.TripMembers
import com.norbelia.norbelia.data.trips.inviteUrl
import com.norbelia.norbelia.domain.HomeFocus
import com.norbelia.norbelia.domain.focusForTrip
import com.norbelia.norbelia.domain.isEnded
import com.norbelia.norbelia.domain.pickHomeFocus
import retrofit2.Response
import java.io.IOException
import java.time.LocalDate
import java.util.UUID

/**
 * Aggregates the home-screen slices: a fresh fetch is persisted as the snapshot;
 * on an I/O failure the last snapshot is returned instead, marked [HomeData.stale].
 */
class HomeRepository(
    private val me: MeApi,
    private val trips: TripsApi,
    private val expenses: ExpensesApi,
    private val polls: PollsApi,
    private val plan: PlanApi,
    private val webHost: String,
    private val cache: HomeSnapshotDao,
    private val now: () -> Long = System::currentTimeMillis,
    private val celebrated: CelebratedTrips = InMemoryCelebratedTrips(),
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    // Returns the body of a 2xx response. A 2xx response with a null body throws
    // IllegalStateException from checkNotNull. Any other status throws whatever failureOf builds
    // from the response.
    private fun <T> Response<T>.orThrow(): T =
        if (isSuccessful) checkNotNull(body()) else throw failureOf(this)

    /** Loads the home model: fresh fetch cached-as-snapshot, else the last snapshot. */
    suspend fun load(pickedId: UUID? = null): HomeData =
        try {
            // Only a completed fetch is encoded and stored, so the snapshot is never partly
            // filled.
            fetch(pickedId).also {
                val json = Serializer.kotlinxSerializationJson.encodeToString(
                    HomeSnapshot.serializer(),
                    it.toSnapshot(),
                )
                // The timestamp comes from the injected clock, so tests can fix it.
                cache.put(HomeSnapshotEntity(json = json, savedAtMillis = now()))
            }
        } catch (e: IOException) {
            // With no saved snapshot the original IOException is rethrown. A saved one is decoded
            // and its focus is worked out again against the current date.
            cache.get()?.let {
                Serializer.kotlinxSerializationJson.decodeFromString(HomeSnapshot.serializer(), it.json)
                    .toData(stale = true)
            } ?: throw e
        }

    /** Best-effort: switches the user's current trip; failures are ignored. */
    suspend fun openTrip(tripId: UUID) {
        // The Response is never checked, so a non-2xx status is ignored just like a thrown
        // exception.
        runCatching { trips.setCurrentTrip(CurrentTripRequest(tripId = tripId)) }
    }

    /** Records that [tripId]'s settled-out celebration has fired. */
    fun markCelebrated(tripId: UUID) {
        // Later focus choices read this set, so a trip whose celebration has fired can lose its
        // place as the home trip.
        celebrated.add(tripId)
    }

    private suspend fun fetch(pickedId: UUID?): HomeData {
        // These calls run one after another, and any failure ends the fetch. The date is read
        // once, so every isEnded check in this fetch uses the same day.
        val me = me.getMe().orThrow()
        val active = trips.listTrips(TripsApi.StatusListTrips.active).orThrow()
        val archived = trips.listTrips(TripsApi.StatusListTrips.archived).orThrow()
        val today = today()

        // Open debt counts for the ended active trips.
        val ended = active.filter { it.isEnded(today) }
        // Only ended active trips get an entry. For example, ended trips A with 3 debts and B with
        // none give {A:3, B:0}, and a live trip's lookup is null.
        val openByTrip = ended.associate { t ->
            t.id to expenses.getBalances(t.id, simplify = false).orThrow().debts.size
        }

        // The user's stored current trip is passed as a fallback. An explicit pick takes
        // precedence over it inside chooseFocus.
        val focus = chooseFocus(
            pickedId = pickedId,
            storedId = me.currentTripId,
            active = active,
            day = today,
            open = openByTrip,
        )
        val tripId = focus.trip?.id
        // Selecting a different trip persists it server-side.
        if (tripId != null && tripId != me.currentTripId) {
            runCatching { trips.setCurrentTrip(CurrentTripRequest(tripId = tripId)) }
        }

        // With no focus trip these three values are null or empty, and the amounts below default
        // to 0.
        val summary = tripId?.let { expenses.getMySummary(it).orThrow() }
        val debts = tripId?.let { expenses.getBalances(it, simplify = false).orThrow().debts }.orEmpty()
        // A poll counts as open only when it has neither a close time nor a result.
        val polls = tripId?.let { id -> polls.listPolls(id).orThrow().filter { it.closedAt == null && it.result == null } }.orEmpty()
        // Plan items are optional, so any failure here gives an empty list and does not end the
        // fetch.
        val planItems = tripId?.let { runCatching { plan.listPlanItems(it).orThrow() }.getOrNull() }.orEmpty()

        // A live trip shows its invite on home; hidden on failure.
        val inviteUrl = tripId?.takeIf { focus.trip?.isEnded(today) == false }?.let { id ->
            runCatching {
                // This requests a new invite on every fetch, and only for a focus trip that has
                // not ended.
                inviteUrl(webHost, trips.createInvite(id, InviteRequest()).orThrow().token)
            }.getOrNull()
        }

        // Member names for every trip; the creditor name from the focus trip's
        // debts + members.
        val memberMap = active.associate { t -> t.id to trips.listMembers(t.id).orThrow() }
        // This makes a second balances request for the focus trip. If the trip is missing from
        // memberMap, the member list is empty and the name is null.
        val creditor = focus.trip?.let { creditorOf(it.id, me.id, memberMap[it.id].orEmpty()) }
        // Counts the debts the user is not paying. For example, me→A, B→me and C→A give 2.
        val othersOpen = debts.count { it.from != me.id }

        // The user's name is the username, or displayName when the username is blank.
        return HomeData(
            userName = me.username.orEmpty().ifBlank { me.displayName },
            userId = me.id,
            activeTrips = active,
            archivedCount = archived.size,
            currentTrip = focus.trip,
            membersByTrip = memberMap,
            owed = summary?.owed ?: 0,
            paid = summary?.paid ?: 0,
            openPolls = polls,
            creditorName = creditor,
            kind = focus.kind,
            daysAgo = focus.daysAgo,
            banner = focus.banner,
            lastTrip = focus.last,
            receivable = summary?.receivable ?: 0,
            othersOpen = othersOpen,
            openDebts = openByTrip,
            today = today,
            tripTotal = summary?.tripTotal ?: 0,
            myShare = summary?.myShare ?: 0,
            planItems = planItems,
            inviteUrl = inviteUrl,
        )
    }

    /** The name of who the user owes; null unless the user owes exactly one member of this trip. */
    private suspend fun creditorOf(tripId: UUID, me: UUID, members: List<Member>): String? {
        // Keeps only the debts where the user is the debtor. With zero such debts, or two or more,
        // singleOrNull yields null.
        val mine = expenses.getBalances(tripId, simplify = false).orThrow()
            .debts.filter { it.from == me }
        return mine.singleOrNull()?.let { d ->
            members.find { it.userId == d.to }?.let { it.username.orEmpty().ifBlank { it.displayName } }
        }
    }

    private fun HomeSnapshot.toData(stale: Boolean): HomeData {
        val today = today()
        // Rebuilds the trip-to-open-debt map from its list form in the snapshot.
        val openByTrip = openDebts.associate { it.tripId to it.open }
        // The snapshot's currentTripId is not read here. The focus is chosen again from the cached
        // active trips with today's date and the current celebrated set.
        val focus = pickHomeFocus(activeTrips, today, openByTrip, celebrated.load())
        return HomeData(
            userName = userName,
            userId = userId ?: UUID(0L, 0L),
            activeTrips = activeTrips,
            archivedCount = archivedCount,
            currentTrip = focus.trip,
            membersByTrip = membersByTrip.associate { it.tripId to it.members },
            owed = owed,
            paid = paid,
            openPolls = openPolls,
            creditorName = creditorName,
            stale = stale,
            kind = focus.kind,
            daysAgo = focus.daysAgo,
            banner = focus.banner,
            lastTrip = focus.last,
            receivable = receivable,
            othersOpen = othersOpen,
            openDebts = openByTrip,
            today = today,
            tripTotal = tripTotal,
            myShare = myShare,
            planItems = planItems,
            inviteUrl = inviteUrl,
        )
    }

    // Only the current trip's id is saved. kind, daysAgo, banner, lastTrip and today are not saved
    // and are worked out again in toData.
    private fun HomeData.toSnapshot(): HomeSnapshot = HomeSnapshot(
        userName = userName,
        userId = userId,
        activeTrips = activeTrips,
        archivedCount = archivedCount,
        currentTripId = currentTrip?.id,
        membersByTrip = membersByTrip.map { (id, members) -> TripMembers(id, members) },
        owed = owed,
        paid = paid,
        openPolls = openPolls,
        creditorName = creditorName,
        receivable = receivable,
        othersOpen = othersOpen,
        openDebts = openDebts.map { (id, open) -> TripDebts(id, open) },
        tripTotal = tripTotal,
        myShare = myShare,
        planItems = planItems,
        inviteUrl = inviteUrl,
    )

    /**
     * The home trip + why/when. A pinned [pickedId] found among [active] wins.
     * Otherwise the stored current trip, unless it has ended with no open debts
     * and its celebration already fired; else [pickHomeFocus] decides.
     */
    private fun chooseFocus(
        pickedId: UUID?,
        storedId: UUID?,
        active: List<Trip>,
        day: LocalDate,
        open: Map<UUID, Int>,
    ): HomeFocus {
        // A picked id wins only if it names an active trip.
        val picked = pickedId?.let { pid -> active.find { it.id == pid } }
        if (picked != null) return focusForTrip(picked, day, open)
        // If an id was picked but is not active, stored stays null, so the stored trip is skipped
        // and pickHomeFocus decides.
        val stored = storedId?.takeIf { pickedId == null }?.let { id -> active.find { it.id == id } }
        // For example, a stored trip that has ended with open count 0 and whose id is in the
        // celebrated set is passed over. If the same trip still has 2 open debts, it stays the
        // focus.
        val justSettled =
            stored != null && stored.isEnded(day) && open[stored.id] == 0 &&
                stored.id in celebrated.load()
        if (stored != null && !justSettled) return focusForTrip(stored, day, open)
        // Reached when there is no usable pick and no stored trip, or when the stored trip was
        // settled and celebrated.
        return pickHomeFocus(active, day, open, celebrated.load())
    }
}
